/*
 * Sets the static context in onCreate, before any activity runs, so getAppContext returns null
 * only while the Application itself is still being created.
 */
package com.lorranex.android.olymposoft.application;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

//Application of the app: keeps its context for Data and the adapters, and starts Fresco for SimpleDraweeView
public class OlympoSoftApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Fresco.initialize(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
