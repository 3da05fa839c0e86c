package com.telvator.bfglib.bfgreporting;

import android.util.Log;

/**
 * Stand-in for the publisher SDK's game reporting, which is not served anywhere reachable: it
 * writes each reported event to the device log instead of sending it.
 */
public class bfgGameReporting {

    private static final bfgGameReporting sInstance = new bfgGameReporting();

    public static bfgGameReporting sharedInstance() {
        return sInstance;
    }

    public void logLevelStart(String level) {
        Log.i("bfgGameReporting", "logLevelStart: " + level);
    }
}
