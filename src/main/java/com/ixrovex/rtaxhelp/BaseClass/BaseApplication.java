/*
 * Stores the application context in a static field at startup, for code that has no Context of its
 * own once onCreate has run.
 */
package com.ixrovex.rtaxhelp.BaseClass;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
