/*
 * Thin wrappers over android.util.Log: debug and error lines under one shared tag, or debug lines
 * under a tag the caller gives.
 */
package com.dallavan.musicplayer.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "MusicPlayer";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logTagged(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
