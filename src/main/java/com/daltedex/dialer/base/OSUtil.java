/*
 * Reads the MIUI version-name system property; the device counts as MIUI when that value is
 * non-empty.
 */
package com.daltedex.dialer.base;

import android.os.SystemProperties;
import android.text.TextUtils;

public class OSUtil {
    public static String getMiuiVersionName() {
        return SystemProperties.get("ro.miui.ui.version.name", "");
    }

    public static boolean isMiui() {
        return !TextUtils.isEmpty(getMiuiVersionName());
    }
}
