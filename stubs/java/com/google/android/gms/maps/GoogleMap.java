// Stand-in for Google Maps' GoogleMap: keeps the markers, camera, listeners and my-location switch
// of one SupportMapFragment. Draws no tiles; an info window and the my-location button are real
// child views of the fragment's plain view.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.InfoWindowHost {
    private static final int MY_LOCATION_BUTTON_COLOR = 0xFF4285F4;
    private static final int MY_LOCATION_BUTTON_DP = 40;

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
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

    private FrameLayout container;
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2f;
    private boolean myLocationEnabled;
    private View myLocationButton;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap(FrameLayout container) {
        this.container = container;
    }

    /** A retained fragment hands its map to its new view. */
    void setContainer(FrameLayout container) {
        hideInfoWindow(infoWindowMarker);
        myLocationButton = null;
        this.container = container;
        updateMyLocationButton();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        // Zoom is kept exactly as given here, unlike Google Maps, which clamps it to the map's
        // zoom range.
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        container.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        container.invalidate();
        return marker;
    }

    public void clear() {
        hideInfoWindow(infoWindowMarker);
        markers.clear();
        container.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked in this stub, unlike Google Maps, which throws
        // SecurityException when enabling the layer without it.
        myLocationEnabled = enabled;
        updateMyLocationButton();
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /**
     * Only stored: this stub draws no markers, so the listener is never called, unlike Google
     * Maps, which calls it when a marker is tapped.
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

    @Override
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow(infoWindowMarker);
        // With no adapter this stub shows no window, unlike Google Maps, which then draws its
        // default window with the marker's title and snippet.
        if (!markers.contains(marker) || infoWindowAdapter == null) {
            return;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            window = infoWindowAdapter.getInfoContents(marker);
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
        // The window is centred in the view, unlike Google Maps, which anchors it above its
        // marker.
        container.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            container.removeView(infoWindowView);
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker == infoWindowMarker;
    }

    /** Shows the button while the layer and the button setting are both on. */
    void updateMyLocationButton() {
        boolean show = myLocationEnabled && uiSettings.isMyLocationButtonEnabled();
        if (show && myLocationButton == null) {
            myLocationButton = new View(container.getContext());
            myLocationButton.setBackgroundColor(MY_LOCATION_BUTTON_COLOR);
            myLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myLocationButtonClickListener == null || !myLocationButtonClickListener.onMyLocationButtonClick()) {
                        moveToMyLocation();
                    }
                }
            });
            int size = (int) (MY_LOCATION_BUTTON_DP * container.getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
            params.setMargins(size / 4, size / 4, size / 4, size / 4);
            container.addView(myLocationButton, params);
        } else if (!show && myLocationButton != null) {
            container.removeView(myLocationButton);
            myLocationButton = null;
        }
    }

    /** The default action of the button: centre on the newest position the phone knows. */
    private void moveToMyLocation() {
        LocationManager manager = (LocationManager) container.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
        } catch (SecurityException e) {
            return;
        }
        if (newest != null) {
            // The camera jumps here, unlike Google Maps, which animates to the user's location.
            moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newest.getLatitude(), newest.getLongitude()),
                    cameraZoom));
        }
    }
}
