package com.torverex.fantamaster;

import android.app.Application;
import android.content.Context;

/**
 * The Application class. Only what the files in the build so far read: the application context.
 */
public class MyApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
