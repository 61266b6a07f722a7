/*
 * Shows a toast with the given text and duration on the given context.
 */
package com.daltedex.dialer.base.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void showMessage(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
