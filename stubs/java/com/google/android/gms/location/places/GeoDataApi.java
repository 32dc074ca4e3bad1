// Stand-in for Google Places' GeoDataApi: autocomplete over the shipped place list (name or
// address holding the typed text, ignoring case), places inside the given bounds first.
package com.google.android.gms.location.places;

import com.amap.api.services.core.PlaceList;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class GeoDataApi {
    private static final int API_NOT_CONNECTED = 17;

    GeoDataApi() {
    }

    /** filter: the stand-in knows no place types, so any filter lets every place through. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client,
            final String query, final LatLngBounds bounds, Object filter) {
        return new PendingResult<>(new Callable<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer call() {
                if (!client.isConnected() || !client.hasApi(Places.GEO_DATA_API)) {
                    return new AutocompletePredictionBuffer(new Status(API_NOT_CONNECTED, "API_NOT_CONNECTED"),
                            Collections.<AutocompletePrediction>emptyList());
                }
                List<AutocompletePrediction> inside = new ArrayList<>();
                List<AutocompletePrediction> outside = new ArrayList<>();
                for (PlaceList.Place place : PlaceList.search(query)) {
                    AutocompletePrediction prediction = new AutocompletePrediction(place.name, place.address, query.trim());
                    if (bounds != null && bounds.contains(place.latitude, place.longitude)) {
                        inside.add(prediction);
                    } else {
                        outside.add(prediction);
                    }
                }
                inside.addAll(outside);
                return new AutocompletePredictionBuffer(new Status(Status.SUCCESS, "SUCCESS"), inside);
            }
        });
    }
}
