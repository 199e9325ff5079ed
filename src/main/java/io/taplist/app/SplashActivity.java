package io.taplist.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher's entry: logs why the app was relaunched, if it was, then opens MainActivity.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String reason = getIntent().getStringExtra(MainActivity.LAUNCH_REASON);
        if (reason != null) {
            ((TaplistApplication) getApplication()).getTracker().logEvent("taplist_launch_" + reason);
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
