package com.evtelio.bike.pojo;

import android.text.TextUtils;

/**
 * One entry of a bike state report: be battery in percent, ge assist level 0 to 3, sp speed in
 * tenths of km/h ("253" is 25.3 km/h), lt light state.
 */
public class BikeBlueToothInfo {

    private String be;
    private int ge;
    private String sp;
    private String lt;

    public String getBe() {
        return be;
    }

    public int getGe() {
        return ge;
    }

    /**
     * Speed in km/h.
     */
    public double getDoubleSp() {
        return TextUtils.isEmpty(sp) ? 0 : Double.valueOf(sp) / 10.0;
    }

    /**
     * Speed in tenths of km/h, the unit of the speed gauge (0 to 300).
     */
    public int getIntSp() {
        return (int) Math.round(getDoubleSp() * 10);
    }

    public String getLt() {
        return lt;
    }
}
