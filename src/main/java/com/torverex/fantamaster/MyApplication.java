package com.torverex.fantamaster;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context for the static helpers and starts analytics
 * and remote config (AnalyticsHelper) once per process.
 */
public class MyApplication extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AnalyticsHelper.init(this);
    }
}
