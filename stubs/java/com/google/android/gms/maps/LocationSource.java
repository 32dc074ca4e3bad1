// Stand-in for Google Maps' LocationSource: only the nested listener type is used by the app.
package com.google.android.gms.maps;

public interface LocationSource {
    interface OnLocationChangedListener {
    }
}
