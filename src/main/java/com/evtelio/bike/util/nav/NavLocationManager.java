/*
 * Holds two location clients in a process-wide singleton. The first, at a 2 s interval, serves
 * single fixes, continuous updates and logging; the second, at a 10 s interval, records a ride
 * track. The first client has one listener slot, so any start call that sets a listener replaces
 * the previous one. Recorded fixes are appended to the text track in routeRecord, but only while
 * recording is true. startRouteRecording, resume and finish control the second client.
 */
package com.evtelio.bike.util.nav;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evtelio.bike.util.LogUtil;

public class NavLocationManager {

    private Context context;
    private static NavLocationManager instance;
    private AMapLocationClient locationClient, routeClient;
    private AMapLocationClientOption locationOption, routeOption;
    /**
     * Counts the points appended after the first: two points give 1.
     */
    private int pointCount;
    /**
     * Track text: null before recording starts and empty after clearRouteRecord. Both count as
     * empty when the next point is appended.
     */
    private String routeRecord;
    private boolean recording;

    public static NavLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new NavLocationManager(context);
        }

        return instance;
    }

    private NavLocationManager(Context context) {
        this.context = context;
        locationClient = new AMapLocationClient(this.context);
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setInterval(2000);
        locationClient.setLocationOption(locationOption);

        initRouteClient();
    }

    private void initRouteClient() {
        routeClient = new AMapLocationClient(this.context);
        routeOption = new AMapLocationClientOption();
        routeOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        routeOption.setInterval(10000);
        routeClient.setLocationOption(routeOption);
    }

    public void startSingleLocation(final AMapLocationListener listener) {
        if (listener != null) {
            // The wrapper forwards the first fix and then stops the client, so the listener hears
            // one result. A null listener leaves the previous listener in place.
            locationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    listener.onLocationChanged(aMapLocation);
                    locationClient.stopLocation();
                }
            });
        }
        locationOption.setInterval(2000);
        locationOption.setOnceLocation(true);
        locationClient.startLocation();
    }

    public void startContinuousLocation(final AMapLocationListener listener) {
        if (listener != null) {
            // With a null listener the client restarts with whatever listener it already had.
            locationClient.setLocationListener(listener);
        }
        locationOption.setInterval(2000);
        locationOption.setOnceLocation(false);
        locationClient.startLocation();
    }

    public void startLocationLogging() {
        locationOption.setInterval(10000);
        locationOption.setOnceLocation(false);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                LogUtil.log("onLocationChanged" + aMapLocation.getLatitude() + ":" + aMapLocation.getLongitude());
            }
        });
        locationClient.startLocation();
    }

    public void startRouteRecording() {
        // Starts a fresh track, but this method does not set recording. Points are added only
        // after setRecording(true) or resume.
        routeRecord = null;
        routeOption.setInterval(10000);
        routeClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                LogUtil.log("RouteLocationOnLocationChanged" + aMapLocation.getLatitude() + ":" + aMapLocation.getLongitude());
                // A failed fix (nonzero error code) holds no position and adds no point.
                if (aMapLocation.getErrorCode() == 0) {
                    appendRoutePoint(String.valueOf(aMapLocation.getLongitude()), String.valueOf(aMapLocation.getLatitude()));
                }
            }
        });
        routeClient.startLocation();
    }

    public void stopRouteLocation() {
        if (routeClient != null) {
            routeClient.stopLocation();
        }
    }

    /**
     * Goes on recording the same track, as after returning from the navigation screen.
     */
    public void resume() {
        setRecording(true);
        // Restarts the route client without touching routeRecord, so new points are appended to
        // the existing track.
        routeClient.startLocation();
    }

    /**
     * Ends the ride's recording: the track is kept for getRouteRecord until cleared.
     */
    public void finish() {
        setRecording(false);
        stopRouteLocation();
    }

    public void stopLocation() {
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    public String getRouteRecord() {
        return this.routeRecord;
    }

    public void clearRouteRecord() {
        this.routeRecord = "";
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    // 轨迹点以 "经度,纬度;" 的形式依次拼接
    public void appendRoutePoint(String lng, String lat) {
        // Example: with recording on and an empty track, the point (120.1, 30.2) gives
        // "120.1,30.2;" and pointCount 0. A second point (120.3, 30.4) gives
        // "120.1,30.2;120.3,30.4;" and pointCount 1.
        if(recording) {
            if (!TextUtils.isEmpty(this.routeRecord)) {
                pointCount++;
                this.routeRecord = String.format("%s%s,%s;", this.routeRecord, lng, lat);
            } else {
                pointCount = 0;
                this.routeRecord = String.format("%s,%s;", lng, lat);
            }
        }
    }
}
