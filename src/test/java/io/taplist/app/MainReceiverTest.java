package io.taplist.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a system broadcast to the receivers that the manifest registers; returns what they started. */
    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Robolectric registers manifest receivers by action alone, so a broadcast with data reaches none: called directly. */
    private Intent replaced(String pkg) {
        new MainReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", pkg, null)));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootRelaunchesTheSplashWithItsReasonOnlyWhileRunning() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent relaunch = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(MainActivity.LAUNCH_REASON_REBOOTED, relaunch.getStringExtra(MainActivity.LAUNCH_REASON));
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Robolectric.buildActivity(SplashActivity.class, relaunch).setup();
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.equals("taplist_launch_rebooted")));
        shadowOf(app).getNextStartedActivity();

        main.pause().stop();
        assertNull(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }

    @Test
    public void onlyThisPackageBeingReplacedRelaunches() {
        new LocalSettings(app).setRunning(true);
        assertNull(replaced("com.example.other"));
        Intent relaunch = replaced(app.getPackageName());
        assertEquals(MainActivity.LAUNCH_REASON_REPLACED, relaunch.getStringExtra(MainActivity.LAUNCH_REASON));
    }
}
