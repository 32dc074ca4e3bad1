// Stand-in for AMap's LocationSource: the app's position provider for the map's my-location layer.
// The map calls activate when its my-location layer starts and deactivate when it stops.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    /** Given by the map; the source passes each fix to it. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
