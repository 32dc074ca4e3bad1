// Stand-in for AMap's map object (com.amap.api.maps.AMap): keeps the markers, lines, camera,
// my-location source and listeners of one MapView. Short names as the callers use them:
// l() UiSettings, f() clear, f(boolean) my-location on/off, b(int) map type, a(...) setters and
// camera moves; b/f/h/l/m are the short-named listener interfaces.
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
        void a();

        /** The camera move was replaced by another one. */
        void b();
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

    /** Info window adapter, short form: a = window, b = contents. */
    public interface b {
        View a(Marker marker);

        View b(Marker marker);
    }

    /** Info window click listener, short form. */
    public interface f {
        void c(Marker marker);
    }

    /** Map loaded listener. */
    public interface h {
        void onMapLoaded();
    }

    /** Marker click listener, short form. */
    public interface l {
        boolean d(Marker marker);
    }

    /** Marker drag listener, short form: e start, f drag, g end. */
    public interface m {
        void e(Marker marker);

        void f(Marker marker);

        void g(Marker marker);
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
    private int mapType = 1;
    private MyLocationStyle myLocationStyle;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean locationActive;
    private Location myLocation;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private h mapLoadedListener;
    private m markerDragListener;
    private boolean loaded;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private final LocationSource.OnLocationChangedListener locationSink = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                myLocation = location;
            }
        }

        @Override
        public void a(Location location) {
            onLocationChanged(location);
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings l() {
        return uiSettings;
    }

    // ---- camera ----

    public void a(CameraUpdate update) {
        if (pendingCameraCallback != null) {
            handler.removeCallbacks(pendingCameraFinish);
            CancelableCallback cancelled = pendingCameraCallback;
            pendingCameraCallback = null;
            cancelled.b();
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
    public void a(CameraUpdate update, long durationMs, final CancelableCallback callback) {
        a(update);
        if (callback != null) {
            pendingCameraCallback = callback;
            pendingCameraFinish = new Runnable() {
                @Override
                public void run() {
                    pendingCameraCallback = null;
                    callback.a();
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

    public Marker a(MarkerOptions options) {
        return addMarker(options);
    }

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

    /** clear(): drops every marker and line. */
    public void f() {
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

    public void a(LocationSource source) {
        setLocationSource(source);
    }

    public void setLocationSource(LocationSource source) {
        deactivateLocation();
        locationSource = source;
        activateLocation();
    }

    /** setMyLocationEnabled. */
    public void f(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            activateLocation();
        } else {
            deactivateLocation();
        }
    }

    public void a(MyLocationStyle style) {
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

    /** setMapType. */
    public void b(int type) {
        mapType = type;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void a(final b adapter) {
        setInfoWindowAdapter(adapter == null ? null : new InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return adapter.a(marker);
            }

            @Override
            public View getInfoContents(Marker marker) {
                return adapter.b(marker);
            }
        });
    }

    public void a(final f listener) {
        setOnInfoWindowClickListener(listener == null ? null : new OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                listener.c(marker);
            }
        });
    }

    public void a(final l listener) {
        setOnMarkerClickListener(listener == null ? null : new OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return listener.d(marker);
            }
        });
    }

    public void a(m listener) {
        markerDragListener = listener;
    }

    /** The listener hears onMapLoaded once the map view has been laid out. */
    public void a(final h listener) {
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
        f();
    }
}
