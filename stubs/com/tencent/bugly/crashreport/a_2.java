/*
 * Stand-in for the crash-report service (not rebuilt): it only logs the throwable it is handed.
 */
package com.tencent.bugly.crashreport;

import android.util.Log;

public class a_2 {
    public static void a(Throwable throwable) {
        Log.e("CrashReport", "reported", throwable);
    }
}
