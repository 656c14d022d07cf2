/*
 * Keeps the application context in a static field when the application is created, so code that
 * has no Context can reach it through getAppContext.
 */
package com.dornetia.repdoctorvisits2.Class;

import android.app.Application;
import android.content.Context;

/**
 * The application object named in the manifest; keeps the application context for code that has
 * no context of its own.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
