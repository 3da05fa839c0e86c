package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics crash reporting, which is not served anywhere reachable: log lines and
 * exceptions go to the device log instead of a reporting service.
 */
public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? "Crashlytics" : tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
