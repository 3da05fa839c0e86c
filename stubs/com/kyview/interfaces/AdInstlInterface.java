package com.kyview.interfaces;

/**
 * Stand-in for the ad SDK's interstitial callbacks, which are not served anywhere reachable.
 */
public interface AdInstlInterface {

    void onAdDismiss();
}
