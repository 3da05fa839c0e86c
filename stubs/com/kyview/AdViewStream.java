package com.kyview;

import android.content.Context;
import android.view.View;

import com.kyview.interfaces.AdViewInterface;

/**
 * Stand-in for the ad SDK's banner view, which is not served anywhere reachable: an empty view
 * that loads no ads; closing it hides it.
 */
public class AdViewStream extends View {

    public AdViewStream(Context context, String key) {
        super(context);
    }

    public void setAdViewInterface(AdViewInterface adViewInterface) {
    }

    public void setClosed(boolean closed) {
        setVisibility(closed ? GONE : VISIBLE);
    }
}
