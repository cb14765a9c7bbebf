/*
 * Creates a logger set to ERROR priority at app start and keeps it for the app's lifetime.
 */
package fr.arnaudguyon.dpiresizer;

import android.app.Application;

import fr.arnaudguyon.logfilter.Log;

public class DpiApplication extends Application {

    private Log mLog;

    @Override
    public void onCreate() {
        super.onCreate();
        mLog = new Log(Log.Priority.ERROR);
    }
}
