// Stand-in for AMap's navigation engine (AMapNavi). A walking/riding route is the straight line
// between two points: its length comes from the haversine formula and its time from a riding speed
// of 15 km/h. While navigating it follows Android's LocationManager (GPS and network) and tells its
// listeners the position, a spoken prompt when the advice changes (右转.../左转... when the
// destination lies more than 30 degrees to the side of the heading, 前方直行... otherwise,
// 请留意... beyond 25 m off the line), leaving the route beyond 50 m (onReCalculateRouteForYaw)
// and arrival within 10 m of the end.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    private static final double EARTH_RADIUS_METRES = 6371000.0;
    private static final double RIDING_SPEED_MPS = 15000.0 / 3600.0;
    private static final double MAX_ROUTE_METRES = 100000.0;
    private static final int ERROR_ROUTE_TOO_LONG = 6;
    private static final double ARRIVE_METRES = 10.0;
    private static final double WARN_METRES = 25.0;
    private static final double YAW_METRES = 50.0;
    private static final double TURN_DEGREES = 30.0;
    private static final double MIN_MOVE_METRES = 3.0;
    private static final int TEXT_TYPE_GUIDE = 1;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static AMapNavi instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private AMapNaviPath path;
    private int emulatorSpeed = 60;
    private boolean following;
    private boolean yawReported;
    private Location lastFix;
    private String lastAdvice;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private AMapNavi(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi(context);
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Speed in km/h for simulated navigation; the stand-in always follows the real position. */
    public void setEmulatorNaviSpeed(int speed) {
        emulatorSpeed = speed;
    }

    /** False when a point is missing or not a valid coordinate; the result comes later to the listeners. */
    public boolean calculateWalkRoute(final NaviLatLng start, final NaviLatLng end) {
        if (!isValid(start) || !isValid(end)) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                double length = distance(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude());
                if (length > MAX_ROUTE_METRES) {
                    for (AMapNaviListener listener : snapshot()) {
                        listener.onCalculateRouteFailure(ERROR_ROUTE_TOO_LONG);
                    }
                    return;
                }
                path = new AMapNaviPath(start, end, (int) Math.round(length), (int) Math.round(length / RIDING_SPEED_MPS));
                yawReported = false;
                lastAdvice = null;
                for (AMapNaviListener listener : snapshot()) {
                    listener.onCalculateRouteSuccess();
                }
            }
        });
        return true;
    }

    public AMapNaviPath getNaviPath() {
        return path;
    }

    /** Starts following the device's position along the planned route; false without a route. */
    public boolean startNavi(int type) {
        if (path == null) {
            return false;
        }
        stopFollowing();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, 0L, 0f, fixListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            return false;
        }
        following = true;
        yawReported = false;
        lastFix = null;
        lastAdvice = null;
        for (AMapNaviListener listener : snapshot()) {
            listener.onStartNavi(type);
        }
        prompt("开始导航，全程" + path.getAllLength() + "米，约" + Math.max(1, path.getAllTime() / 60) + "分钟");
        return true;
    }

    public void pauseNavi() {
        stopFollowing();
    }

    public void stopNavi() {
        stopFollowing();
        lastAdvice = null;
    }

    public void destroy() {
        stopFollowing();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        path = null;
        synchronized (AMapNavi.class) {
            instance = null;
        }
    }

    private void stopFollowing() {
        if (following) {
            following = false;
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(fixListener);
        }
    }

    private void onFix(Location fix) {
        if (!following || path == null) {
            return;
        }
        NaviLatLng here = new NaviLatLng(fix.getLatitude(), fix.getLongitude());
        for (AMapNaviListener listener : snapshot()) {
            listener.onLocationChange(new AMapNaviLocation(here));
        }
        NaviLatLng end = path.getEndPoint();
        Location previous = lastFix;
        lastFix = fix;
        if (yawReported) {
            // waits for the route planned from the new position
            return;
        }
        double toEnd = distance(here.getLatitude(), here.getLongitude(), end.getLatitude(), end.getLongitude());
        if (toEnd <= ARRIVE_METRES) {
            stopFollowing();
            for (AMapNaviListener listener : snapshot()) {
                listener.onArriveDestination();
            }
            return;
        }
        double offRoute = distanceFromRoute(here);
        if (offRoute > YAW_METRES) {
            yawReported = true;
            for (AMapNaviListener listener : snapshot()) {
                listener.onReCalculateRouteForYaw();
            }
            return;
        }
        String advice;
        String text;
        if (offRoute > WARN_METRES) {
            advice = "warn";
            text = "请留意，您已偏离路线" + Math.round(offRoute) + "米";
        } else {
            Double heading = heading(previous, fix);
            if (heading == null) {
                return;
            }
            double turn = bearing(here, end) - heading;
            turn = ((turn % 360) + 540) % 360 - 180;
            if (turn > TURN_DEGREES) {
                advice = "right";
                text = "右转，然后直行" + Math.round(toEnd) + "米";
            } else if (turn < -TURN_DEGREES) {
                advice = "left";
                text = "左转，然后直行" + Math.round(toEnd) + "米";
            } else {
                advice = "straight";
                text = "前方直行" + Math.round(toEnd) + "米";
            }
        }
        if (!advice.equals(lastAdvice)) {
            lastAdvice = advice;
            prompt(text);
        }
    }

    private void prompt(String text) {
        for (AMapNaviListener listener : snapshot()) {
            listener.onGetNavigationText(TEXT_TYPE_GUIDE, text);
        }
    }

    /** The fix's own bearing, else the direction moved since the last fix, else null. */
    private static Double heading(Location previous, Location fix) {
        if (fix.hasBearing()) {
            return (double) fix.getBearing();
        }
        if (previous == null || distance(previous.getLatitude(), previous.getLongitude(),
                fix.getLatitude(), fix.getLongitude()) < MIN_MOVE_METRES) {
            return null;
        }
        return bearing(new NaviLatLng(previous.getLatitude(), previous.getLongitude()),
                new NaviLatLng(fix.getLatitude(), fix.getLongitude()));
    }

    /** Distance in metres from the straight route, on a local flat projection around the start. */
    private double distanceFromRoute(NaviLatLng point) {
        NaviLatLng start = path.getStartPoint();
        NaviLatLng end = path.getEndPoint();
        double metresPerDegree = Math.toRadians(EARTH_RADIUS_METRES);
        double cos = Math.cos(Math.toRadians(start.getLatitude()));
        double ex = (end.getLongitude() - start.getLongitude()) * cos * metresPerDegree;
        double ey = (end.getLatitude() - start.getLatitude()) * metresPerDegree;
        double px = (point.getLongitude() - start.getLongitude()) * cos * metresPerDegree;
        double py = (point.getLatitude() - start.getLatitude()) * metresPerDegree;
        double lengthSquared = ex * ex + ey * ey;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, (px * ex + py * ey) / lengthSquared));
        return Math.hypot(px - t * ex, py - t * ey);
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static double bearing(NaviLatLng from, NaviLatLng to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private static boolean isValid(NaviLatLng point) {
        return point != null && Math.abs(point.getLatitude()) <= 90 && Math.abs(point.getLongitude()) <= 180
                && !Double.isNaN(point.getLatitude()) && !Double.isNaN(point.getLongitude());
    }

    private List<AMapNaviListener> snapshot() {
        return new ArrayList<>(listeners);
    }
}
