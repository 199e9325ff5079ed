package io.taplist.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts ACRA and holds the settings and the tracker that the activities share.
 */
@ReportsCrashes(formUri = "https://brewboard.example/api/bugreport")
public class TaplistApplication extends Application {

    private LocalSettings mSettings;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        mSettings = new LocalSettings(this);
        mTracker = new Tracker();
    }

    public LocalSettings getSettings() {
        return mSettings;
    }

    public Tracker getTracker() {
        return mTracker;
    }

    /**
     * The display page of the saved environment.
     */
    public String getDisplayUrl() {
        return mSettings.getEnvironment().displayUrl;
    }

    public boolean isDebugBuild() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
