package com.evtelio.bike.pojo;

import java.util.List;

/**
 * A state report from the bike, read with Gson: {"da":[{"be":..,"ge":..,"sp":..,"lt":..}],
 * "md":.., "ve":..}. md is the drive mode and ve the firmware version in tenths.
 */
public class BlueToothResponseInfo {

    private List<BikeBlueToothInfo> da;
    private String md;
    private String ve;

    public List<BikeBlueToothInfo> getDa() {
        return da;
    }

    public String getMd() {
        return md;
    }

    public String getVe() {
        return ve;
    }
}
