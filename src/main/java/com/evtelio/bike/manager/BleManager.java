package com.evtelio.bike.manager;

import android.content.Context;

/**
 * The same single object as ActivityHelper, under the name the home screen holds it by.
 */
public class BleManager extends ActivityHelper {

    BleManager(Context context) {
        super(context);
    }

    public static BleManager getInstance(Context context) {
        return (BleManager) ActivityHelper.getInstance(context);
    }
}
