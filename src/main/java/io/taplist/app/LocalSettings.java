package io.taplist.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in one SharedPreferences file.
 */
public class LocalSettings {

    private static final String PREFS_NAME = "taplist_settings";
    private static final String KEY_RUNNING = "running";
    private static final String KEY_ACCESS_CODE = "access_code";
    private static final String KEY_ENVIRONMENT = "environment";

    private final SharedPreferences mPrefs;

    public LocalSettings(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean wasRunning() {
        return mPrefs.getBoolean(KEY_RUNNING, false);
    }

    public void setRunning(boolean running) {
        mPrefs.edit().putBoolean(KEY_RUNNING, running).apply();
    }

    public void setAccessCode(String accessCode) {
        mPrefs.edit().putString(KEY_ACCESS_CODE, accessCode).apply();
    }

    public Environment getEnvironment() {
        return Environment.valueOf(mPrefs.getString(KEY_ENVIRONMENT, Environment.Production.name()));
    }

    public void setEnvironment(Environment environment) {
        mPrefs.edit().putString(KEY_ENVIRONMENT, environment.name()).apply();
    }

    public void clear() {
        mPrefs.edit().clear().apply();
    }
}
