/*
 * Checks SplashActivity as the manifest's launcher activity. After about five seconds it should
 * turn signage mode on and start MainActivity. Its hidden button should turn signage off and open
 * HomeScreen or, failing that, a settings screen. As a kiosk it should consume volume keys and
 * broadcast ACTION_CLOSE_SYSTEM_DIALOGS when its window loses focus. boot launches a fresh splash
 * for each test, and stopTimer cancels that splash's private timer so a pending start cannot reach
 * the next test.
 */
package com.syrerix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import blynk.apps.manager.HomeScreen;

import com.ixlazo.home.R;

import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication device = shadowOf(app);
    private SplashActivity splash;

    @Before
    public void boot() {
        // The flag is static, so it is reset before each launch.
        WakeUpService.SignageActiveMode = false;
        splash = launch();
    }

    /** The launcher activity, started as the device starts it. */
    private SplashActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This fails early if the manifest's launch intent does not name SplashActivity.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @After
    public void stopTimer() {
        // The private timer field is read by reflection; it is null if the activity never created
        // one.
        Timer timer = ReflectionHelpers.getField(splash, "timer");
        if (timer != null) {
            timer.cancel();
        }
    }

    private Intent waitForStartedActivity(long millis) throws InterruptedException {
        // Each 100 ms step idles the main looper and then takes the next started activity, so the
        // intent returned is consumed. The result is null if nothing starts within millis.
        for (long waited = 0; waited < millis; waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = device.getNextStartedActivity();
            if (started != null) {
                return started;
            }
        }
        return null;
    }

    private void tapHiddenButton(SplashActivity activity) {
        activity.findViewById(R.id.hiddenExitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootTurnsSignageOnAndStartsMainActivityAfterFiveSeconds() throws Exception {
        assertEquals(View.VISIBLE, splash.findViewById(R.id.hiddenExitButton).getVisibility());
        // Nothing starts in the first 3 s, then MainActivity starts within 4 s more. The start
        // therefore falls between 3 and 7 s, bracketing five seconds.
        assertNull(waitForStartedActivity(3000));
        Intent started = waitForStartedActivity(4000);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(WakeUpService.SignageActiveMode);
    }

    @Test
    public void hiddenButtonStopsTheSignageAndOpensTheHomeScreen() throws Exception {
        // The flag is set to true first, so the assertion below shows the tap cleared it.
        WakeUpService.SignageActiveMode = true;
        tapHiddenButton(splash);
        Intent started = device.getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), started.getComponent().getClassName());
        assertFalse(WakeUpService.SignageActiveMode);
        assertTrue(splash.isFinishing());
        // An empty 6 s wait shows that the tap also cancelled the timed start of MainActivity.
        assertNull(waitForStartedActivity(6000));
    }

    @Test
    public void withoutTheHomeScreenTheTvSettingsThenTheSystemSettingsOpen() {
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, HomeScreen.class));
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent, so the tap must pick a target that exists. With HomeScreen removed, that
        // target is the TV settings package.
        device.checkActivities(true);
        Device.install("com.android.tv.settings");
        tapHiddenButton(splash);
        assertEquals("com.android.tv.settings", device.getNextStartedActivity().getComponent().getPackageName());

        shadowOf(app.getPackageManager()).deletePackage("com.android.tv.settings");
        Device.install("com.android.settings");
        IntentFilter settings = new IntentFilter(android.provider.Settings.ACTION_SETTINGS);
        settings.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.android.settings", "com.android.settings.MainActivity"), settings);
        // The first splash finishes after its tap, so a second one is launched for the settings
        // fallback. com.android.settings was registered for ACTION_SETTINGS with the default
        // category so that intent resolves.
        SplashActivity second = launch();
        tapHiddenButton(second);
        // This cancels the first splash's timer while splash still points to it; after the swap,
        // @After cancels the second's.
        stopTimer();
        splash = second;
        assertEquals(android.provider.Settings.ACTION_SETTINGS, device.getNextStartedActivity().getAction());
    }

    @Test
    public void kioskSwallowsVolumeKeysAndClosesSystemDialogsOnFocusLoss() {
        // A true return means the activity consumed the key, on both down and up.
        assertTrue(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        splash.onWindowFocusChanged(false);
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, device.getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void secondTapOnTheHiddenButtonReArmsTheKiosk() {
        // The first tap disarms the kiosk, so losing focus sends no broadcast; the second tap arms
        // it again.
        tapHiddenButton(splash);
        splash.onWindowFocusChanged(false);
        assertTrue(device.getBroadcastIntents().isEmpty());
        tapHiddenButton(splash);
        splash.onWindowFocusChanged(false);
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, device.getBroadcastIntents().get(0).getAction());
    }
}
