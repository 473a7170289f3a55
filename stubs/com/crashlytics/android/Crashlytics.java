package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-report service's client, which is not served here: log(String) writes
 * the message to the Android log instead of sending it.
 */
public class Crashlytics {
    public static void log(String msg) {
        Log.w("Crashlytics", msg);
    }
}
