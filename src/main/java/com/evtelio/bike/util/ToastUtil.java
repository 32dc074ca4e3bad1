package com.evtelio.bike.util;

import android.content.Context;

/**
 * Short toasts for the map and navigation screens.
 */
public class ToastUtil {

    public static void show(Context context, String message) {
        ToastUtil2.showToast(context, message);
    }

    public static void show(Context context, int resId) {
        ToastUtil2.showToast(context, resId);
    }
}
