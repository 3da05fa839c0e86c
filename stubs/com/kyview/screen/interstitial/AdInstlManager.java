package com.kyview.screen.interstitial;

import android.app.Activity;
import android.util.Log;

import com.kyview.interfaces.AdInstlInterface;

/**
 * Stand-in for the ad SDK's interstitial manager, which is not served anywhere reachable: a request
 * shows no ad and is only written to the device log.
 */
public class AdInstlManager {

    public AdInstlManager(Activity activity, String key) {
    }

    public void setAdViewInterface(AdInstlInterface adInstlInterface) {
    }

    public void requestAndshow() {
        Log.i("AdInstlManager", "requestAndshow: no ad service here");
    }
}
