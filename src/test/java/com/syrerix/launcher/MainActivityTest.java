/*
 * Drives MainActivity through first boot, a locally waiting update, a download of a missing
 * signage app, a failed download and the back key. It checks the install counter, started services
 * and activities, progress dialogs, and the pm command lines read from the file named by PM_LOG. A
 * class-wide security manager turns System.exit into a SecurityException, which waitUntil counts
 * in exits. updateWaiting stages an update: it writes signageupgrade.json and the APK that the
 * JSON names under displayImages.
 */
package com.syrerix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.Device;
import stubs.DownloadService;
import stubs.Internet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SIGNAGE_APP = "com.blynkmedia.yoosme";
    private static final String APK_URL = "http://downloads.example/mobileapi/media/SignageApp.apk";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication device = shadowOf(app);
    private final File displayImages = new File(Environment.getExternalStorageDirectory(), "displayImages");
    /**
     * If PM_LOG is unset, getenv gives null and Paths.get throws, so no test in this class can be
     * built.
     */
    private final Path pmLog = Paths.get(System.getenv("PM_LOG"));
    /**
     * A static counter, reset to 0 before each test; the update tests expect exactly one exit.
     */
    private static int exits;

    /** System.exit ends the process on a device; here it is counted, so that the test run goes on. */
    @BeforeClass
    public static void countExits() {
        // checkPermission is empty, so every other permission is granted. Only checkExit throws,
        // which turns System.exit into an exception instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    @AfterClass
    public static void allowExits() {
        // This works because the permissive checkPermission above also allows the manager to be
        // replaced. Removing it lets later test classes exit normally.
        System.setSecurityManager(null);
    }

    /** A fresh process on a device that has booted before: statics as at start, first boot done. */
    @Before
    public void freshProcess() throws Exception {
        // The fields are private to MainActivity, so they are set by name through reflection; if a
        // field is renamed, this call fails instead of silently skipping the reset.
        ReflectionHelpers.setStaticField(MainActivity.class, "firsttimeStatus", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "AppDownload", 0);
        WakeUpService.SignageActiveMode = false;
        exits = 0;
        Files.deleteIfExists(pmLog);
        preferences("Signage_APK_FIRST_BOOT").edit().putBoolean("Boot_Status", true).commit();
        // Internet is pointed at stubs/www; the download test compares the installed size with the
        // file under that folder, and one test disconnects it again.
        Internet.connect(new File("stubs/www"));
    }

    private SharedPreferences preferences(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private int installCount() {
        // Install_Status reads as 0 when absent. The tests expect it to be 1 while an update
        // installs and 0 once the launcher has finished with it.
        return preferences("Signage_APK").getInt("Install_Status", 0);
    }

    private MainActivity start() {
        Intent intent = new Intent(app, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The activity sees these flags through getIntent.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private File updateWaiting(String upgradePath) throws Exception {
        displayImages.mkdirs();
        // The JSON names both versions and the upgrade path. The APK takes the last path segment,
        // so APK_URL gives displayImages/SignageApp.apk.
        Files.write(new File(displayImages, "signageupgrade.json").toPath(), ("{\"currversion\":\"1.0\",\"newversion\":\"2.0\",\"upgradepath\":\""
                + upgradePath + "\"}").getBytes(StandardCharsets.UTF_8));
        File apk = new File(displayImages, upgradePath.substring(upgradePath.lastIndexOf('/') + 1));
        // "new signage app" is 15 bytes, the size the expected pm install lines show.
        Files.write(apk.toPath(), "new signage app".getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    /** Runs the main looper until CONDITION holds; an exit of the process is counted. */
    private void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Each round sleeps 100 ms and then idles the main looper, for at most seconds times 10
        // rounds; for example, 40 s allows 400 rounds. The assertion after the loop fails the test
        // if the condition never held.
        for (int tenths = 0; tenths < seconds * 10 && !condition.getAsBoolean(); tenths++) {
            Thread.sleep(100);
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (SecurityException exit) {
                exits++;
            }
        }
        assertTrue("waited " + seconds + " s", condition.getAsBoolean());
    }

    private List<String> pmCalls() {
        try {
            // A missing log file means no pm command ran, so an empty list stands for none.
            return Files.exists(pmLog) ? Files.readAllLines(pmLog) : Collections.<String>emptyList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String dialogMessage() {
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The result is null once the latest ProgressDialog has been dismissed.
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private void pressBack(MainActivity activity) {
        // Both down and up are sent, so code that reacts to either event sees a full press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void firstBootAsksForRootWritesTheVersionAndStartsTheWakeUpService() throws Exception {
        Device.install(SIGNAGE_APP);
        // Clearing the file removes Boot_Status, so the launcher sees a first boot. The starting
        // count of 2 lets the test check that first boot resets the counter to 0.
        preferences("Signage_APK_FIRST_BOOT").edit().clear().commit();
        preferences("Signage_APK").edit().putInt("Install_Status", 2).commit();
        start();
        assertEquals(0, installCount());
        assertEquals(WakeUpService.class.getName(), device.getNextStartedService().getComponent().getClassName());
        File version = new File(Environment.getExternalStorageDirectory(), "signagelauncherversion.txt");
        assertEquals("1.0", new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8));
        // Boot_Status is polled for up to 15 s rather than asserted at once, so it may be written
        // after start returns.
        waitUntil(() -> preferences("Signage_APK_FIRST_BOOT").getBoolean("Boot_Status", false), 15);
    }

    @Test
    public void localUpdateIsInstalledAndTheProcessEnds() throws Exception {
        Device.install(SIGNAGE_APP);
        File apk = updateWaiting(APK_URL);
        start();
        assertEquals("Signage New Update loading ...", dialogMessage());
        assertEquals(1, installCount());
        // No WakeUpService start is expected while the update installs.
        assertNull(device.getNextStartedService());
        waitUntil(() -> exits == 1, 40);
        // pm install -r replaces the installed signage app; 15 bytes is the body updateWaiting
        // wrote.
        assertEquals(List.of("pm install -r " + apk + " (15 bytes)"), pmCalls());
        assertFalse(apk.exists());
        assertFalse(new File(displayImages, "signageupgrade.json").exists());
        // After the install, both staged files are gone and the counter is back to 0.
        assertEquals(0, installCount());
    }

    @Test
    public void localUpdateWithoutInternetStartsTheSignageApp() throws Exception {
        // With the internet off, the test expects the staged update to stay on disk with no pm
        // call. Instead, within 45 s, the signage app and WakeUpService start and the counter
        // returns to 0.
        Internet.disconnect();
        Device.install(SIGNAGE_APP);
        File apk = updateWaiting(APK_URL);
        start();
        assertEquals(1, installCount());
        // peek leaves the intent queued for the assertion on the next line, which consumes it.
        waitUntil(() -> device.peekNextStartedActivity() != null, 45);
        assertEquals(SIGNAGE_APP, device.getNextStartedActivity().getComponent().getPackageName());
        assertEquals(WakeUpService.class.getName(), device.getNextStartedService().getComponent().getClassName());
        assertEquals(0, installCount());
        assertTrue(apk.exists());
        assertTrue(pmCalls().isEmpty());
    }

    @Test
    public void threeFailedInstallsResetTheCountAndSkipTheUpdate() throws Exception {
        Device.install(SIGNAGE_APP);
        // A count of 3 is expected to reset the counter to 0 and skip the update: no dialog, the
        // service starts, and the APK stays.
        preferences("Signage_APK").edit().putInt("Install_Status", 3).commit();
        File apk = updateWaiting(APK_URL);
        start();
        assertEquals(0, installCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(WakeUpService.class.getName(), device.getNextStartedService().getComponent().getClassName());
        assertTrue(apk.exists());
    }

    @Test
    public void missingSignageAppIsDownloadedAndInstalled() throws Exception {
        // Only the JSON is kept, and SIGNAGE_APP is never installed, so the signage app is
        // missing. The stale Apk_Path shows that the URL from the JSON, not the stored one, is
        // downloaded.
        updateWaiting(APK_URL).delete();
        preferences("Signage_ApkPath").edit().putString("Apk_Path", "http://downloads.example/old/Signage.apk").commit();
        start();
        assertEquals("Signage App Checking Internet for App Download ...", dialogMessage());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(app.DOWNLOAD_SERVICE));
        waitUntil(() -> downloads.getRequestCount() == 1, 15);
        DownloadManager.Request request = downloads.getRequest(0);
        File apk = new File(displayImages, "SignageApp.apk");
        assertEquals(APK_URL, shadowOf(request).getUri().toString());
        // The download is expected to land in the displayImages folder under the file name from
        // the URL.
        assertEquals("file://" + apk, shadowOf(request).getDestination().toString());

        DownloadService.deliver(app);
        waitUntil(() -> exits == 1, 60);
        assertEquals(List.of("pm uninstall com.blynkdigitalsignage", "pm install " + apk + " (" + new File("stubs/www/downloads.example/mobileapi/media/SignageApp.apk").length() + " bytes)"), pmCalls());
        assertFalse(new File(displayImages, "signageupgrade.json").exists());
    }

    @Test
    public void failedDownloadResetsTheCountAndRestartsTheLauncher() throws Exception {
        // The upgrade path's URL is expected to fail. After delivery, the test expects
        // SplashActivity to start, this activity to finish, a count of 2 to fall to 0, and no pm
        // command.
        updateWaiting("http://downloads.example/missing/SignageApp.apk");
        preferences("Signage_APK").edit().putInt("Install_Status", 2).commit();
        MainActivity main = start();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(app.DOWNLOAD_SERVICE));
        waitUntil(() -> downloads.getRequestCount() == 1, 15);
        DownloadService.deliver(app);
        waitUntil(() -> device.peekNextStartedActivity() != null, 5);
        assertEquals(SplashActivity.class.getName(), device.getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(0, installCount());
        assertTrue(pmCalls().isEmpty());
    }

    @Test
    public void backBringsTheSignageAppToTheFrontUnlessItIsThere() {
        Device.install(SIGNAGE_APP);
        MainActivity main = start();
        // used records which package was last in front. With the launcher in front, back should
        // start the signage app; in the second half, with the signage app in front, back should
        // start nothing.
        Device.used(app.getPackageName());
        pressBack(main);
        assertEquals(SIGNAGE_APP, device.getNextStartedActivity().getComponent().getPackageName());

        Device.used(SIGNAGE_APP);
        pressBack(start());
        assertNull(device.getNextStartedActivity());
    }

    @Test
    public void backInstallsAWaitingUpdate() throws Exception {
        Device.install(SIGNAGE_APP);
        MainActivity main = start();
        // The update is staged after start, so only the back press can find it.
        File apk = updateWaiting(APK_URL);
        pressBack(main);
        assertEquals("Signage App New Update in Progress ...", dialogMessage());
        assertEquals(1, installCount());
        waitUntil(() -> exits == 1, 40);
        assertEquals(List.of("pm install -r " + apk + " (15 bytes)"), pmCalls());
    }
}
