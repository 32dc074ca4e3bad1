/*
 * Shows the user's bike and their own position on an AMap map. onCreate reads the stored car
 * number and, if there is one, asks the server for the bike's coordinates. On success it stores
 * them in bikeLatLng and then builds the map; without a car number the map is built at once.
 * Building the map registers this activity as its location source, so the map starts a location
 * client that reports fixes every 4000 ms into onLocationChanged. The first good fix frames rider
 * and bike and closes the loading dialog. The two buttons then recentre on either point, and
 * onPause stops location updates.
 */
package com.evtelio.bike.map;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo.BikeGPSInfo;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.LoadingDialog;
import com.evtelio.kupper.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own location source and as the map's click, drag, info-window and load listener.
 * Most of those map callbacks do nothing or return defaults, so the real behaviour is in the
 * location and button handling.
 */
public class LocationActivity extends BaseActivity implements View.OnClickListener, LocationSource, AMapLocationListener, AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener,
        AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.OnMarkerDragListener {

    // 地图缩放至街区
    private static final int MAP_ZOOM = 15;
    // 地图控件
    private MapView mapView;
    /**
     * Stays null until initMap runs, which happens only after the bike request answers or when
     * there is no car number; the null check in initMap keeps setup to one pass.
     */
    private AMap aMap;
    private UiSettings uiSettings;
    private Marker selectedMarker;
    // 高德地图定位
    private LocationSource.OnLocationChangedListener locationListener;
    /**
     * Created in activate and destroyed and nulled in deactivate, so each activate after a pause
     * builds a fresh client.
     */
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption = null;

    private MarkerOptions bikeMarkerOptions;

    /**
     * Null while the bike's position is unknown; it gates the bike marker, its part of the first
     * camera fit and the bike button.
     */
    private LatLng bikeLatLng;

    /**
     * Latest successful fix of the rider, overwritten on every good update; null until the first
     * one arrives.
     */
    private LatLng myLatLng;

    private ImageView locationMeButton, bikeLocationButton;

    private TextView titleView;

    private LoadingDialog loadingDialog;

    /**
     * Never reset, so a fix after a pause and resume does not reframe the camera.
     */
    private boolean cameraFitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marker_activity);
        mapView = (MapView) findViewById(R.id.map);
        // MapView needs its lifecycle calls forwarded, starting with onCreate before getMap is
        // used.
        mapView.onCreate(savedInstanceState);

        locationMeButton = (ImageView) findViewById(R.id.btn_location_me);
        locationMeButton.setOnClickListener(this);
        bikeLocationButton = (ImageView) findViewById(R.id.btn_location_bike);
        bikeLocationButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_header_title);
        titleView.setText(R.string.control_findbicycle);

        // The map is set up from the request's success path rather than here, so bikeLatLng is
        // already known when the bike marker is added. With no car number there is no bike to ask
        // for, and the map comes up at once without its marker.
        String carNumber = CarPreferences.getCarNumber(this);
        if (!TextUtils.isEmpty(carNumber)) {
            requestBikeLocation(carNumber);
        } else {
            initMap();
        }

        // The dialog is closed either by a failed bike request or by the first location callback.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
    }

    /**
     * 初始化高德地图
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            uiSettings = aMap.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setZoomPosition(MAP_ZOOM);
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setTiltGesturesEnabled(false);
            // 初始化地图参数
            configureMap();
        }
    }

    /**
     * 初始化地图的方法
     */
    private void configureMap() {
        aMap.setLocationSource(this);
        aMap.setOnMarkerDragListener(this);
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
        // With a location source set, enabling the my-location layer makes the map call activate,
        // which starts the location client.
        aMap.setMyLocationEnabled(true);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_me_none));
        myLocationStyle.strokeWidth(0);
        myLocationStyle.radiusFillColor(getResources().getColor(R.color.transparent));
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMapType(1); // 普通地图

        // Runs last, so the bike marker is added only if the request has already filled
        // bikeLatLng.
        addBikeMarker();
    }

    /**
     * 地图生命周期事件
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // deactivate stops and releases the location client while the screen is hidden; onResume
        // here only forwards to the map view.
        mapView.onPause();
        deactivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void addBikeMarker() {
        if (bikeLatLng != null) {
            bikeMarkerOptions = new MarkerOptions();
            bikeMarkerOptions.position(bikeLatLng);
            // The marker can be dragged, but the drag callbacks below do nothing, so a drag never
            // changes bikeLatLng.
            bikeMarkerOptions.draggable(true);
            bikeMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.location_bike_none)));
            bikeMarkerOptions.setFlat(true);
            Marker bikeMarker = aMap.addMarker(bikeMarkerOptions);
            bikeMarker.setVisible(true);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.equals(selectedMarker)) {
            if (this.aMap != null) {
            }
        }
        // Returning false leaves the click to the map's default handling.
        return false;

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null from both adapter methods leaves AMap to draw its default info window.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    public void bindInfoWindow(Marker marker, View contents) {

    }

    public void handleMessage(String msg) {
    }

    public void handleLocation(Location location) {
    }

    public void handleStatus(String status, int count, Bundle extras) {

    }

    public void handleError(String ErrorTtile) {
    }

    // 连接服务器获取BIKE信息
    private void requestBikeLocation(String carNumber) {
        CoreNetRequest request = new CoreNetRequest(ApiUrls.BIKE_LOCATION_URL, new SessionCallback() {
            @Override
            public void onSession(Session session) {
                // Only this success branch ever builds the map; on failure the map, location and
                // camera are never set up.
                if (LogUtil.isSuccess(session)) {
                    String result = session.getResponse().getResult();
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            BikeGPSInfo bikeGPSInfo = new BikeGPSInfo();
                            // The server sends the coordinates under the keys "lat" and "long"; a
                            // missing key leaves that field of BikeGPSInfo unset.
                            if (jsonObject.has("lat")) {
                                bikeGPSInfo.setLat(jsonObject.getDouble("lat"));
                            }
                            if (jsonObject.has("long")) {
                                bikeGPSInfo.setLng(jsonObject.getDouble("long"));
                            }
                            LogUtil.log("getLat : " + bikeGPSInfo.getLat());
                            LogUtil.log("getLng : " + bikeGPSInfo.getLng());
                            // A JSON error skips this assignment, so bikeLatLng stays null and the
                            // map comes up without a marker.
                            bikeLatLng = new LatLng(bikeGPSInfo.getLat(), bikeGPSInfo.getLng());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs on every successful response, including an empty result or a parse
                    // failure.
                    initMap();
                } else {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    LogUtil.showError(LocationActivity.this, session);
                }
            }
        });
        // Sent as a GET with the car number as bike_id; the TypeToken tells RequestManager the
        // expected response type.
        request.setMothed("get");
        request.put("bike_id", carNumber);
        RequestManager.getInstance().execute(request, new TypeToken<BikeGPSInfo>() {
        }.getType());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.btn_location_me:
            // Does nothing before the first successful fix, with no message to the user.
            if (myLatLng != null) {
                moveCamera(myLatLng);
            }
            break;
        case R.id.btn_location_bike:
            if (bikeLatLng != null) {
                // bikeLatLng is set only just before initMap, so aMap already exists whenever this
                // branch runs.
                moveCamera(bikeLatLng);
            } else {
                ToastUtil.showToast(this, getResources().getString(R.string.tips_bike_loaction_false));
            }
            break;
        }
    }

    /**
     * 控制地图中心
     */
    private void moveCamera(LatLng latLng) {
        // The move animates over 500 ms and both callbacks are left empty.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAP_ZOOM), 500, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // After deactivate the listener is null, so fixes that arrive late are ignored.
        if (locationListener != null && location != null) {
            // A failed fix (nonzero error code) carries no position; it only closes the dialog.
            if (location.getErrorCode() == 0) {
                myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                // 显示系统小蓝点
                locationListener.onLocationChanged(location);
                if (!cameraFitted) {
                    cameraFitted = true;
                    // Fires only on the first fix, framing both the rider and the bike (the rider
                    // alone while the bike's position is unknown) with 150 px padding; later fixes
                    // move the blue dot but never the camera.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder().include(myLatLng);
                    // If bikeLatLng is null the bounds hold a single point, the rider, and
                    // newLatLngBounds centres on it.
                    LatLngBounds bounds = (bikeLatLng != null ? builder.include(bikeLatLng) : builder).build();
                    aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                }
            }
            // Runs on the first callback even if that fix failed, so the dialog closes whether or
            // not a position came back. The missing-bike toast appears only once, because on later
            // callbacks the dialog is no longer showing.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                if (bikeLatLng == null) {
                    ToastUtil.showToast(this, getResources().getString(R.string.tips_bike_loaction_false));
                }
            }
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The listener is replaced on every call, but a client is built only when none exists, so
        // repeated activate calls do not start a second one.
        locationListener = listener;
        if (locationClient == null) {
            LogUtil.log("----->get location databaseManager");
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            locationClient.setLocationListener(this);
            // High-accuracy mode with a 4000 ms interval gives continuous updates, and each one
            // moves the blue dot.
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationOption.setInterval(4000);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        // Clearing the listener first makes any callback that is still queued do nothing. Nulling
        // the client lets the next activate create a new one.
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }
}
