// Stand-in for Google Maps' UiSettings: the my-location button switch (the button shows while it
// and the my-location layer are both on).
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    private boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateMyLocationButton();
    }

    boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
