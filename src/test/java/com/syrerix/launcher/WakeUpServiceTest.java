/*
 * Starts WakeUpService as a start command would and reports what it launched in its first second.
 * The timer's first tick is immediate, so one second covers it. The tests expect the signage app
 * with NEW_TASK only when signage mode is on and the app is installed, and nothing otherwise.
 */
package com.syrerix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class WakeUpServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication device = shadowOf(app);

    /** Starts the service as MainActivity does and returns what it launched within a second. */
    private Intent launchedAtStart() throws InterruptedException {
        // create and startCommand run onCreate and onStartCommand, which schedules the timer.
        ServiceController<WakeUpService> service = Robolectric.buildService(WakeUpService.class, new Intent(app, WakeUpService.class)).create();
        service.startCommand(0, 1);
        Intent launched = null;
        // Polls ten times at 100 ms, stopping at the first started activity.
        for (int tenths = 0; tenths < 10 && launched == null; tenths++) {
            Thread.sleep(100);
            launched = device.getNextStartedActivity();
        }
        // Destroying the service cancels its timer, so later ticks cannot leak into the next call
        // or test.
        service.destroy();
        return launched;
    }

    @Test
    public void signageModeBringsTheSignageAppToTheFront() throws Exception {
        Device.install("com.blynkmedia.yoosme");
        WakeUpService.SignageActiveMode = true;
        Intent launched = launchedAtStart();
        assertEquals("com.blynkmedia.yoosme", launched.getComponent().getPackageName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void nothingIsLaunchedWithSignageModeOffOrTheAppMissing() throws Exception {
        WakeUpService.SignageActiveMode = true;
        // The mode is on but the package is not installed, so there is no launch intent; the
        // second call installs the app but turns the mode off.
        assertNull(launchedAtStart());
        Device.install("com.blynkmedia.yoosme");
        WakeUpService.SignageActiveMode = false;
        assertNull(launchedAtStart());
    }
}
