package io.taplist.app;

import android.util.Log;

/**
 * Records the app's events. The code names no analytics service, so events go to the log.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    public void logEvent(String name) {
        Log.i(TAG, name);
    }
}
