package com.telvator.lifeline;

import android.content.Context;

/**
 * App-wide set-up shared by the activity and the feed adapter.
 */
public class Constants {

    /** The effects that rows and buttons play; loading them twice does no harm. */
    public static void initAudioEngine(Context context, AudioEngine audioEngine) {
        // AudioEngine.playSound skips, without a sound, any id not loaded here.
        int[] effects = {R.raw.button_tap_b, R.raw.button_tap_tray, R.raw.message_incoming_a,
                R.raw.message_incoming_c, R.raw.message_connection_lost};
        for (int effect : effects) {
            audioEngine.loadSound(context, effect);
        }
    }
}
