// Stand-in for AMap's RouteOverLay: puts a planned route on an AMap as a line from start to end,
// with start and end markers drawn with the given bitmaps.
package com.amap.api.navi.view;

import android.graphics.Bitmap;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

public class RouteOverLay {
    private static final int ROUTE_COLOR = 0xFF2A7FFF;
    private static final float ROUTE_WIDTH = 12f;

    private final AMap map;
    private AMapNaviPath path;
    private Bitmap startBitmap;
    private Bitmap endBitmap;

    public RouteOverLay(AMap map, AMapNaviPath path) {
        this.map = map;
        this.path = path;
    }

    public void setAMapNaviPath(AMapNaviPath path) {
        this.path = path;
    }

    public void setStartPointBitmap(Bitmap bitmap) {
        startBitmap = bitmap;
    }

    public void setEndPointBitmap(Bitmap bitmap) {
        endBitmap = bitmap;
    }

    public void addToMap() {
        if (path == null) {
            return;
        }
        LatLng start = toLatLng(path.getStartPoint());
        LatLng end = toLatLng(path.getEndPoint());
        map.addPolyline(new PolylineOptions().add(start, end).color(ROUTE_COLOR).width(ROUTE_WIDTH));
        addEndMarker(start, startBitmap);
        addEndMarker(end, endBitmap);
    }

    private void addEndMarker(LatLng position, Bitmap bitmap) {
        MarkerOptions options = new MarkerOptions().position(position);
        if (bitmap != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
        map.addMarker(options);
    }

    private static LatLng toLatLng(NaviLatLng point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
