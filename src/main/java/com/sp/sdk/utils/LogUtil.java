/*
 * Writes error-level log lines only in debug builds; in release builds e does nothing.
 */
package com.sp.sdk.utils;

import android.util.Log;

import com.minenix.sp.BuildConfig;

public class LogUtil {
    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg);
        }
    }
}
