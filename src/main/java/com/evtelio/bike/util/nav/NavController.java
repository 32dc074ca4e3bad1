/*
 * Drives walking navigation as a process-wide singleton that wraps the AMapNavi engine and the
 * shared voice broadcaster. Route planning goes to the engine, whose listener forwards calculation
 * results, arrival and off-route events to a single NavCallback. Every text the broadcaster
 * reports as spoken is parsed into a NavDirection for an optional NavDirectionListener. The
 * callbacks and the delayed tasks on the handler share navigating, offRoute, destination and
 * lastLocation, and resetState clears them only while navigating is true. A destination must be
 * set before any reroute runs, because recalculateRoute reads its coordinates.
 */
package com.evtelio.bike.util.nav;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.evtelio.bike.base.EvtelioApplication;
import com.evtelio.bike.database.contract.LocationHistory;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.util.VoiceBroadcaster;

public class NavController {
    private EvtelioApplication app;
    private NavCallback navCallback;
    private NavDirectionListener directionListener;
    /**
     * True from startNavigation until resetState; it gates the stop announcement and all of
     * resetState's cleanup.
     */
    private boolean navigating;
    /**
     * Set before each recalculateRoute and cleared by the first location fix that acts on it, so
     * one request reroutes at most once.
     */
    private boolean offRoute;
    private LocationHistory destination;
    private AMapLocation lastLocation;
    private Context context;
    private AMapNavi naviEngine;
    private VoiceBroadcaster voiceBroadcaster;
    /**
     * Created on the thread that builds the singleton and bound to that thread's looper. It holds
     * the pending reroute and navigation-restart tasks that resetState removes.
     */
    private final Handler handler = new Handler();
    private static NavController instance = null;

    /**
     * Synchronized lazy creation. The first context passed is kept until destroyNavi.
     */
    public synchronized static NavController getInstance(Context context) {
        if (instance == null) {
            instance = new NavController(context);
        }
        return instance;
    }

    public LocationHistory getDestination() {
        return destination;
    }

    public void setDestination(LocationHistory destination) {
        this.destination = destination;
    }

    public AMapLocation getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(AMapLocation lastLocation) {
        this.lastLocation = lastLocation;
    }

    public boolean isNavigating() {
        return navigating;
    }

    private NavController(Context context) {
        this.context = context;
        offRoute = false;

        app = EvtelioApplication.getInstance();
        voiceBroadcaster = VoiceBroadcaster.getInstance(context);
        voiceBroadcaster.init();

        // Each spoken text is mapped through parseDirection and passed on, but only when a
        // direction listener has been set.
        voiceBroadcaster.setSpeechListener(new SpeechListener() {
            @Override
            public void onSpeak(String speakContent) {
                if (directionListener != null) {
                    directionListener.onDirection(parseDirection(speakContent));
                }
            }
        });
        navigating = false;

        naviEngine = AMapNavi.getInstance(context);
        // The broadcaster is registered as an engine listener in its own right, so it receives
        // engine events alongside the listener registered below.
        naviEngine.addAMapNaviListener(voiceBroadcaster);
        naviEngine.setEmulatorNaviSpeed(150);
        naviEngine.addAMapNaviListener(new AMapNaviListener() {
            @Override
            public void onTrafficStatusUpdate() {

            }

            @Override
            public void onLocationChange(final AMapNaviLocation aMapNaviLocation) {
                if(aMapNaviLocation != null) {
                    LogUtil.log("aMapNaviLocation" + aMapNaviLocation.getCoord().getLatitude() + ":" +aMapNaviLocation.getCoord().getLongitude());
                }
            }

            @Override
            public void onGetNavigationText(int type, String text) {
                LogUtil.log("onGetNavigationText", text);
            }

            @Override
            public void onEndEmulatorNavi() {
                voiceBroadcaster.speak("您已到达目的地");
                // A fresh Handler is used here, not the field, so resetState's
                // removeCallbacksAndMessages cannot cancel this task. The state is reset and
                // onArrive fires 2 s after the arrival prompt is queued.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetState();
                        if (NavController.this.navCallback != null) {
                            NavController.this.navCallback.onArrive();
                        }
                    }
                }, 2000);
            }

            @Override
            public void onArriveDestination() {
                voiceBroadcaster.speak("您已到达目的地");
                // Same path as emulated arrival: announce, then after 2 s reset the state and
                // report onArrive.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetState();
                        if (NavController.this.navCallback != null) {
                            NavController.this.navCallback.onArrive();
                        }
                    }
                }, 2000);
            }

            @Override
            public void onCalculateRouteSuccess() {
                if (NavController.this.navCallback != null) {
                    NavController.this.navCallback.onRouteCalculated();
                }
            }

            @Override
            public void onCalculateRouteFailure(int errorCode) {
                if (NavController.this.navCallback != null) {
                    NavController.this.navCallback.onRouteFailed(errorCode);
                }
            }

            @Override
            public void onReCalculateRouteForYaw() {
                // Marks the controller off-route before the request so that the single location
                // fix in recalculateRoute acts on it.
                offRoute = true;
                if (NavController.this.navCallback != null) {
                    NavController.this.navCallback.onReroute();
                }
                recalculateRoute();
            }

            @Override
            public void onReCalculateRouteForTrafficJam() {

            }

            @Override
            public void onArrivedWayPoint(int index) {

            }

            @Override
            public void onGpsOpenStatus(boolean enabled) {

            }

            @Override
            public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

            }

            @Override
            public void onNaviInfoUpdate(NaviInfo naviInfo) {

            }

            @Override
            public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

            }

            @Override
            public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

            }

            @Override
            public void showCross(AMapNaviCross aMapNaviCross) {

            }

            @Override
            public void hideCross() {

            }

            @Override
            public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] background, byte[] recommended) {

            }

            @Override
            public void hideLaneInfo() {

            }

            @Override
            public void onCalculateMultipleRoutesSuccess(int[] routeIds) {

            }

            @Override
            public void notifyParallelRoad(int type) {

            }

            @Override
            public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

            }

            @Override
            public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

            }

            @Override
            public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

            }

            @Override
            public void onInitNaviFailure() {
            }

            @Override
            public void onInitNaviSuccess() {
            }

            @Override
            public void onStartNavi(int type) {

            }
        });

    }

    public void setNavCallback(NavCallback callback) {
        navCallback = callback;
    }

    /**
     * A null listener is ignored, so an existing listener cannot be cleared through this method.
     */
    public void setDirectionListener(NavDirectionListener listener) {
        if (listener != null) {
            directionListener = listener;
        }
    }

    public void startNavigation() {
        // navigating is set only after the engine starts; stopNavigation and resetState do their
        // work only when this flag is true.
        naviEngine.startNavi(1);
        navigating = true;
    }

    /**
     * Forces a reroute after 10 s whatever the position. navCallback and destination must be set
     * by then, or the runnable throws; a stop or arrival before then cancels it.
     */
    public void scheduleReroute(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                offRoute = true;
                navCallback.onReroute();
                recalculateRoute();
            }
        },10000);
    }
    public void pauseNavigation(){
        naviEngine.pauseNavi();
    }
    public void destroyNavi(){
        // Clearing instance makes the next getInstance build a new controller, which repeats the
        // broadcaster setup and listener registration.
        naviEngine.destroy();
        instance = null;
    }

    public void stopNavigation() {
        // The end-of-navigation prompt and stopNavi happen only while navigating. resetState is
        // called either way and does nothing otherwise.
        if (navigating) {
            voiceBroadcaster.speak("导航已结束");
            naviEngine.stopNavi();
        }
        resetState();
    }

    /**
     * Also stops the application's shared location client, which ends any continuous updates
     * started through it, and cancels a pending reroute or restart.
     */
    private void resetState() {
        // Everything here is skipped when not navigating, so a reroute scheduled before
        // startNavigation is not removed.
        if (navigating) {
            if (app != null) {
                app.getLocationManager().stopLocation();
            }
            handler.removeCallbacksAndMessages(null);
            offRoute = false;
            navigating = false;
            setDestination(null);
            setLastLocation(null);
        }
    }

    public boolean planWalkRoute(NaviLatLng start, NaviLatLng end) {
        // false means the engine rejected the request, and a toast is shown. The engine's outcome
        // reaches navCallback later through onCalculateRouteSuccess or onCalculateRouteFailure
        // above.
        boolean res = naviEngine.calculateWalkRoute(start, end);
        if (!res) {
            ToastUtil.showToast(context, "路线计算失败,检查参数情况");
        }

        return res;
    }

    public AMapNaviPath getNaviPath() {
        return naviEngine.getNaviPath();
    }

    public AMapNavi getNaviEngine() {
        return naviEngine;
    }

    private NavDirection parseDirection(String speakContent) {
        // The checks run in a fixed order and the first match wins. A prompt starting with 右转
        // gives RIGHT_DIRECTION. 前方到达目的地 gives STRAIGHT_DIRECTION because the straight check comes
        // before the arrival check. Text that matches nothing, including an empty string, gives
        // BACK_DIRECTION.
        return isTurnRight(speakContent) ? NavDirection.RIGHT_DIRECTION : isTurnLeft(speakContent) ? NavDirection.LEFT_DIRECTION : isAttentionPrompt(speakContent)?NavDirection.ERROR_DIRECTION: isStraightPrompt(speakContent)?NavDirection.STRAIGHT_DIRECTION: isArrivalPrompt(speakContent)?NavDirection.END_NAVIGATION: NavDirection.BACK_DIRECTION;
    }

    private boolean isTurnRight(String speakContent) {
        // The length check keeps substring from throwing on one-character text.
        return speakContent.length() >= 2 && TextUtils.equals(speakContent.substring(0,2), "右转");
    }

    private boolean isTurnLeft(String speakContent) {
        return speakContent.length() >= 2 && TextUtils.equals(speakContent.substring(0, 2), "左转");
    }

    private boolean isAttentionPrompt(String speakContent){
        return speakContent.contains("请留意");
    }

    private boolean isStraightPrompt(String speakContent){
        return speakContent.contains("前方")|| speakContent.contains("直行");
    }
    private boolean isArrivalPrompt(String speakContent){
        return  speakContent.contains("目的地");
    }

    public void recalculateRoute() {
        // Takes one location fix from the application's location manager and reroutes from that
        // fix to the stored destination.
        app.getLocationManager().startSingleLocation(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // Only a fix that arrives while offRoute is set does anything. Clearing the flag
                // first makes any later fix from the same request do nothing.
                if (offRoute) {
                    offRoute = false;
                    lastLocation = location;
                    voiceBroadcaster.speak("您已偏离,路线重新计算中");
                    // lastLocation is updated to the new fix and used as the route start.
                    NaviLatLng start = new NaviLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    NaviLatLng end = new NaviLatLng(Double.valueOf(destination.latitude), Double.valueOf(destination.longitude));
                    naviEngine.calculateWalkRoute(start, end);
                    // Navigation restarts after a fixed 3 s delay, unless it is stopped first. Nothing
                    // here waits for the route calculation callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startNavigation();
                        }
                    }, 3000);
                }
            }
        });
    }
}
