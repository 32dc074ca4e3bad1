package com.evtelio.bike.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * The bike's last position as bikes/location returns it: {"lat": ..., "long": ...}.
 */
public class BikeGPSInfo {

    private double lat;
    @SerializedName("long")
    private double lng;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
