// Stand-in for AMap's AMapLocation: an android.location.Location with AMap's error code (0 = fine),
// error text, location type (1 satellite, 6 network) and city code (the city of the nearest place
// in the shipped place list, empty when none is within 50 km).
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

import com.amap.api.services.core.PlaceList;

public class AMapLocation extends Location {
    static final int ERROR_NO_PERMISSION = 12;
    static final int ERROR_NO_PROVIDER = 13;

    private final int errorCode;
    private final String errorInfo;
    private final String cityCode;

    AMapLocation(Location fix) {
        super(fix);
        errorCode = 0;
        errorInfo = "success";
        cityCode = PlaceList.cityNear(fix.getLatitude(), fix.getLongitude());
    }

    AMapLocation(int errorCode, String errorInfo) {
        super(LocationManager.GPS_PROVIDER);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.cityCode = "";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getCityCode() {
        return cityCode;
    }

    public int getLocationType() {
        return LocationManager.GPS_PROVIDER.equals(getProvider()) ? 1 : 6;
    }
}
