package com.telvator.lifeline;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Timber tree that hands every log line, and any throwable, to crash reporting.
 */
public class CrashlyticsTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Every line goes through, whatever its priority. A throwable is also reported as an
        // exception of its own.
        Crashlytics.log(priority, tag, message);
        if (t != null) {
            Crashlytics.logException(t);
        }
    }
}
