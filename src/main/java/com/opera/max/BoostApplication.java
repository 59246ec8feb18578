package com.opera.max;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import reporting.ReportingFactory;

/**
 * The application: the first class that Android starts. Holds the process-wide context and sets up
 * what the managers need before any screen, service or receiver runs.
 */
public class BoostApplication extends Application {
    private static BoostApplication instance;
    private static boolean nativeLoaded;
    private static boolean initialized;
    private ReportingFactory factory;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static BoostApplication getInstance() {
        return instance;
    }

    /** Whether the VPN's native library was found and loaded. */
    public static boolean isNativeLoaded() {
        return nativeLoaded;
    }

    /** Whether onCreate has finished setting up the managers. */
    public static boolean isInitialized() {
        return initialized;
    }

    /** Whether the VPN can run: set up, with its native library. */
    public static boolean isReady() {
        return initialized && nativeLoaded;
    }

    public static boolean canShowCards() {
        return initialized;
    }

    public static ReportingFactory getFactory() {
        return instance.factory;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            System.loadLibrary("vpn");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            nativeLoaded = false;
        }
        factory = new ReportingFactory(this);
        initialized = true;
    }

    /** Starts the activity at once, without the delay that ad intents get on a locked screen. */
    public void startActivityDirect(Intent intent) {
        super.startActivity(intent);
    }
}
