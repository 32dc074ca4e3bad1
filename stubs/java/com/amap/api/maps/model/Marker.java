// Stand-in for AMap's Marker: a copy of the MarkerOptions it was added with, plus its state on the map
// (isVisible is false once removed).
package com.amap.api.maps.model;

public final class Marker {
    /** What the map does for a marker's info window. */
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final InfoWindowHost host;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private final boolean flat;
    private boolean visible = true;
    private boolean removed;

    public Marker(InfoWindowHost host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.draggable = options.draggable;
        this.flat = options.flat;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideInfoWindow();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        if (isVisible()) {
            host.showInfoWindow(this);
        }
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            host.hideInfoWindow(this);
        }
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public boolean isVisible() {
        return visible && !removed;
    }

    /** Called by the map when it drops this marker. */
    public void markRemoved() {
        hideInfoWindow();
        removed = true;
    }
}
