// Stand-in for AMap's map object (com.amap.api.maps.AMap): keeps the markers, lines, camera,
// my-location source and listeners of one MapView.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap implements Marker.InfoWindowHost {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 19f;

    public interface CancelableCallback {
        /** The camera move finished. */
        void onFinish();

        /** The camera move was replaced by another one. */
        void onCancel();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(39.9087, 116.3975);
    private float cameraZoom = 10f;
    private CancelableCallback pendingCameraCallback;
    private Runnable pendingCameraFinish;
    /**
     * Stored only; this stub draws no tiles, so the type changes nothing, unlike AMap, where it
     * switches the shown map.
     */
    private int mapType = 1;
    private MyLocationStyle myLocationStyle;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean locationActive;
    private Location myLocation;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapLoadedListener mapLoadedListener;
    private OnMarkerDragListener markerDragListener;
    private boolean loaded;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private final LocationSource.OnLocationChangedListener locationSink = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // The fix is only kept; this stub draws no my-location marker, unlike AMap, which
                // shows it in the style that was set.
                myLocation = location;
            }
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- camera ----

    public void moveCamera(CameraUpdate update) {
        if (pendingCameraCallback != null) {
            handler.removeCallbacks(pendingCameraFinish);
            CancelableCallback cancelled = pendingCameraCallback;
            pendingCameraCallback = null;
            cancelled.onCancel();
        }
        if (update.bounds != null) {
            fitBounds(update.bounds, update.padding);
        } else {
            cameraTarget = update.target;
            cameraZoom = clampZoom(update.zoom);
        }
        view.invalidate();
    }

    /** Moves the camera and reports the end of the move after durationMs. */
    public void animateCamera(CameraUpdate update, long durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            pendingCameraCallback = callback;
            pendingCameraFinish = new Runnable() {
                @Override
                public void run() {
                    pendingCameraCallback = null;
                    callback.onFinish();
                }
            };
            handler.postDelayed(pendingCameraFinish, durationMs);
        }
    }

    private void fitBounds(LatLngBounds bounds, int padding) {
        cameraTarget = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        int width = view.getWidth() - 2 * padding;
        int height = view.getHeight() - 2 * padding;
        if (width <= 0 || height <= 0) {
            return;
        }
        // Web Mercator: the world is 256 * 2^zoom pixels wide.
        double spanX = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double spanY = Math.abs(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude));
        double zoomX = spanX > 0 ? log2(width / (256.0 * spanX)) : MAX_ZOOM;
        double zoomY = spanY > 0 ? log2(height / (256.0 * spanY)) : MAX_ZOOM;
        cameraZoom = clampZoom((float) Math.min(zoomX, zoomY));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // ---- markers and lines ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /** Drops every marker and line. */
    public void clear() {
        for (Marker marker : markers) {
            marker.markRemoved();
        }
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    @Override
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow(infoWindowMarker);
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // Without an adapter view nothing is shown, unlike AMap, which then shows a default window
        // with the marker's title and snippet.
        if (window == null) {
            return;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindowMarker = marker;
        infoWindowView = window;
        // The window is centred in the view rather than placed above the marker as in AMap.
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            view.removeView(infoWindowView);
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker == infoWindowMarker;
    }

    // ---- my location ----

    public void setLocationSource(LocationSource source) {
        deactivateLocation();
        locationSource = source;
        activateLocation();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            activateLocation();
        } else {
            deactivateLocation();
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    void activateLocation() {
        if (myLocationEnabled && locationSource != null && !locationActive) {
            locationActive = true;
            locationSource.activate(locationSink);
        }
    }

    void deactivateLocation() {
        if (locationActive) {
            locationActive = false;
            locationSource.deactivate();
        }
    }

    // ---- map type and listeners ----

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Kept but never called: this stub draws no markers and handles no touches, so clicks and
     * drags never reach these listeners, unlike AMap.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** The listener hears onMapLoaded once the map view has been laid out. */
    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        mapLoadedListener = listener;
        if (loaded && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMapLoaded();
                }
            });
        }
    }

    void onLaidOut() {
        if (!loaded) {
            loaded = true;
            if (mapLoadedListener != null) {
                mapLoadedListener.onMapLoaded();
            }
        }
    }

    // ---- state kept across a recreated screen ----

    void restoreCamera(double latitude, double longitude, float zoom) {
        cameraTarget = new LatLng(latitude, longitude);
        cameraZoom = zoom;
    }

    LatLng cameraTarget() {
        return cameraTarget;
    }

    float cameraZoom() {
        return cameraZoom;
    }

    void destroy() {
        deactivateLocation();
        handler.removeCallbacksAndMessages(null);
        clear();
    }
}
