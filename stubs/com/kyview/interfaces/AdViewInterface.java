package com.kyview.interfaces;

import android.view.View;

/**
 * Stand-in for the ad SDK's banner callbacks, which are not served anywhere reachable.
 */
public interface AdViewInterface {

    void onClosedAd();

    void onClickAd();

    void onDisplayAd();

    void onReceivedAd(int adType, View adView);

    void onReceivedAdFailed(String reason);
}
