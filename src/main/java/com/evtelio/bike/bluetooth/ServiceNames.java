package com.evtelio.bike.bluetooth;

import java.util.HashMap;

public class ServiceNames {
    private static HashMap<String, String> names = new HashMap<>();
    public static String serviceUuid = "0000ff00-0000-1000-8000-00805f9b34fb"; // The relevant service id
    // fill in the names for the service UUID strings
    static {
        names.put(serviceUuid, "evtelio bike service");
    }

    /**
     * Returns defaultValue for any UUID string not registered in the static block, null included.
     */
    public static String lookupName(String key, String defaultValue) {
        String value = names.get(key);
        return value == null ? defaultValue : value;
    }
}
