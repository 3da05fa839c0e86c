package com.telvator.bfglib;

import android.app.Activity;

/**
 * Stand-in for the publisher SDK's base activity, which is not served anywhere reachable: a plain
 * Activity.
 */
public class bfgActivity extends Activity {
}
