/*
 * Sends caught throwables to the Android log: the tag-less log variant warns under the fixed tag,
 * and logError reports at error level.
 */
package com.tencent.turing;

import android.util.Log;

/**
 * Writes caught errors to the Android log.
 */
public final class ErrorLogger {
    private static final String TAG = "TuringSMI";

    private ErrorLogger() {
    }

    public static void log(String tag, Throwable t) {
        Log.w(tag, t);
    }

    public static void log(Throwable t) {
        log(TAG, t);
    }

    public static void logError(Throwable t) {
        Log.e(TAG, "error", t);
    }
}
