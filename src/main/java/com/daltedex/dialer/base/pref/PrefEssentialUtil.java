/*
 * Reads and writes strings in the private shared-preferences file named essential, fetched through
 * BaseUtil's context on each call, so BaseUtil.init must run first.
 */
package com.daltedex.dialer.base.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltedex.dialer.base.baseutil.BaseUtil;

public class PrefEssentialUtil {
    private static final String PREF_NAME = "essential";

    private static SharedPreferences getPref() {
        return BaseUtil.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getKeyString(String key, String defValue) {
        return getPref().getString(key, defValue);
    }

    public static void setKey(String key, String value) {
        // apply updates memory at once and writes to disk later.
        getPref().edit().putString(key, value).apply();
    }
}
