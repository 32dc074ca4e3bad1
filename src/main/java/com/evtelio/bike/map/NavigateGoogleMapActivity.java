/*
 * Lets the user search for a place by text, pick one from the result list or from saved history,
 * and see it marked on a Google map beside their own position. Typing runs a Places autocomplete
 * query on a background task; the predictions fill a ListView whose footer holds the clear-history
 * control. Choosing a result that has no coordinates geocodes its title first, then stores it in
 * history and draws the target and start markers. The map arrives asynchronously in onMapReady,
 * which starts the location-permission check and reads the last known position. selectedPlace and
 * suppressNextSearch are shared between the list, the geocoding tasks, the text watcher and the
 * buttons.
 */
package com.evtelio.bike.map;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evtelio.bike.adapter.NavigateResultAdapter;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.database.contract.LocationHistory;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.util.geocode.GeocodingHelper;
import com.evtelio.bike.util.geocode.PermissionHelper;
import com.evtelio.bike.view.CustomDialog;
import com.evtelio.bike.view.NavigateFooter;
import com.evtelio.kupper.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each interface is wired up inside this class: getMapAsync delivers onMapReady, enableAutoManage
 * routes connection failures to onConnectionFailed, and onMapReady registers the my-location
 * button listener.
 */
public class NavigateGoogleMapActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback {
    private final static String TAG = "NavigateGoogleMapActivity";
    /**
     * Zoom used by moveCameraTo, so every camera move except those made through zoomByDistance
     * lands at this level.
     */
    private static final int DEFAULT_ZOOM = 15;
    /**
     * Request code checked in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 1;
    /**
     * Lower edge, in the same units as routeLength, of the widest band in zoomByDistance.
     */
    private static final int FAR_DISTANCE = 10000;
    /**
     * Passed as the bounds argument to every autocomplete query in queryPlaces.
     */
    private static final LatLngBounds SEARCH_BOUNDS = new LatLngBounds(new LatLng(39.989614, 116.481763), new LatLng(49.983456, 116.315495));

    /**
     * Null until onMapReady runs; moveCameraTo and checkLocationPermission test for null, while
     * the marker and button handlers assume the map already exists.
     */
    private GoogleMap googleMap;
    /**
     * Built in onCreate with enableAutoManage, so its connection follows the activity lifecycle;
     * queryPlaces returns null whenever it is not connected.
     */
    private GoogleApiClient googleApiClient;
    EditText searchEditText;
    Button confirmButton;
    Button cancelButton;
    ListView searchResultList;
    TextView routeLengthText;
    TextView routeTimeText;
    LinearLayout bottomLayout;
    NavigateFooter historyView;

    private NavigateResultAdapter searchAdapter;
    private LocationManager locationManager;
    private LocationSource.OnLocationChangedListener locationListener;
    /**
     * Set only from the last known location in initLocation; while it is null,
     * moveToCurrentLocation and showInitialMarker do nothing.
     */
    private LatLng currentLatLng;
    /**
     * These three option fields are not assigned anywhere in this class, so addMarker receives
     * null for them and builds a new MarkerOptions each time.
     */
    private MarkerOptions initialMarkerOptions;
    private MarkerOptions selectedMarkerOptions;
    private MarkerOptions targetMarkerOptions;

    /**
     * The place the user is acting on: set by a list tap or by the first result in
     * geocodeAllResults, given coordinates by GeocodeTask, and read or cleared by the confirm
     * button.
     */
    private LocationHistory selectedPlace;
    /**
     * When true, the next text change comes from code rather than the user and must not start a
     * new search; onSearchTextChanged resets it to false.
     */
    private boolean suppressNextSearch;
    /**
     * Set when location permission is denied, and consumed in onResumeFragments, which shows the
     * explanation dialog.
     */
    private boolean pendingPermissionDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts false on every creation, so the first real edit to the search box triggers a
        // search.
        suppressNextSearch = false;

        setContentView(R.layout.activity_nav_google);
        // The map fragment is declared in the layout; the cast assumes that id refers to a
        // SupportMapFragment.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_nav_map);
        if (savedInstanceState == null) {
            // Retain is requested only on first creation; after a recreation the retained fragment
            // instance is already in place.
            mapFragment.setRetainInstance(true);
        }

        // The map is delivered to onMapReady later, so code in initViews must not rely on
        // googleMap being set.
        mapFragment.getMapAsync(this);
        // enableAutoManage uses client id 0 and this activity as the failure listener; only the
        // Places geo-data API is added, which is all queryPlaces needs.
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, 0, this).addApi(Places.GEO_DATA_API).build();

        // Views are set up after the map request, but none of their listeners fire until the user
        // interacts, by which point the map is normally ready.
        initViews();
    }

    private void initViews() {
        confirmButton = (Button)findViewById(R.id.btn_ok);
        confirmButton.setVisibility(View.GONE);
        bottomLayout = (LinearLayout)findViewById(R.id.layout_bottom);
        bottomLayout.setVisibility(View.GONE);
        routeTimeText = (TextView)findViewById(R.id.route_time_text);
        routeLengthText = (TextView)findViewById(R.id.route_length_text);
        searchResultList = (ListView)findViewById(R.id.list_search_result);
        // The footer is created in code from the context inherited from BaseActivity and attached
        // to the list below, so it scrolls with the results.
        historyView = new NavigateFooter(context);

        // The clear button does something only while the footer is in its clear-history state,
        // which the search box's touch listener sets.
        historyView.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the footer is in its clear-history state
                if (historyView.state == NavigateFooter.STATE_CLEAR_HISTORY) {
                    new CustomDialog(context);
                    CustomDialog.CustomDialogBuilder customBuilder = new CustomDialog.CustomDialogBuilder(context);
                    customBuilder.setMessage(R.string.navigation_clearhistory);
                    customBuilder.setNegativeButton(R.string.etfragment_btn_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    customBuilder.setPositiveButton(R.string.etfragment_btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Erases every stored history entry, then hides the list and empties
                            // the adapter so no stale entries stay on screen.
                            LocationHistory.clearAll();
                            searchResultList.setVisibility(View.GONE);
                            // Passing null empties the adapter; showSearchResults never hides the
                            // list, which is why it is hidden on the line above.
                            showSearchResults(null);
                        }
                    });
                    customBuilder.create().show();
                }
            }
        });
        // The footer is added before showSearchResults first sets the adapter, which older
        // ListView versions require; false makes the footer row unselectable.
        searchResultList.addFooterView(historyView.view, null, false);
        searchResultList.setVisibility(View.GONE);
        // Creates the adapter on first use and leaves it empty, so the list exists but stays
        // hidden until results arrive.
        showSearchResults(null);

        cancelButton = (Button)findViewById(R.id.btn_cancel);
        View locationmeButton = findViewById(R.id.btn_location_me);
        locationmeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recenters on the stored last known position, not on a fresh fix; nothing happens
                // if no position has been read yet.
                moveToCurrentLocation();
            }
        });

        cancelButton.setVisibility(View.GONE);
        searchEditText = (EditText)findViewById(R.id.edit_search_content);
        // Makes the keyboard show a search action, which the editor-action listener below handles.
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimming means text made only of spaces counts as empty: the cancel and confirm
                // buttons hide and no search starts.
                onSearchTextChanged(editable.toString().trim());
            }
        });
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reacting only to ACTION_DOWN runs this once per tap instead of on every move or
                // lift event.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Switching the footer to clear-history mode before the history is listed lets
                    // its button erase history from here on.
                    historyView.setState(NavigateFooter.STATE_CLEAR_HISTORY);
                    showSearchResults(LocationHistory.getAllHistory());
                    cancelButton.setVisibility(View.VISIBLE);
                }
                // Returning false leaves the touch unconsumed, so the EditText still takes focus
                // and opens the keyboard.
                return false;
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME_ACTION_SEARCH is the value given to setImeOptions above, so pressing the
                // keyboard's action key lands here. Returning true marks the action as handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    //点击软键盘搜索
                    LogUtil.log("点击搜索======");
                    // Only a non-empty box acts; results are then taken from what the adapter
                    // already lists, not looked up again from the text.
                    if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                        searchResultList.setVisibility(View.GONE);
                        ToastUtil.setSoftInputVisible(context, searchEditText, false);

                        // Geocodes every listed result and marks them all on the map; the first
                        // becomes the selected place.
                        geocodeAllResults();
                    } else {
                        ToastUtil.showToast(context, R.string.navigation_noplace);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        TextView headerTitle = (TextView)findViewById(R.id.tv_header_title);
        headerTitle.setText(R.string.navigation_title);
    }

    /**
     * Reads a cached position only; it does not register for updates, so currentLatLng stays fixed
     * after this call.
     */
    private void initLocation() {
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        locationManager.getAllProviders();
        Criteria criteria = new Criteria();
        // An empty Criteria with enabledOnly false accepts any provider, including one that is
        // switched off.
        String provider = locationManager.getBestProvider(criteria, false);

        // Without fine-location permission this returns silently; onRequestPermissionsResult calls
        // initLocation again once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The last known location can be null, for example when the provider has never reported a
        // fix, in which case the camera stays where it is.
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            moveToCurrentLocation();
            System.out.println("当前经度：" + location.getLatitude() + "  纬度：" + location.getLongitude());
        }
    }

    /**
     * Replaces the adapter contents with results, which may be null; the list is made visible for
     * a non-empty list but never hidden here, so callers hide it themselves.
     */
    private void showSearchResults(List<LocationHistory> results) {
        if (searchAdapter == null) {
            searchAdapter = new NavigateResultAdapter(context);
            searchResultList.setAdapter(searchAdapter);
        }
        searchAdapter.setItems(results);
        // Example: a list with three predictions shows the list; null or an empty list leaves its
        // visibility as it was.
        if (results != null && results.size() > 0) {
            searchResultList.setVisibility(View.VISIBLE);
        }
        // The listener is replaced on every call, but each version behaves the same and reads from
        // the same adapter.
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The stored selection is replaced by the tapped item, even if a geocode for an
                // earlier item is still running.
                LocationHistory result = searchAdapter.getResultItem(position);
                selectedPlace = result;
                // History entries already carry coordinates and are shown directly; predictions
                // without a latitude are geocoded by title first, and GeocodeTask then calls
                // showSelectedPlace.
                if (TextUtils.isEmpty(result.latitude))
                    new GeocodeTask(result.title).execute();
                else
                    showSelectedPlace();
            }
        });
    }

    /**
     * Requires selectedPlace to have parseable latitude and longitude strings, because
     * showSelectedPlaceMarker converts them with Double.valueOf.
     */
    private void showSelectedPlace() {
        searchResultList.setVisibility(View.GONE);
        // Set just before setText: the text watcher then calls onSearchTextChanged, which clears
        // the flag instead of searching for the chosen title.
        suppressNextSearch = true;
        searchEditText.setText(selectedPlace.title);
        ToastUtil.setSoftInputVisible(context, searchEditText, false);
        // Saving here means a place enters history only when it is shown, whether it came from a
        // tap or from a finished geocode.
        LocationHistory.save(selectedPlace);
        // The target marker is drawn first because showSelectedPlaceMarker clears the map; the
        // start marker is added afterwards so it survives that clear.
        showSelectedPlaceMarker();
        showInitialMarker();
    }

    /**
     * Starts one background geocode per listed result; each task marks its own position on the map
     * when it finishes.
     */
    private void geocodeAllResults() {
        int count = searchAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            LocationHistory result = searchAdapter.getResultItem(i);
            // Only the first result becomes the selected place; its task (index 0) also moves the
            // camera and opens its info window.
            if (i == 0)
                selectedPlace = result;
            new GeocodeTask(result.title, i).execute();
        }
    }

    private void showSelectedPlaceMarker() {
        // Clearing removes every marker, including earlier search markers and the start marker.
        googleMap.clear();
        // Double.valueOf throws NumberFormatException if the stored coordinate strings cannot be
        // parsed.
        moveCameraTo(new LatLng(Double.valueOf(selectedPlace.latitude), Double.valueOf(selectedPlace.longitude)));
        Marker marker = addMarker(new LatLng(Double.valueOf(selectedPlace.latitude), Double.valueOf(selectedPlace.longitude)),
                selectedPlace.title,
                "",
                R.drawable.location_target,
                targetMarkerOptions);
        // Opening the window right away shows the place title without waiting for a tap.
        marker.showInfoWindow();
    }

    /**
     * Receives the trimmed text from afterTextChanged; one call made after a programmatic setText
     * is skipped and only resets the flag.
     */
    private void onSearchTextChanged(String text) {
        if (suppressNextSearch) {
            suppressNextSearch = false;
        } else {
            // Any real edit hides the route summary panel, since it no longer matches the text.
            bottomLayout.setVisibility(View.GONE);
            updateCancelButton(text);
            // Empty text hides the confirm button and starts no search, so the list keeps whatever
            // it last showed.
            if (!TextUtils.isEmpty(text))
                startPlaceSearch(text);
            else
                confirmButton.setVisibility(View.GONE);
        }
    }

    private void updateCancelButton(String text) {
        if (TextUtils.isEmpty(text))
            cancelButton.setVisibility(View.GONE);
        else
            cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called from onMapReady, so googleMap is set; it installs click handling and a custom
     * info-window view for every marker.
     */
    private void setMapListeners() {
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                LogUtil.log("maker onMarkerClick");
                // Tapping a marker toggles its info window instead of only opening it.
                if (!marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                } else {
                    marker.hideInfoWindow();
                }
                // Returning false lets the map also run its default marker-click handling.
                return false;
            }
        });

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                LogUtil.log("maker onInfoWindowClick");
                // Tapping the window closes it, so windows can be dismissed either from the marker
                // or from the window itself.
                marker.hideInfoWindow();
            }
        });

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(final Marker marker) {
                LogUtil.log("maker getInfoWindow");

                // Inflated anew for each call; the returned view becomes the entire info window,
                // so getInfoContents below is not used for these markers.
                View markerView = LayoutInflater.from(context).inflate(R.layout.custom_info_window, null);
                TextView titleView = (TextView) markerView.findViewById(R.id.show_title);
                titleView.setText(marker.getTitle());

                String snippet = marker.getSnippet();
                TextView descView = (TextView) markerView.findViewById(R.id.show_desc);
                // Snippets made only of digits hide the description row; any other snippet is
                // shown under the title.
                if (!TextUtils.isDigitsOnly(snippet)) {
                    descView.setVisibility(View.VISIBLE);
                    descView.setText(snippet);
                } else {
                    descView.setVisibility(View.GONE);
                }
                return markerView;
            }

            @Override
            public View getInfoContents(Marker marker) {
                LogUtil.log("maker getInfoContents");
                return null;
            }
        });

        // The button is enabled here, but it only appears once the my-location layer is on, which
        // needs the permission checked below.
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Builds a new LatLng from the stored one and moves there at the default zoom, then makes sure
     * the location layer is on or asks for permission.
     */
    private void moveToCurrentLocation() {
        if (currentLatLng != null) {
            LatLng latLng = new LatLng(currentLatLng.latitude, currentLatLng.longitude);
            moveCameraTo(latLng);

            // Show location button
            checkLocationPermission();
        }
    }

    /**
     * Does nothing before onMapReady or for a null position; moveCamera jumps without animation.
     */
    private void moveCameraTo(LatLng latLng) {
        if (latLng != null && googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));

            // Show location button
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
    }

    /**
     * Fills the given options, or a new set when null, with position, title, snippet and icon,
     * then adds the marker; a non-null options object is changed in place.
     */
    private Marker addMarker(LatLng latLng, String title, String desc, int iconResID, MarkerOptions options) {
        if (options == null)
            options = new MarkerOptions();
        options.position(latLng);
        options.title(title).snippet(desc);
        // Markers are draggable, but no drag listener is set here, so a dragged position is not
        // read back anywhere.
        options.draggable(true);
        // The drawable is decoded to a bitmap for the descriptor; the resource id must refer to a
        // bitmap image.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconResID);
        options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        // Flat markers lie on the map surface and turn with it rather than facing the screen.
        options.flat(true);

        return googleMap.addMarker(options);
    }

    /**
     * A new task is started for every text change, so several queries can be running at once and
     * the list shows whichever finishes last.
     */
    private void startPlaceSearch(String query) {
        new PlaceSearchTask(query).execute();
    }

    /**
     * Adds a start marker at the stored position; with no position yet, no marker is drawn.
     */
    private void showInitialMarker() {
        if (currentLatLng != null) {
            addMarker(new LatLng(currentLatLng.latitude, currentLatLng.longitude),
                    this.getString(R.string.navigation_initialposition),
                    "",
                    R.drawable.location_me_none,
                    initialMarkerOptions);
        }
    }

    /**
     * Each id is checked separately rather than with else-if, so a view matches at most one branch
     * only because ids differ.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_back)
            finish();

        // With a place selected, the first press relabels the button and clears the selection; the
        // next press returns RESULT_OK and closes the screen.
        if (id == R.id.btn_ok) {
            if (selectedPlace != null) {
                confirmButton.setText(R.string.control_start);
                selectedPlace = null;
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }

        // Resets the search screen: hides the list and keyboard, empties the box, clears all
        // markers, then restores the start marker and the camera position.
        if (id == R.id.btn_cancel) {
            searchResultList.setVisibility(View.GONE);
            ToastUtil.setSoftInputVisible(context, searchEditText, false);
            // Setting empty text fires the text watcher, which hides the cancel and confirm
            // buttons and starts no search.
            searchEditText.setText("");
            googleMap.clear();
            showInitialMarker();
            moveToCurrentLocation();
        }
    }

    /**
     * Picks a zoom from a route length in steps: for example 6000 falls in the band at or above
     * 5000 and gives zoom 13, and 50 gives 17.
     */
    private void zoomByDistance(LatLng nearLatLng, int routeLength) {
        LatLng latLng = new LatLng(nearLatLng.latitude, nearLatLng.longitude);
        // Bands are checked from the widest down, so each length matches only the first threshold
        // it reaches.
        if (routeLength >= FAR_DISTANCE) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
        } else if (routeLength >= 8000) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.5f));
        } else if (routeLength >= 5000) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
        } else if (routeLength >= 2500) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
        } else if (routeLength >= 1000) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        } else if (routeLength >= 100) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The map must be stored first, because checkLocationPermission and initLocation both use it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        this.googleMap.setOnMyLocationButtonClickListener(this);
        // Either turns on the my-location layer at once or starts the permission request whose
        // result arrives in onRequestPermissionsResult.
        checkLocationPermission();

        setMapListeners();
        // Runs after the listeners are set, so the camera move it may make happens on a fully
        // configured map.
        initLocation();
    }

    /**
     * Shared by onMapReady, moveToCurrentLocation and the permission result; when permission is
     * granted it only turns on the location layer, and only if the map exists.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is delegated to PermissionHelper; its result returns to
            // onRequestPermissionsResult under PERMISSION_REQUEST_LOCATION.
            PermissionHelper.requestPermission(this, PERMISSION_REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        Toast.makeText(this, "MyLocation button clicked", Toast.LENGTH_SHORT).show();
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the location request code is handled; results for other codes leave all state
        // unchanged.
        if (requestCode != PERMISSION_REQUEST_LOCATION)
            return;

        // On a grant this turns on the location layer and reads the position that was skipped
        // before.
        if (PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted, and read the
            // position that onMapReady could not read without it.
            checkLocationPermission();
            initLocation();
        } else {
            // Permission was denied.
            // Display the missing permission error dialog when the fragments resume.
            pendingPermissionDialog = true;
        }
    }

    /**
     * The denied-permission dialog is a DialogFragment, so it waits until the fragments have
     * resumed and can safely be shown.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The flag is cleared after showing so the dialog appears once per denial, not on every
        // resume.
        if (pendingPermissionDialog) {
            showPermissionDialog();
            pendingPermissionDialog = false;
        }
    }

    private void showPermissionDialog() {
        PermissionHelper.PermissionDialogFragment.newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Blocks while waiting, so it must run off the main thread; PlaceSearchTask calls it from
     * doInBackground. Returns a copied list of predictions, or null on an error or when the client
     * is not connected.
     */
    private ArrayList<AutocompletePrediction> queryPlaces(CharSequence constraint) {
        // No query is sent while the client is disconnected; callers then receive null and leave
        // the list as it was.
        if (googleApiClient.isConnected()) {
            LogUtil.log(TAG, "Starting autocomplete query for: " + constraint);

            // Submit the query to the autocomplete API and retrieve a PendingResult that will
            // contain the results when the query completes.
            PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi.getAutocompletePredictions(googleApiClient,
                    constraint.toString(),
                    SEARCH_BOUNDS,
                    null);

            // This method should have been called off the main UI thread. Block and wait for at most 60s for a result from the API.
            AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);

            // Confirm that the query completed successfully, otherwise return null
            final Status status = autocompletePredictions.getStatus();
            // On a failed status the buffer is released before returning null, and the error toast
            // is posted to the UI thread because this code runs in the background.
            if (!status.isSuccess()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Error contacting API: " + status.toString(),
                                Toast.LENGTH_SHORT).show();
                        LogUtil.log(TAG, "Error getting autocomplete prediction API call: " + status.toString());
                    }
                });
                // Releasing here keeps the buffer's data from being held after the error return.
                autocompletePredictions.release();
                return null;
            }

            // Copy the results into our own data structure, because we can't hold onto the buffer.
            // AutocompletePrediction objects encapsulate the API response (place ID and description).
            final int count = autocompletePredictions.getCount();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.log(TAG, "Query completed. Received " + count + " predictions.");
                }
            });

            // Copies the predictions into a plain list and closes the buffer, so the returned list
            // stays usable after the buffer is gone.
            return DataBufferUtils.freezeAndClose(autocompletePredictions);
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.log(TAG, "Google API client is not connected for autocomplete query.");
                }
            });
            return null;
        }
    }

    /**
     * Called by the auto-managed client when it cannot connect; only a toast is shown, and later
     * searches keep returning null while the client stays disconnected.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        ToastUtil.showToast(context, R.string.network_connect_fail);
    }

    /**
     * Geocoding Task
     */
    class GeocodeTask extends AsyncTask<Void, Integer, LatLng> {

        /**
         * Index given to tasks built without one; showGeocodeResult treats it as a single list
         * tap, while real indexes come from geocodeAllResults.
         */
        private final int noIndex = 100001;
        private String address;
        private int index;

        /**
         * For a single tapped result: on success it fills in selectedPlace and shows it.
         */
        GeocodeTask(String address) {
            this.address = address;
            index = noIndex;
        }

        /**
         * For one entry of geocodeAllResults: index 0 also becomes the selected place, and any
         * other index only adds a marker.
         */
        GeocodeTask(String address, int index) {
            this.address = address;
            this.index = index;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected LatLng doInBackground(Void... param) {
            // Runs on a background thread, so the geocoder lookup does not block the UI.
            return geocodeInBackground(param);
        }

        protected LatLng geocodeInBackground(Void... param) {
            return GeocodingHelper.geocodeAddress(address);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }

        protected void onProgress(Integer... values) {
        }

        @Override
        protected void onPostExecute(LatLng result) {
            // Runs on the UI thread, where it is safe to change markers, the camera and the
            // selected place.
            showGeocodeResult(result);
        }

        protected void showGeocodeResult(LatLng result) {
            // A null result, such as an address that could not be geocoded, changes nothing and
            // shows no message.
            if (result != null) {
                // The single-tap path writes coordinates into selectedPlace, which must still be
                // the tapped item; a later tap may have replaced it.
                if (index == noIndex) {
                    selectedPlace.longitude = String.valueOf(result.longitude);
                    selectedPlace.latitude = String.valueOf(result.latitude);
                    showSelectedPlace();
                } else {
                    Marker marker = addMarker(new LatLng(result.latitude, result.longitude),
                            address,
                            "",
                            R.drawable.location_target,
                            (index == 0) ? targetMarkerOptions : null);
                    // Only the first result fills in selectedPlace and moves the camera, so the
                    // view centres on it while the others keep only their markers.
                    if (index == 0) {
                        selectedPlace.longitude = String.valueOf(result.longitude);
                        selectedPlace.latitude = String.valueOf(result.latitude);
                        moveCameraTo(new LatLng(result.latitude, result.longitude));
                        marker.showInfoWindow();
                    }
                }
            }
        }
    }

    /**
     * Place Search Task
     */
    class PlaceSearchTask extends AsyncTask<Void, Integer, List<LocationHistory>> {
        private String query;

        PlaceSearchTask(String query) {
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<LocationHistory> doInBackground(Void... param) {
            return searchInBackground(param);
        }

        /**
         * Turns predictions into history-entry objects; null or an empty prediction list yields
         * null.
         */
        protected List<LocationHistory> searchInBackground(Void... param) {
            List<LocationHistory> results = null;
            ArrayList<AutocompletePrediction> predictions = queryPlaces(query);
            if (predictions != null && predictions.size() > 0) {
                results = LocationHistory.fromPredictions(predictions);
            }
            return results;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }

        protected void onProgress(Integer... values) {
        }

        @Override
        protected void onPostExecute(List<LocationHistory> result) {
            handleSearchResults(result);
        }

        protected void handleSearchResults(List<LocationHistory> result) {
            // Null or empty results are ignored, so the list keeps its previous contents instead
            // of being emptied.
            if (result != null && result.size() > 0) {
                showSearchResults(result);
            }
        }
    }

}
