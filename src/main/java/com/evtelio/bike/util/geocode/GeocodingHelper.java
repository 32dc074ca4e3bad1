/*
 * Turns an address into coordinates, and coordinates into a formatted address, by sending an HTTP
 * GET to a geocode JSON endpoint. Each call reads the whole UTF-8 body and takes the first entry
 * of its results array. Each call creates its own client and shuts its connection manager down in
 * finally, so the calls share no state. Any failure, including a network error or an empty results
 * array, is caught and turns into a null return.
 */
package com.evtelio.bike.util.geocode;

import com.google.android.gms.maps.model.LatLng;
import com.evtelio.bike.util.LogUtil;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class GeocodingHelper {

    /**
     * 地理编码
     * 根据地址获取经纬度
     * @param address 地址
     */
    public static LatLng geocodeAddress(String address){
        LatLng latLng = null;
        String encodedAddress = null;
        try {
            // The address is percent-encoded so that spaces and non-ASCII text survive in the
            // query string; for example, a space becomes +.
            encodedAddress = URLEncoder.encode(address, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.log("getLocationInfo Error", e.getLocalizedMessage());
        }
        HttpClient httpClient = new DefaultHttpClient();
        // The host comes from the evtelio.geocode system property and falls back to the default
        // host when the property is unset.
        HttpGet get = new HttpGet(
                System.getProperty("evtelio.geocode", "http://maps.google.com") + "/maps/api/geocode/json?address=" +encodedAddress +"&sensor=false");
        StringBuilder builder = new StringBuilder();
        try {
            HttpResponse response = httpClient.execute(get);
            InputStreamReader is = new InputStreamReader(response.getEntity().getContent(), "utf-8");
            int r = -1;
            // Reads the whole UTF-8 body until end of stream before any parsing starts.
            while ((r = is.read()) != -1) {
                builder.append((char) r);
            }
            LogUtil.log("获取的地理结果：" +builder.toString());
            JSONObject jsonObject = new JSONObject(builder.toString());
            // Both coordinates come from results[0].geometry.location. An empty results array
            // makes getJSONObject(0) throw, and the catch below turns that into a null return.
            double lng = jsonObject.getJSONArray("results").getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location").getDouble("lng");
            double lat = jsonObject.getJSONArray("results").getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location").getDouble("lat");
            latLng = new LatLng(lat,lng);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return latLng;
    }


    /**
     * 逆地理编码
     * 经纬度反算地址
     * @param lng 经度
     * @param lat 纬度
     * @return 反算得到的地址描述
     */
    public static String reverseGeocode(double lng,double lat){
        HttpClient httpClient = new DefaultHttpClient();
        // The host here is fixed and does not read evtelio.geocode. The query puts latitude first
        // although the method takes longitude first: reverseGeocode(116.4, 39.9) requests
        // latlng=39.9,116.4.
        HttpGet get = new HttpGet(
                "http://maps.google.com/maps/api/geocode/json?latlng=" +lat +"," +lng+ "&sensor=false&region=cn");
        StringBuilder builder = new StringBuilder();
        String formattedAddress = null;
        try {
            HttpResponse response = httpClient.execute(get);
            InputStreamReader is = new InputStreamReader(response.getEntity().getContent(), "utf-8");
            int r = -1;
            while ((r = is.read()) != -1) {
                builder.append((char) r);
            }
            JSONObject jsonObject = new JSONObject(builder.toString());
            // Only the first result's formatted_address is returned; any other results are
            // ignored.
            formattedAddress = jsonObject.getJSONArray("results").getJSONObject(0).getString("formatted_address");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return formattedAddress;
    }
}
