/*
 * Checks that the home grid shows launchable apps with icons and that tapping one starts it. The
 * test reaches HomeScreen as a user would: it taps the splash screen's hidden button, then builds
 * HomeScreen from the intent that tap started.
 */
package blynk.apps.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlazo.home.R;
import com.syrerix.launcher.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication device = shadowOf(app);

    @Test
    public void gridListsLaunchableAppsAndATapStartsOne() {
        // Device.install labels the package with the text after its last dot, so
        // "com.example.clock" shows as "clock", which the loop below matches.
        Device.install("com.example.clock");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.hiddenExitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, device.getNextStartedActivity()).setup().get();

        GridView grid = home.findViewById(R.id.apps_grid);
        // The value stays -1 if no cell shows the label "clock".
        int clock = -1;
        for (int i = 0; i < grid.getCount(); i++) {
            // Each cell is built with a null convertView, so getView inflates a fresh layout and
            // loads that app's icon and label.
            View item = grid.getAdapter().getView(i, null, grid);
            assertNotNull(((ImageView) item.findViewById(R.id.icon)).getDrawable());
            if ("clock".equals(((TextView) item.findViewById(R.id.text)).getText().toString())) {
                clock = i;
            }
        }
        grid.performItemClick(null, clock, clock);
        Intent started = device.getNextStartedActivity();
        // The click must start the clock package; the component names the exact activity
        // HomeScreen picked.
        assertEquals("com.example.clock", started.getComponent().getPackageName());
    }
}
