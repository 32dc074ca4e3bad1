/*
 * Shows a map where the rider searches for a destination, picks it, has a walking route planned,
 * and then starts or ends guidance run by the application's navigation manager. Typing in the
 * search box starts a POI search. Its results, or the saved place history, fill a list, and
 * picking a row sets selectedPlace and draws a target marker. The navType field is a small state
 * machine that updateNavButton turns into the confirm button's label and the route panel's
 * visibility, and onClick acts on it. Location fixes update currentLocation and the city code for
 * searches, and reach the map's own location layer only in StopNav. A dropped bike link ends the
 * screen with a result flag.
 */
package com.evtelio.bike.map;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.evtelio.bike.adapter.NavigateResultAdapter;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.bluetooth2.BluetoothCallback;
import com.evtelio.bike.database.contract.LocationHistory;
import com.evtelio.bike.manager.ActivityHelper;
import com.evtelio.bike.pojo.BlueToothResponseInfo;
import com.evtelio.bike.util.ImageUtils;
import com.evtelio.bike.util.LocationUtils;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.NetworkUtils;
import com.evtelio.bike.util.ScreenUtils;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.util.nav.NavCallback;
import com.evtelio.bike.view.CustomDialog;
import com.evtelio.bike.view.NavigateFooter;
import com.evtelio.kupper.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NavigateMapActivity extends BaseActivity implements View.OnClickListener, PoiSearch.OnPoiSearchListener {

    /**
     * Extra set to true in the result intent when the bike link drops, so the caller can tell this
     * exit apart from a normal finish.
     */
    public static final String BIKE_DISCONNECT_KEY = "bikeDisconnect";
    private ActivityHelper bikeManager;

    MapView mapView;
    EditText searchInput;
    Button confirmButton;
    Button cancelButton;
    ListView searchResultList;
    LinearLayout bottomLayout;
    TextView routeTimeText;
    TextView routeLengthText;

    NavigateFooter searchFooter;
    /**
     * Current step of the navigation flow, read by updateNavButton, onClick and both location
     * listeners.
     */
    private StartNavType navType;
    private AMap aMap;
    private AMapLocation currentLocation;
    private NavigateResultAdapter searchAdapter;
    private RouteOverLay routeOverlay;

    /**
     * Listener the map hands over in LocationSource.activate. Fixes pushed into it move the map's
     * own location dot, and it stays null until the map activates the source.
     */
    private LocationSource.OnLocationChangedListener locationSink;
    /**
     * City code of the latest fix, used to scope POI searches. It stays null until the first fix
     * arrives.
     */
    private String cityCode;
    private Marker myLocationMarker;
    /**
     * Passed to addMarker, which builds a new MarkerOptions when the value is null.
     */
    private MarkerOptions myLocationOptions;
    private MarkerOptions targetMarkerOptions;
    private MarkerOptions spareMarkerOptions;

    /**
     * Route ends. startNavigationTo replaces these initial coordinates from the current fix and
     * the chosen place before every route request.
     */
    private NaviLatLng startPoint = new NaviLatLng(39.989614, 116.481763);
    private NaviLatLng endPoint = new NaviLatLng(39.983456, 116.315495);

    /**
     * Place picked from history or search results. Its title is compared with the search text, so
     * writing that title into the box does not start a new search.
     */
    private LocationHistory selectedPlace;
    /**
     * Zoom used by moveCameraTo for single points. Route views use adjustZoomForDistance instead.
     */
    private static final int DEFAULT_ZOOM = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before updateNavButton so its first pass hides the confirm button and the route
        // panel.
        navType = StartNavType.DefaultNav;
        setContentView(R.layout.activity_navgate_map);
        // initViews must run first because updateNavButton touches confirmButton and bottomLayout.
        // aMap is still null at this point, which is why updateNavButton checks it.
        initViews();
        updateNavButton();

        // Registers the navigation callbacks, creates the map and starts location updates.
        initMap(savedInstanceState);
        bindBikeCallbacks();

        // The screen was reopened while guidance is running. Lock the input, then after one second
        // restore the destination from the navigation manager and switch to StopNav.
        if (application.getNaviManager().isNavigating()) {
            setInputEnabled(false);
            mapView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (application.getNaviManager().getDestination() != null) {
                        // selectedPlace is set before setText so the text watcher sees a matching
                        // title and does not search.
                        selectedPlace = application.getNaviManager().getDestination();
                        currentLocation = application.getNaviManager().getLastLocation();
                        searchInput.setText(selectedPlace.title);
                        drawSelectedRoute();
                        updateMyLocationMarker();
                    }
                    // The button becomes "end" and location is handed to stopLocationUpdates, whose
                    // listener feeds the map only in StopNav.
                    navType = StartNavType.StopNav;
                    stopLocationUpdates();
                    cancelButton.setVisibility(View.GONE);
                    updateNavButton();
                    // Draws the planned path last, after drawSelectedRoute has cleared the map.
                    drawNaviPath();
                }
            }, 1000);
        }
    }

    /**
     * SureNav means a place is chosen and the button reads confirm. StartNav means a route is
     * planned and the button starts guidance. StopNav means guidance is running and the button
     * ends it. DefaultNav means nothing is chosen and the button is hidden.
     */
    enum StartNavType {
        SureNav, StartNav, StopNav, DefaultNav
    }

    private void initViews() {
        confirmButton = (Button) findViewById(R.id.btn_ok);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        routeTimeText = (TextView) findViewById(R.id.route_time_text);
        routeLengthText = (TextView) findViewById(R.id.route_length_text);
        searchResultList = (ListView) findViewById(R.id.list_search_result);
        // The footer serves both as the history clear button and as the no-result notice,
        // depending on its state.
        searchFooter = new NavigateFooter(context);
        searchFooter.clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // only while the footer shows the search history
                if (searchFooter.state == NavigateFooter.STATE_CLEAR_HISTORY) {
                    new CustomDialog(context);
                    CustomDialog.CustomDialogBuilder cdbuilder = new CustomDialog.CustomDialogBuilder(context);
                    cdbuilder.setTitle(R.string.navigation_clearhistory);
                    cdbuilder.setNegativeButton(R.string.etfragment_btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    cdbuilder.setPositiveButton(R.string.etfragment_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Wipes the stored history, then empties the list and resets the input
                            // and the map.
                            LocationHistory.clearAll();
                            searchResultList.setVisibility(View.GONE);
                            showSearchResults(null, true);
                            resetSearch();
                        }
                    });
                    cdbuilder.create().show();
                }
            }
        });
        // The footer is added before showSearchResults sets the adapter below, as ListView on
        // older Android versions requires. Passing false marks the footer as not selectable, so
        // taps on it do not reach onItemClick.
        searchResultList.addFooterView(searchFooter.view, null, false);
        searchResultList.setVisibility(View.GONE);
        // Creates the adapter with an empty list so the list is wired up before any search.
        showSearchResults(null, true);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        findViewById(R.id.btn_location_me).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveToMyLocation();
            }
        });

        cancelButton.setVisibility(View.GONE);
        searchInput = (EditText) findViewById(R.id.edit_search_content);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The cursor shows only once the first touch opens the search panel.
        searchInput.setCursorVisible(false);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including setText calls made by this class.
                onQueryChanged(editable.toString().trim());
            }
        });

        searchInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // While guidance runs, the history panel stays closed. Returning false lets
                    // the EditText still handle the touch.
                    if (!application.getNaviManager().isNavigating()) {
                        showSearchPanel();
                    }
                }
                return false;
            }
        });

        searchInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's search action or an Enter key. The event is null for
                // plain IME actions.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    LogUtil.log("点击搜索======");
                    if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                        if (!NetworkUtils.isNetworkConnected(context)) {
                            ToastUtil.showToast(context, R.string.network_connect_fail);
                        } else {
                            ToastUtil.hideKeyboard(context, searchInput, false);
                            // selectFirstResult picks a place only when the list holds POI
                            // results. Then the confirm label is shown and the list is hidden,
                            // while navType stays as it is.
                            if (selectFirstResult()) {
                                confirmButton.setText(R.string.evtelio_confirm);
                                confirmButton.setVisibility(View.VISIBLE);
                                searchResultList.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        ToastUtil.showToast(context, R.string.navigation_noplace);
                    }
                    // Returning true consumes the action so the keyboard does not handle it
                    // further.
                    return true;
                }
                return false;
            }
        });
        ((TextView) findViewById(R.id.tv_header_title)).setText(R.string.navigation_title);
    }

    private void bindBikeCallbacks() {
        // Registers for bike link events, and only a disconnect does anything here.
        bikeManager = ActivityHelper.getInstance(this);
        bikeManager.register(new BluetoothCallback() {

            @Override
            public void onUpdateFinish(boolean state) {
            }

            @Override
            public void onCheckFinish(boolean state) {
            }

            @Override
            public void onTimeout() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(final BlueToothResponseInfo business) {
            }

            @Override
            public void onCheckError() {
            }

            @Override
            public void onDisconnected() {
                // Ends the screen with the BIKE_DISCONNECT_KEY flag so the caller learns why it
                // closed.
                Intent intent = new Intent();
                intent.putExtra(BIKE_DISCONNECT_KEY, true);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void showDialog(Dialog dialog) {
            }

            @Override
            public void onLeScanEnd(boolean state) {
            }
        });

    }

    /**
     * Maps navType to the confirm button label, the input lock and the route panel. SureNav
     * unlocks the input and hides the panel. StartNav locks the input and shows the route time and
     * length. StopNav locks the input and hides the panel. An empty label, as in DefaultNav, hides
     * the button and the panel together.
     */
    private void updateNavButton() {
        String buttonText = "";
        if (aMap != null) {
            // Hides the map's own locate button in every state, and moveCameraTo turns it back on.
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
        switch (navType) {
        case DefaultNav:
            break;
        case SureNav:
            buttonText = getString(R.string.evtelio_confirm);
            setInputEnabled(true);
            bottomLayout.setVisibility(View.GONE);
            break;
        case StartNav:
            buttonText = getString(R.string.control_start);
            setInputEnabled(false);
            bottomLayout.setVisibility(View.VISIBLE);
            break;
        case StopNav:
            if (aMap != null) {
                aMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
            setInputEnabled(false);
            bottomLayout.setVisibility(View.GONE);
            buttonText = getString(R.string.control_end);
            break;
        default:
            break;
        }
        if (!TextUtils.isEmpty(buttonText)) {
            confirmButton.setText(buttonText);
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        }
    }

    /**
     * Footer state STATE_CLEAR_HISTORY marks history mode, which the clear button checks before
     * offering to clear.
     */
    private void showSearchPanel() {
        // footer switches to search history mode
        searchFooter.setState(NavigateFooter.STATE_CLEAR_HISTORY);
        // Shows saved places with selection enabled. selectFirstResult checks this flag to tell
        // the history list apart from POI results.
        showSearchResults(LocationHistory.getAllHistory(), true);
        cancelButton.setVisibility(View.VISIBLE);
        searchInput.setCursorVisible(true);
    }

    /**
     * Disabling also hides the cursor and greys the text. Enabling does not bring the cursor back;
     * showSearchPanel does that.
     */
    private void setInputEnabled(boolean enable) {
        searchInput.setEnabled(enable);
        if (enable) {
            searchInput.setTextColor(getResources().getColor(R.color.black));
        } else {
            searchInput.setCursorVisible(false);
            searchInput.setTextColor(getResources().getColor(R.color.gray_text));
        }
    }

    /**
     * Fills the shared adapter, creating it once. The selectable flag is true for history and
     * false for POI results. The list is shown only when there are rows and no guidance is
     * running, so an empty or null list keeps it hidden.
     */
    private void showSearchResults(List<LocationHistory> results, boolean selectable) {
        if (searchAdapter == null) {
            searchAdapter = new NavigateResultAdapter(context);
            searchResultList.setAdapter(searchAdapter);
        }
        searchAdapter.setSelectionEnabled(selectable);
        searchAdapter.setItems(results);
        if (results != null && results.size() > 0 && !application.getNaviManager().isNavigating()) {
            searchResultList.setVisibility(View.VISIBLE);
        } else {
            searchResultList.setVisibility(View.GONE);
        }
        // The click listener is set again on each call. It reads the adapter at click time, so it
        // picks from the current rows.
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocationHistory place = searchAdapter.getResultItem(position);
                // Assigned before setText so onQueryChanged finds the same title and skips a
                // search.
                selectedPlace = place;
                searchResultList.setVisibility(View.GONE);
                searchInput.setText(place.title);
                ToastUtil.hideKeyboard(context, searchInput, false);
                ToastUtil.hideKeyboard(searchInput);
                navType = StartNavType.SureNav;
                updateNavButton();
                // Saves the pick to history so it appears the next time the panel opens.
                LocationHistory.save(place);
                drawSelectedRoute();
                updateMyLocationMarker();
            }

        });
    }

    /**
     * Picks the first POI result when the search key is pressed. In history mode it shows a
     * no-place toast instead, and with an empty result list it does nothing. The return value says
     * whether a place was chosen. Unlike a list tap, it leaves navType unchanged and draws the
     * target without clearing the map.
     */
    private boolean selectFirstResult() {
        boolean selectResult = false;
        if (searchAdapter.isSelectionEnabled()) {
            ToastUtil.showToast(context, R.string.navigation_noplace);
        } else if (searchAdapter.getCount() > 0) {
            LocationHistory place = searchAdapter.getResultItem(0);
            Marker targetMarker = addMarker(new LatLng(Double.valueOf(place.latitude), Double.valueOf(place.longitude)),
                    place.title, place.subTitle, R.drawable.location_target, targetMarkerOptions);

            selectedPlace = place;
            searchInput.setText(place.title);
            ToastUtil.hideKeyboard(searchInput);
            LocationHistory.save(place);
            moveCameraTo(new LatLng(Double.valueOf(place.latitude), Double.valueOf(place.longitude)));
            targetMarker.showInfoWindow();
            selectResult = true;
        }
        return selectResult;
    }

    /**
     * Clears every overlay, then centres on selectedPlace and draws its target marker with the
     * info window open. selectedPlace must be set. Because the clear removes everything, callers
     * redraw the my-location marker and route afterwards.
     */
    private void drawSelectedRoute() {
        aMap.clear();
        moveCameraTo(new LatLng(Double.valueOf(selectedPlace.latitude), Double.valueOf(selectedPlace.longitude)));
        Marker targetMarker = addMarker(
                new LatLng(Double.valueOf(selectedPlace.latitude), Double.valueOf(selectedPlace.longitude)),
                selectedPlace.title, selectedPlace.subTitle, R.drawable.location_target, targetMarkerOptions);
        targetMarker.showInfoWindow();
    }

    /**
     * Formats the route length as km with one decimal above 100 m and two at or below it,
     * truncating rather than rounding. Minutes are estimated as length / 250, that is 250 m per
     * minute. Example: 2350 gives 2350/1000 = 2 and 350/100 = 3, so 2.3km, and 2350/250 = 9
     * minutes. 85 gives 0, 0 and 85%100/10 = 8, so 0.08km and 0 minutes.
     */
    private void updateRouteInfo(int length) {
        if (length > 100) {
            routeLengthText.setText(String.format("%d.%dkm", Long.valueOf(length / 1000), Long.valueOf(length % 1000
                    / 100)));
            routeTimeText.setText(String.format("%s  %d%s",
                    getString(R.string.navigation_estimatetime), Long.valueOf(length / 250),
                    getString(R.string.navigation_minutes)));
        } else {
            routeLengthText.setText(String.format("%d.%d%dkm", Long.valueOf(length / 1000), Long.valueOf(length % 1000
                    / 100), Long.valueOf(length % 1000 % 100 / 10)));
            routeTimeText.setText(String.format("%s  %d%s",
                    getString(R.string.navigation_estimatetime), Long.valueOf(length / 250),
                    getString(R.string.navigation_minutes)));
        }
    }

    /**
     * Called on each text change. Non-empty text starts a search unless it equals the selected
     * place's title, which happens when the code itself writes that title. Empty text returns to
     * DefaultNav and shows the history list.
     */
    private void onQueryChanged(String query) {
        updateCancelVisibility(query);
        if (!TextUtils.isEmpty(query)) {
            if (selectedPlace == null || !TextUtils.equals(query, selectedPlace.title)) {
                searchPoi(query, cityCode);
            }
        } else {
            navType = StartNavType.DefaultNav;
            updateNavButton();
            showSearchPanel();
        }
    }

    private void updateCancelVisibility(String query) {
        if (TextUtils.isEmpty(query)) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    private void initMap(Bundle savedInstanceState) {
        // The navigation callbacks are set before the map exists. They run later, after a route
        // request or during guidance.
        application.getNaviManager().setNavCallback(new NavCallback() {

            @Override
            public void onRouteFailed(int type) {
                ToastUtil.showToast(context, "路径规划出错" + type);
            }

            @Override
            public void onRouteCalculated() {
                // onNavStarted clears the map first, so the planned path is drawn after it.
                onNavStarted();
                drawNaviPath();
            }

            @Override
            public void onArrive() {
                onNavStopped();
            }

            @Override
            public void onReroute() {
                // A recalculated route closes this screen.
                NavigateMapActivity.this.finish();
            }
        });

        mapView = (MapView) findViewById(R.id.nav_map);
        // MapView needs its lifecycle forwarded, starting with onCreate, before getMap is used.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        setupMapListeners();

        // One overlay is reused for every path that drawNaviPath draws.
        routeOverlay = new RouteOverLay(aMap, null);

        // Location starts last, after the map and its location source are set up.
        startLocationUpdates();
    }

    /**
     * Draws the manager's current walking path, if any, using invisible 1x1 start and end icons so
     * only this class's own markers mark the ends. It then fills the route panel and zooms to fit
     * the length.
     */
    private void drawNaviPath() {
        AMapNaviPath path = application.getNaviManager().getNaviPath();
        if (path != null) {
            routeOverlay.setAMapNaviPath(path);
            Bitmap bm = ImageUtils.createColorBitmap(1, 1, getResources().getColor(R.color.transparent));
            routeOverlay.setEndPointBitmap(bm);
            routeOverlay.setStartPointBitmap(bm);
            routeOverlay.addToMap();
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            int length = path.getAllLength();
            updateRouteInfo(length);
            adjustZoomForDistance(path.getStartPoint(), length);
        }
    }

    private void setupMapListeners() {
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                LogUtil.log("maker onMarkerClick");
                // Taps toggle the info window. Returning false leaves the map's default marker
                // handling in place.
                if (!marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                } else {
                    marker.hideInfoWindow();
                }
                return false;
            }

        });

        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                LogUtil.log("maker onInfoWindowClick");
                marker.hideInfoWindow();
            }
        });

        // Custom info window that always shows the title, and shows the snippet line only when the
        // snippet is not made of digits alone.
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {
                LogUtil.log("maker getInfoContents");
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                LogUtil.log("maker getInfoWindow");
                View inflaterView = LayoutInflater.from(context).inflate(R.layout.custom_info_window, null);
                TextView showTitle = (TextView) inflaterView.findViewById(R.id.show_title);
                showTitle.setText(marker.getTitle());

                String snippet = marker.getSnippet();
                TextView showDesc = ((TextView) inflaterView.findViewById(R.id.show_desc));
                if (!TextUtils.isDigitsOnly(snippet)) {
                    showDesc.setVisibility(View.VISIBLE);
                    showDesc.setText(snippet);
                } else {
                    showDesc.setVisibility(View.GONE);
                }
                return inflaterView;
            }
        });

        // The map pulls fixes through this source. Only the listener is kept, and deactivate does
        // nothing.
        aMap.setLocationSource(new LocationSource() {

            @Override
            public void deactivate() {

            }

            @Override
            public void activate(LocationSource.OnLocationChangedListener listener) {
                LogUtil.log("----->get location databaseManager");
                locationSink = listener;
            }
        });

        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        // Turns on the map's location layer, which uses the source set above.
        aMap.setMyLocationEnabled(true);
    }

    /**
     * Forwards the latest fix to the map only in StopNav, and only when both the sink and a fix
     * exist. Failed fixes, with a nonzero error code, are logged instead.
     */
    private void pushLocationToListener() {
        if (locationSink != null && currentLocation != null) {
            if (currentLocation != null && currentLocation.getErrorCode() == 0) {
                if (navType == StartNavType.StopNav) {
                    locationSink.onLocationChanged(currentLocation);
                }
            } else {
                LogUtil.log("AmapErr", "定位失败," + currentLocation.getErrorCode() + ": "
                        + currentLocation.getErrorInfo());
            }
        }
    }

    /**
     * Centres on the last fix. When there is none yet, it restarts location updates and the camera
     * does not move.
     */
    private void moveToMyLocation() {
        if (currentLocation != null) {
            moveCameraTo(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
        } else {
            startLocationUpdates();
        }
    }

    /**
     * Always uses DEFAULT_ZOOM and shows the locate button again.
     */
    private void moveCameraTo(LatLng latLng) {
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * Builds a draggable, flat marker with the given icon, title and snippet. The passed options
     * object is changed in place, and a new one is made when it is null. The option fields in this
     * class are never assigned, so each call builds a new one.
     */
    private Marker addMarker(LatLng point, String title, String snippet, int drawableId, MarkerOptions options) {
        if (options == null) {
            options = new MarkerOptions();
        }
        options.position(point);
        options.title(title).snippet(snippet);
        options.draggable(true);
        options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), drawableId)));
        options.setFlat(true);
        return aMap.addMarker(options);
    }

    /**
     * Asks the manager for a walking route from the current fix to the place, and stores the place
     * and fix there. onCreate reads them back when the screen is reopened during guidance. With no
     * fix, nothing happens. The outcome returns through onRouteCalculated or onRouteFailed.
     */
    private void startNavigationTo(LocationHistory place) {
        if (currentLocation != null) {

            startPoint = new NaviLatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            endPoint = new NaviLatLng(Double.valueOf(place.latitude), Double.valueOf(place.longitude));
            application.getNaviManager().planWalkRoute(startPoint, endPoint);
            application.getNaviManager().setDestination(place);
            application.getNaviManager().setLastLocation(currentLocation);
        }
    }

    private void searchPoi(String query, String cityCode) {
        // Starts an async POI search limited to the listed category types and the city code. It
        // asks for the first page (0) with up to 10 items, and the answer arrives in onPoiSearched
        // on this activity.
        PoiSearch.Query poiQuery = new PoiSearch.Query(query, "汽车服务|汽车销售|汽车维修|摩托车服务|餐饮服务|购物服务|生活服务|体育休闲服务|"
                + "医疗保健服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|" + "科教文化服务|交通设施服务|金融保险服务|公司企业|"
                + "道路附属设施|地名地址信息|公共设施",
                cityCode);
        poiQuery.setPageSize(10);
        poiQuery.setPageNum(0);
        PoiSearch poiSearch = new PoiSearch(context, poiQuery);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    /**
     * Registers the location listener used before guidance starts. Each fix, including error
     * fixes, replaces currentLocation, is forwarded to the map, updates the city code and may add
     * the my-location marker. Errors are logged.
     */
    private void startLocationUpdates() {
        application.getLocationManager().startContinuousLocation(new AMapLocationListener() {

            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                currentLocation = amapLocation;
                pushLocationToListener();
                if (amapLocation != null) {
                    cityCode = amapLocation.getCityCode();
                }
                updateMyLocationMarker();

                if (amapLocation != null) {
                    if (amapLocation.getErrorCode() == 0) {
                        amapLocation.getLocationType();
                        amapLocation.getLatitude();
                        amapLocation.getLongitude();
                        amapLocation.getAccuracy();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date(amapLocation.getTime());
                        df.format(date);
                    } else {
                        LogUtil.log("AmapError", "location Error, ErrCode:" + amapLocation.getErrorCode()
                                + ", errInfo:" + amapLocation.getErrorInfo());
                    }
                }
            }
        });
    }

    /**
     * This starts the location manager's continuous fixes. Its listener passes fixes to the map
     * only in StopNav and when the sink is set.
     */
    private void stopLocationUpdates() {
        application.getLocationManager().startContinuousLocation(new AMapLocationListener() {

            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                if (navType == StartNavType.StopNav && locationSink != null && amapLocation != null) {
                    locationSink.onLocationChanged(amapLocation);
                }
            }
        });
    }

    /**
     * Adds a marker only when there is none yet or myLocationMarker.isVisible() is false. Without a fix
     * nothing is drawn.
     */
    private void updateMyLocationMarker() {
        if (currentLocation != null && (myLocationMarker == null || !myLocationMarker.isVisible())) {
            myLocationMarker = addMarker(
                    new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                    getString(R.string.navigation_initialposition), "", R.drawable.location_me_none,
                    myLocationOptions);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the back, confirm and cancel buttons. The confirm branch follows navType.
        // DefaultNav and SureNav request a route, which needs a place, a fix and a network.
        // StopNav ends guidance. StartNav needs GPS, then starts guidance and closes with
        // RESULT_OK.
        int id = v.getId();
        if (id == R.id.btn_back) {
            ToastUtil.hideKeyboard(context, searchInput, false);
            finish();
        }
        if (id == R.id.btn_ok) {
            if (navType == StartNavType.DefaultNav || navType == StartNavType.SureNav) {
                // Both are needed because the route starts at the current fix.
                if (selectedPlace == null || currentLocation == null) {
                    ToastUtil.showToast(context, R.string.navigation_noplace);
                } else {
                    if (!NetworkUtils.isNetworkConnected(context)) {
                        ToastUtil.showToast(context, R.string.network_connect_fail);
                    } else {

                        startNavigationTo(selectedPlace);
                    }
                }
            } else if (navType == StartNavType.StopNav) {
                // Releases the keep-screen-on set in onResume before ending guidance.
                ScreenUtils.allowScreenOff(this);
                application.getNaviManager().stopNavigation();
                onNavStopped();
            } else if (navType == StartNavType.StartNav) {
                if (LocationUtils.isGpsEnabled(context)) {
                    // Replaces the location listener with the StopNav-only one before guidance
                    // starts.
                    stopLocationUpdates();

                    application.getNaviManager().startNavigation();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showGpsDialog();
                }
            }
        }
        if (id == R.id.btn_cancel) {
            resetSearch();
        }
    }

    /**
     * Called once a route is planned. It clears the map, redraws the target and my-location
     * marker, and switches to StartNav so updateNavButton labels the button start and shows the
     * route panel.
     */
    private void onNavStarted() {
        cancelButton.setVisibility(View.VISIBLE);
        aMap.clear();
        drawSelectedRoute();
        updateMyLocationMarker();
        navType = StartNavType.StartNav;
        searchResultList.setVisibility(View.GONE);
        updateNavButton();
    }

    /**
     * Returns to DefaultNav and clears the search. Used on arrival and when the user ends
     * guidance.
     */
    private void onNavStopped() {
        navType = StartNavType.DefaultNav;
        cancelButton.setVisibility(View.GONE);
        updateNavButton();
        resetSearch();
    }

    /**
     * Emptying the input fires onQueryChanged with empty text, which shows history and the cancel
     * button. The steps after setText hide both again and leave the map with only the my-location
     * marker, centred on the fix.
     */
    private void resetSearch() {
        ToastUtil.hideKeyboard(context, searchInput, false);
        searchInput.setText("");
        searchInput.setCursorVisible(false);
        setInputEnabled(true);
        cancelButton.setVisibility(View.GONE);
        aMap.clear();
        updateMyLocationMarker();
        moveToMyLocation();
        searchResultList.setVisibility(View.GONE);
    }

    @Override
    public void onPoiSearched(PoiResult result, int code) {
        // A failed search (nonzero code) brings a null result, shown as nothing found.
        List<PoiItem> poiItems = result != null ? result.getPois() : null;
        if (poiItems != null && poiItems.size() > 0) {
            for (PoiItem poiItem : poiItems) {
                LogUtil.log("item=" + poiItem.getTitle());
            }
        }
        if (poiItems != null && poiItems.size() > 0 && !TextUtils.isEmpty(searchInput.getText().toString())) {
            // Results are shown with selection disabled, which lets selectFirstResult pick from
            // them.
            showSearchResults(LocationHistory.fromPoiItems(poiItems), false);
            // footer switches to search result mode
            searchFooter.setState(NavigateFooter.STATE_HIDDEN);
        } else if (!TextUtils.isEmpty(searchInput.getText().toString())) {
            // footer shows that nothing was found
            searchFooter.setState(NavigateFooter.STATE_NO_RESULT);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int code) {
    }

    /**
     * Picks a zoom from the route length in metres, centred on the start point. 10000 and up gives
     * 12, 8000 and up 12.5, 5000 and up 13, 2500 and up 14, 1000 and up 15, 100 and up 16, and
     * anything less 17. Example: 3000 m falls in the 2500 band, so zoom 14.
     */
    private void adjustZoomForDistance(NaviLatLng pos, int distance) {
        LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());
        if (distance >= 10000) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
        } else if (distance >= 8000) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.5f));
        } else if (distance >= 5000) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
        } else if (distance >= 2500) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
        } else if (distance >= 1000) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        } else if (distance >= 100) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        } else {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        }
    }

    /**
     * Asks the user to turn on GPS. The positive button opens the location settings.
     */
    private void showGpsDialog() {
        new CustomDialog(context);
        CustomDialog.CustomDialogBuilder cdbuilder = new CustomDialog.CustomDialogBuilder(context);
        cdbuilder.setTitle(R.string.navigation_no_gps_note);
        cdbuilder.setNegativeButton(R.string.etfragment_btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        cdbuilder.setPositiveButton(R.string.etfragment_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 转到手机设置界面，用户设置GPS
                openLocationSettings();
            }
        });
        cdbuilder.create().show();
    }

    /**
     * Opens the location source settings, falling back to the main settings screen when no
     * activity handles that action. If that also fails, only a log line is written.
     */
    private void openLocationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            LogUtil.log("ActivityNotFoundException Error", "ACTION_LOCATION_SOURCE_SETTINGS");
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
                startActivity(intent);
            } catch (Exception e) {
                LogUtil.log("ActivityNotFoundException Error", "ACTION_SETTINGS");
            }
        }
    }

    /**
     * Forwards the lifecycle to MapView and keeps the screen on while this screen is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        ScreenUtils.keepScreenOn(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * The MapView is destroyed together with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

}
