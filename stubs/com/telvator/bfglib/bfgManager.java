package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the publisher SDK's manager, which is not served anywhere reachable: it only writes
 * the calls to the device log.
 */
public class bfgManager {

    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
        Log.i("bfgManager", "initializeWithActivity: " + activity.getClass().getSimpleName());
    }

    public static void activityCreated(Activity activity) {
        Log.i("bfgManager", "activityCreated: " + activity.getClass().getSimpleName());
    }
}
