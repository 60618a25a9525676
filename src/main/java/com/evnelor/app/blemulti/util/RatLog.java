/*
 * Logs at error level, under the fixed tag "Rat" or under a caller's own tag.
 */
package com.evnelor.app.blemulti.util;

import android.util.Log;

public class RatLog {
    private static final String TAG = "Rat";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
