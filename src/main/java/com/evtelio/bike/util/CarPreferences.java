package com.evtelio.bike.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The bound bike, kept beside the user's login in the app's preferences file: the car number (bike
 * id), its Bluetooth number, its model and the last gear (md) code the bike reported. Signing out
 * clears that file, and the bike with it.
 */
public class CarPreferences {

    private static final String PREFERENCES_NAME = "com.evtelio.bike_preferences";
    private static final String KEY_CAR_NUMBER = "car_number";
    private static final String KEY_CAR_BLUETOOTH_NUMBER = "car_bluetooth_number";
    private static final String KEY_CAR_MODEL = "car_model";
    private static final String KEY_MD_CODE = "md_code";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getCarNumber(Context context) {
        return getPreferences(context).getString(KEY_CAR_NUMBER, "");
    }

    public static String getCarBluetoothNumber(Context context) {
        return getPreferences(context).getString(KEY_CAR_BLUETOOTH_NUMBER, "");
    }

    public static String getCarModel(Context context) {
        return getPreferences(context).getString(KEY_CAR_MODEL, "");
    }

    public static String getMdCode(Context context) {
        return getPreferences(context).getString(KEY_MD_CODE, "");
    }

    public static void setMdCode(Context context, String mdCode) {
        getPreferences(context).edit().putString(KEY_MD_CODE, mdCode).apply();
    }

    public static void saveCarInfo(Context context, String carNumber, String bluetoothNumber, String model) {
        getPreferences(context).edit()
                .putString(KEY_CAR_NUMBER, carNumber)
                .putString(KEY_CAR_BLUETOOTH_NUMBER, bluetoothNumber)
                .putString(KEY_CAR_MODEL, model)
                .apply();
    }

    public static void clear(Context context) {
        getPreferences(context).edit().remove(KEY_CAR_NUMBER).remove(KEY_CAR_BLUETOOTH_NUMBER)
                .remove(KEY_CAR_MODEL).remove(KEY_MD_CODE).apply();
    }
}
