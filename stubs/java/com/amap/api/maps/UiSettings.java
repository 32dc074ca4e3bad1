// Stand-in for AMap's UiSettings: the map's control switches (short names as the callers use them:
// d my-location button, b(boolean) zoom controls, b(int) zoom controls position, h rotate gestures,
// g tilt gestures). The stand-in map draws no controls; it only keeps the choices.
package com.amap.api.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled;
    private boolean zoomControlsEnabled = true;
    private int zoomPosition;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;

    UiSettings() {
    }

    public void d(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void b(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void b(int position) {
        zoomPosition = position;
    }

    public void h(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void g(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }
}
