/*
 * Relaunches the app through SplashActivity after the device boots or after this app's own package
 * is replaced. It only does so when LocalSettings shows MainActivity was running (set in onStart
 * and cleared in onStop). The launch reason is passed as the LAUNCH_REASON extra, and any other
 * broadcast is ignored.
 */
package io.taplist.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MainReceiver extends BroadcastReceiver {

    private static final String TAG = MainReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String myPackage = context.getPackageName();
        LocalSettings settings = new LocalSettings(context);
        if (!settings.wasRunning()) {
            Log.i(TAG, "App wasn't running, ignoring.");
            return;
        }
        String launchReason;
        // Package-replace broadcasts arrive for any package; the data URI's scheme-specific part
        // is the package name, so only this app's own update triggers a relaunch.
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action) &&
                myPackage.equals(intent.getData().getSchemeSpecificPart())) {
            Log.i(TAG, "Re-launching because package was replaced.");
            launchReason = MainActivity.LAUNCH_REASON_REPLACED;
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.i(TAG, "Re-launching because system rebooted.");
            launchReason = MainActivity.LAUNCH_REASON_REBOOTED;
        } else {
            return;
        }
        Intent newIntent = new Intent(context, SplashActivity.class);
        // Note that this flag is required when starting an activity from a context other than
        // an activity.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra(MainActivity.LAUNCH_REASON, launchReason);
        context.startActivity(newIntent);
    }
}
