/*
 * Android application class that stores its application context in a static field during onCreate,
 * so other code can reach the context and its resources without a Context of its own. It also
 * holds a process-wide initialized flag that markInitialized sets and nothing here clears.
 */
package com.velrario.android.control.androidextended;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import app.network2.NetworkChangeType;

import app.wifi.control.WifiStateListener;

public class ControlApplication extends Application implements WifiStateListener {
    private static Context appContext = null;
    private static boolean initialized = false;

    public static Context getAppContext() {
        // Returns null until onCreate has run.
        return appContext;
    }

    public static Resources getAppResources() {
        // Throws NullPointerException if called before onCreate has stored the context.
        return appContext.getResources();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void markInitialized() {
        initialized = true;
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Override // app.wifi.control.WifiStateListener
    public void onWifiStateChanged(NetworkChangeType state) {
    }
}
