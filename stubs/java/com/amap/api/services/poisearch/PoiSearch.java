// Stand-in for AMap's PoiSearch: searches the shipped place list (keyword as a case-insensitive
// part of a name or address; places in the query's city first) and answers the listener
// asynchronously on the main looper with code 0 (success), or, with no network, a null result and
// code 27 (connection failed).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_CONNECTION = 27;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private final String query;
        /**
         * The category is kept but never read, so it filters nothing here. In AMap it limits
         * results to the given POI types.
         */
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Page number, from 0. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private final Context context;
    private final Query query;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context;
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        List<PlaceList.Place> inCity = new ArrayList<>();
        List<PlaceList.Place> elsewhere = new ArrayList<>();
        for (PlaceList.Place place : PlaceList.search(query.query)) {
            if (query.city != null && query.city.equalsIgnoreCase(place.city)) {
                inCity.add(place);
            } else {
                elsewhere.add(place);
            }
        }
        inCity.addAll(elsewhere);
        final ArrayList<PoiItem> page = new ArrayList<>();
        int from = Math.max(0, query.pageNum) * query.pageSize;
        for (int i = from; i < inCity.size() && i < from + query.pageSize; i++) {
            page.add(new PoiItem(inCity.get(i)));
        }
        NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = net != null && net.isConnected();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(online ? new PoiResult(page) : null, online ? CODE_SUCCESS : CODE_CONNECTION);
                }
            }
        });
    }
}
