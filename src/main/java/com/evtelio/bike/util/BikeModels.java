package com.evtelio.bike.util;

/**
 * The bike model codes the app knows. Only KP01001 and its test unit KP01TEST are supported.
 */
public class BikeModels {

    public static final String MODEL_KP01001 = "KP01001";
    public static final String MODEL_KP01TEST = "KP01TEST";

    /**
     * True for a model the app does not support, null included.
     */
    public static boolean isNonSupportedModel(String model) {
        return !MODEL_KP01001.equals(model) && !MODEL_KP01TEST.equals(model);
    }

    /**
     * The name shown for a model code; an unknown code is shown as it is, null as "".
     */
    public static String getModelName(String model) {
        if (MODEL_KP01001.equals(model)) {
            return "Kupper KP01";
        } else if (MODEL_KP01TEST.equals(model)) {
            return "Kupper KP01 (test)";
        } else if (model == null) {
            return "";
        }
        return model;
    }
}
