// Stand-in for AMap's PoiItem: one place found by a PoiSearch.
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String cityName;
    private final String adName;
    private final LatLonPoint latLonPoint;

    /**
     * Takes a shipped place instead of AMap's id, point, title and snippet.
     */
    public PoiItem(PlaceList.Place place) {
        this.title = place.name;
        this.cityName = place.city;
        this.adName = place.area;
        this.latLonPoint = new LatLonPoint(place.latitude, place.longitude);
    }

    public String getTitle() {
        return title;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAdName() {
        return adName;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
