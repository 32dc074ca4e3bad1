// Stand-in for AMap's place data (also used by the Google Places stand-in): the small place list
// shipped as /stub_places.txt on the class path, one place a line: name|address|lat|lng.
// The address ends in ", <city>"; the part before is the area.
package com.amap.api.services.core;

import android.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PlaceList {
    private static final String RESOURCE = "/stub_places.txt";
    private static final float CITY_RADIUS_METRES = 50000f;
    private static List<Place> places;

    public static final class Place {
        public final String name;
        public final String address;
        public final String city;
        public final String area;
        public final double latitude;
        public final double longitude;

        Place(String name, String address, double latitude, double longitude) {
            this.name = name;
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
            int comma = address.lastIndexOf(',');
            this.city = comma < 0 ? address : address.substring(comma + 1).trim();
            this.area = comma < 0 ? "" : address.substring(0, comma).trim();
        }
    }

    private PlaceList() {
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> loaded = new ArrayList<>();
            try (InputStream in = PlaceList.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException(RESOURCE + " is not on the class path");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split("\\|");
                    if (parts.length == 4) {
                        loaded.add(new Place(parts[0].trim(), parts[1].trim(),
                                Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim())));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + RESOURCE, e);
            }
            places = Collections.unmodifiableList(loaded);
        }
        return places;
    }

    /** Places whose name or address holds the keyword, ignoring case, in list order. */
    public static List<Place> search(String keyword) {
        List<Place> found = new ArrayList<>();
        if (keyword == null || keyword.trim().isEmpty()) {
            return found;
        }
        String needle = keyword.trim().toLowerCase(Locale.ROOT);
        for (Place place : all()) {
            if (place.name.toLowerCase(Locale.ROOT).contains(needle)
                    || place.address.toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(place);
            }
        }
        return found;
    }

    /** The city of the nearest listed place within 50 km, or "" when there is none. */
    public static String cityNear(double latitude, double longitude) {
        String city = "";
        float best = CITY_RADIUS_METRES;
        float[] result = new float[1];
        for (Place place : all()) {
            Location.distanceBetween(latitude, longitude, place.latitude, place.longitude, result);
            if (result[0] <= best) {
                best = result[0];
                city = place.city;
            }
        }
        return city;
    }
}
