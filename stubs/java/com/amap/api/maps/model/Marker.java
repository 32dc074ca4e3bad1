// Stand-in for AMap's Marker: a copy of the MarkerOptions it was added with, plus its state on the map.
// Short names as the callers use them: c(boolean) setVisible, h() title, i() snippet,
// k() showInfoWindow, l() hideInfoWindow, m() isInfoWindowShown, n() isVisible (false once removed).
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

    public void c(boolean visible) {
        this.visible = visible;
        if (!visible) {
            l();
        }
    }

    public String h() {
        return title;
    }

    public String i() {
        return snippet;
    }

    public void k() {
        if (n()) {
            host.showInfoWindow(this);
        }
    }

    public void l() {
        if (m()) {
            host.hideInfoWindow(this);
        }
    }

    public boolean m() {
        return host.isInfoWindowShown(this);
    }

    public boolean n() {
        return visible && !removed;
    }

    /** Called by the map when it drops this marker. */
    public void markRemoved() {
        l();
        removed = true;
    }
}
