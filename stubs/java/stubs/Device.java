package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: a stand-in device that runs the launcher under Robolectric. It launches the
 * manifest's launcher activity, then reads the user's actions from standard input, one a line
 * ({@code wait S}, {@code tap ID [N]}, {@code key NAME}, {@code blur}) and prints what the device
 * shows after each. Settings come as system properties from stubs/run: device.sdcard,
 * device.installed, device.offline and device.www.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("device: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Makes PKG an installed app with a launcher activity, a label and its publicSourceDir. */
    public static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.publicSourceDir = "/data/app/" + pkg + "/base.apk";
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir;
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".MainActivity";
        activity.applicationInfo = info.applicationInfo;
        activity.exported = true;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        shadowOf(pm).addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(pkg, activity.name), launcher);
    }

    /** A screen in front of the user: one of this app's activities, or another app. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        String app;
        boolean resumed;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication device = shadowOf(app);
    private final List<Screen> screens = new ArrayList<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int broadcasts;
    private int toasts;
    private int startId;
    private static long lastUsed;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String sdcard = System.getProperty("device.sdcard");
        if (sdcard != null) {
            copy(new File(sdcard).toPath(), Environment.getExternalStorageDirectory().toPath());
        }
        for (String pkg : System.getProperty("device.installed", "").split(",")) {
            if (!pkg.isEmpty()) {
                install(pkg);
            }
        }
        if (Boolean.getBoolean("device.offline")) {
            // Offline only sets the JVM's HTTP proxy properties to a port where nothing listens,
            // so HTTP requests that go through that proxy have their connection refused. Nothing
            // else about the device's network changes.
            Internet.disconnect();
        } else {
            Internet.connect(new File(System.getProperty("device.www", "stubs/www")));
        }
        System.out.println("> launch");
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "wait":
                    // Each 50 ms step sleeps in real time and also advances the main looper's
                    // clock by 50 ms. For example, "wait 0.1" runs two steps, and "wait 0.01"
                    // still runs one step, because the loop runs while the elapsed time is below
                    // the requested time.
                    for (long ms = 0; ms < Double.parseDouble(words[1]) * 1000; ms += 50) {
                        Thread.sleep(50);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                        settle();
                    }
                    break;
                case "tap":
                    tap(words[1], words.length > 2 ? Integer.parseInt(words[2]) : -1);
                    break;
                case "key":
                    key(words[1]);
                    break;
                case "blur":
                    if (foreground() != null) {
                        foreground().onWindowFocusChanged(false);
                    }
                    break;
                default:
                    System.out.println("unknown action: " + words[0]);
            }
            settle();
            report();
        }
        System.out.println("> end of input");
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private Screen top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    private Activity foreground() {
        Screen top = top();
        return top == null || top.controller == null ? null : top.controller.get();
    }

    /** Runs the main looper and the device's services until the app asks for nothing more. */
    private void settle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            DownloadService.deliver(app);
            for (Intent intent; (intent = device.getNextStartedService()) != null; busy = true) {
                startService(intent);
            }
            for (Intent intent; (intent = device.getNextStartedActivity()) != null; busy = true) {
                start(intent);
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                Screen screen = screens.get(i);
                if (screen.controller != null && screen.controller.get().isFinishing()) {
                    System.out.println("finished: " + screen.controller.get().getLocalClassName());
                    if (screen.resumed) {
                        screen.controller.pause();
                    }
                    screen.controller.stop().destroy();
                    screens.remove(i);
                    uncover();
                    busy = true;
                }
            }
        }
    }

    private void startService(Intent intent) {
        System.out.println("started service: " + intent.getComponent().flattenToShortString());
        if (!app.getPackageName().equals(intent.getComponent().getPackageName())) {
            // Unlike Android, an intent for another app's service is only printed here, and no
            // code of that service runs.
            return;
        }
        ServiceController<?> service = services.get(intent.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(load(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create();
            services.put(intent.getComponent().getClassName(), service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void start(Intent intent) {
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : resolved == null ? null : new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        Screen screen = new Screen();
        cover();
        if (component == null) {
            System.out.println("started activity: " + intent.getAction() + " (no app handles it here)");
            screen.app = intent.getAction();
        } else if (app.getPackageName().equals(component.getPackageName())) {
            System.out.println("started activity: " + component.flattenToShortString());
            screen.controller = Robolectric.buildActivity(load(component.getClassName()).asSubclass(Activity.class), intent).setup();
            screen.resumed = true;
        } else {
            System.out.println("started activity: " + component.flattenToShortString() + " of app " + component.getPackageName());
            // Unlike Android, another app's activity runs no code here: its screen only records
            // the package name, or the action when nothing resolves the intent, so it shows no
            // views and can only be closed with the back key.
            screen.app = component.getPackageName();
        }
        screens.add(screen);
        used(screen.app != null ? screen.app : app.getPackageName());
    }

    /** The screen in front goes behind a new one. */
    private void cover() {
        Screen top = top();
        if (top != null && top.resumed) {
            top.controller.pause();
            top.resumed = false;
        }
    }

    /** The screen now in front comes back. */
    private void uncover() {
        Screen top = top();
        if (top != null && top.controller != null && !top.resumed) {
            top.controller.resume();
            top.resumed = true;
        }
        if (top != null) {
            used(top.app != null ? top.app : app.getPackageName());
        }
    }

    /** Records PKG as the app in the foreground in the usage stats, as a device does. */
    public static void used(String pkg) {
        // Each record gets a timestamp at least 1 ms after the previous one, so two screens
        // switched within the same millisecond still come out in order in the usage stats.
        lastUsed = Math.max(System.currentTimeMillis(), lastUsed + 1);
        Context context = RuntimeEnvironment.getApplication();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(lastUsed).setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed).build());
    }

    private Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void tap(String idName, int item) {
        Activity activity = foreground();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = activity == null || id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            System.out.println("no view " + idName + " on the screen in front");
        } else if (item >= 0) {
            AdapterView<?> list = (AdapterView<?>) view;
            list.performItemClick(list.getAdapter().getView(item, null, list), item, list.getItemIdAtPosition(item));
        } else {
            view.performClick();
        }
    }

    private void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        Screen top = top();
        if (top != null && top.controller == null) {
            // On another app's screen only the back key does anything: it removes that screen and
            // resumes the one below, while every other key is ignored, unlike on a device, where
            // that app would receive it.
            if (code == KeyEvent.KEYCODE_BACK) {
                System.out.println("closed: " + top.app);
                screens.remove(top);
                uncover();
            }
            return;
        }
        if (top != null) {
            top.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    private void report() {
        Screen top = top();
        if (top == null) {
            System.out.println("foreground: none");
        } else if (top.controller == null) {
            System.out.println("foreground: app " + top.app);
        } else {
            Activity activity = top.controller.get();
            System.out.println("foreground: " + activity.getClass().getName());
            views(activity.findViewById(android.R.id.content));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof ProgressDialog && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf((ProgressDialog) dialog).getMessage());
        }
        List<Toast> shown = device.getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        List<Intent> sent = device.getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            System.out.println("broadcast: " + sent.get(broadcasts).getAction());
        }
    }

    /** The texts that VIEW shows, quoted. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText() + "\"";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private void views(View view) {
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            String name = view.getResources().getResourceEntryName(view.getId());
            if (view instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view;
                System.out.println("  " + name + ": " + list.getCount() + " items");
                for (int i = 0; i < list.getCount(); i++) {
                    System.out.println("  " + name + "[" + i + "]: " + texts(list.getAdapter().getView(i, null, list)));
                }
                return;
            }
            System.out.println("  " + name + (view instanceof TextView ? ": " + texts(view) : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
