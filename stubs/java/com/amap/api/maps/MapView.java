// Stand-in for AMap's MapView: a plain FrameLayout (one background colour, no tiles) that holds
// one AMap.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private static final int BACKGROUND = 0xFFE9E5DC;
    private static final String KEY_LAT = "amap.camera.lat";
    private static final String KEY_LNG = "amap.camera.lng";
    private static final String KEY_ZOOM = "amap.camera.zoom";

    private AMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND);
    }

    public void onCreate(Bundle savedInstanceState) {
        AMap map = getMap();
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LAT)) {
            map.restoreCamera(savedInstanceState.getDouble(KEY_LAT), savedInstanceState.getDouble(KEY_LNG),
                    savedInstanceState.getFloat(KEY_ZOOM));
        }
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    /** The my-location layer starts again. */
    public void onResume() {
        // There is no map drawing to restart here, only the my-location layer, unlike AMap's
        // MapView, whose onResume also resumes rendering.
        getMap().activateLocation();
    }

    /** The my-location layer stops. */
    public void onPause() {
        getMap().deactivateLocation();
    }

    public void onDestroy() {
        getMap().destroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        AMap map = getMap();
        outState.putDouble(KEY_LAT, map.cameraTarget().latitude);
        outState.putDouble(KEY_LNG, map.cameraTarget().longitude);
        outState.putFloat(KEY_ZOOM, map.cameraZoom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getMap().onLaidOut();
    }
}
