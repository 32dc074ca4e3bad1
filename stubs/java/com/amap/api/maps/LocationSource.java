// Stand-in for AMap's LocationSource: the app's position provider for the map's my-location layer.
// Callers write it both ways: a(listener)/a() (short names) and activate/deactivate; the map calls
// activate/deactivate, which by default hand over to the short forms.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    default void activate(OnLocationChangedListener listener) {
        a(listener);
    }

    default void deactivate() {
        a();
    }

    default void a(OnLocationChangedListener listener) {
    }

    default void a() {
    }

    /** Given by the map; the source passes each fix to it (a(Location) is the short name). */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);

        void a(Location location);
    }
}
