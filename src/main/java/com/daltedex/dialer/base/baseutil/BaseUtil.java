/*
 * Keeps the application context and host Adapter in static fields that init sets; the getters,
 * isDebugMode and the prefs code all read them, so init must run first.
 */
package com.daltedex.dialer.base.baseutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class BaseUtil {
    /** What the host app answers about itself. */
    public interface Adapter {
        boolean isDebugServer();
    }

    private static Context sAppContext;
    private static Adapter sAdapter;

    /** Called once by the host app at start. */
    public static void init(Context context, Adapter adapter) {
        // Storing the application context keeps a passed Activity from being held.
        sAppContext = context.getApplicationContext();
        sAdapter = adapter;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static Adapter getAdapter() {
        return sAdapter;
    }

    public static boolean isDebugMode() {
        return (sAppContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
