/*
 * Writes info-level messages to Android's log, optionally formatting them with String.format
 * first.
 */
package com.daltedex.base.tplog;

import android.util.Log;

public final class TLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }
}
