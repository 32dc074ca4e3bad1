/*
 * Defines a location-history table and a row object for it, and converts map POI items or place
 * autocomplete predictions into that row form. Rows are read and written through the application's
 * DatabaseManager. save keys rows by title: it inserts when findByTitle finds nothing and
 * otherwise updates the matching row, so save never adds a second row for a title it already
 * found. getAllHistory returns every row, ordered on add_time descending.
 */
package com.evtelio.bike.database.contract;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.amap.api.services.core.PoiItem;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.evtelio.bike.constants.DateFormats;
import com.evtelio.bike.base.EvtelioApplication;
import com.evtelio.bike.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationHistory implements BaseColumns {
	public static final String TABLE_NAME = "loacation_history_table";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LEN = "len";
	public static final String COLUMN_SUB_TITLE = "subTitle";
	public static final String COLUMN_ADD_TIME = "add_time";

	/**
	 * The _id column comes from BaseColumns and is read back in fromCursor. Coordinates are stored
	 * as TEXT.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_TITLE + " TEXT," 
			+ COLUMN_LAT + " TEXT," 
			+ COLUMN_LEN + " TEXT," 
			+ COLUMN_SUB_TITLE + " TEXT," 
			+ COLUMN_ADD_TIME + " TEXT)";

	public String title;
	public String latitude;
	public String longitude;
	public String subTitle;
	/**
	 * Holds _id as a string and is set only for objects built from a cursor; save passes it to
	 * pick the row to update.
	 */
	public String rowId;

	public static List<LocationHistory> getAllHistory() {
		EvtelioApplication application = EvtelioApplication.getInstance();
		List<LocationHistory> result = new ArrayList<>();
		Cursor cursor = application.dataManager.querySorted(TABLE_NAME, COLUMN_ADD_TIME, true);
		while (cursor.moveToNext()) {
			result.add(LocationHistory.fromCursor(cursor));
		}
		// The cursor is closed here; fromCursor has already copied each row into a new object.
		cursor.close();
		return result;
	}
	
	public static LocationHistory fromPoiItem(PoiItem item) {
		LocationHistory result = new LocationHistory();
		result.title = item.getTitle();
		// City name and area name are joined with no separator, so "A" and "B" give "AB".
		result.subTitle = item.getCityName() + item.getAdName();
		result.longitude = String.valueOf(item.getLatLonPoint().getLongitude());
		result.latitude = String.valueOf(item.getLatLonPoint().getLatitude());
		return result;
	}

	public static LocationHistory fromPrediction(AutocompletePrediction prediction) {
		LocationHistory result = new LocationHistory();
		// Title and subTitle get the same text: secondary text, a space, then primary text.
		// Formatting with %s keeps only the plain string, so the bold spans are lost. No
		// coordinates are set, so save stores no lat or len.
		result.title = String.format("%s %s", prediction.getSecondaryText(new StyleSpan(Typeface.BOLD)), prediction.getPrimaryText(new StyleSpan(Typeface.BOLD)));
		result.subTitle = String.format("%s %s", prediction.getSecondaryText(new StyleSpan(Typeface.BOLD)), prediction.getPrimaryText(new StyleSpan(Typeface.BOLD)));
		return result;
	}

    
    public static List<LocationHistory> fromPoiItems(List<PoiItem> poiItems) {
		List<LocationHistory> result = new ArrayList<>();
		LocationHistory history = null;
		// A null or empty input gives an empty list, never null.
		if (poiItems != null && poiItems.size() > 0) {
			for (PoiItem item : poiItems) {
				history = fromPoiItem(item);
				result.add(history);
				LogUtil.log("item=" + item.getTitle());
			}
		}
		return result;
	}

	public static List<LocationHistory> fromPredictions(List<AutocompletePrediction> predictions) {
		List<LocationHistory> result = new ArrayList<>();
		LocationHistory history = null;
		if (predictions != null && predictions.size() > 0) {
			for (AutocompletePrediction item : predictions) {
				history = fromPrediction(item);
				result.add(history);
				LogUtil.log("item=" + history.title);
			}
		}
		return result;
	}
	
	public static void clearAll() {
		EvtelioApplication.getInstance().dataManager.clearTable(TABLE_NAME);
	}
	
	public static boolean save(LocationHistory info) {
		EvtelioApplication application = EvtelioApplication.getInstance();
		ContentValues values = new ContentValues();
		// Empty fields are left out of values. On update those columns keep their old contents; on
		// insert they stay null.
		if (!TextUtils.isEmpty(info.title)) {
			values.put(COLUMN_TITLE, info.title);
		}
		if (!TextUtils.isEmpty(info.latitude)) {
			values.put(COLUMN_LAT, info.latitude);
		}
		if (!TextUtils.isEmpty(info.longitude)) {
			values.put(COLUMN_LEN, info.longitude);
		}
		if (!TextUtils.isEmpty(info.subTitle)) {
			values.put(COLUMN_SUB_TITLE, info.subTitle);
		}
		// add_time is refreshed on every save, which moves the entry to the front of
		// getAllHistory.
		values.put(COLUMN_ADD_TIME, DateFormats.COMPACT_DATE_TIME_SECONDS_FORMAT.format(new Date()));
		LocationHistory exist = findByTitle(info.title);
		if (exist == null) {
			application.dataManager.insert(values, TABLE_NAME);
		} else {
			application.dataManager.save(values, TABLE_NAME, exist.rowId);
		}
		return true;
	}

	public static LocationHistory findByTitle(String title) {
		LocationHistory result = null;
		Cursor cursor = EvtelioApplication.getInstance().dataManager.query(TABLE_NAME, null, COLUMN_TITLE + " = ?", new String[] { title }, null, null, null);
		if (cursor != null) {
			// Only the first matching row is used.
			if (cursor.moveToNext()) {
				result = LocationHistory.fromCursor(cursor);
			}
			cursor.close();
		}
		return result;
	}

	private static LocationHistory fromCursor(Cursor cursor) {
		LocationHistory result = new LocationHistory();
		result.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
		result.latitude = cursor.getString(cursor.getColumnIndex(COLUMN_LAT));
		result.longitude = cursor.getString(cursor.getColumnIndex(COLUMN_LEN));
		result.subTitle = cursor.getString(cursor.getColumnIndex(COLUMN_SUB_TITLE));
		// Reads _id as a string so that it can go straight into the update where-arguments.
		result.rowId = cursor.getString(cursor.getColumnIndex(_ID));
		LogUtil.log("historyInfo db", "title=>" + result.title + ", subTitle=>" + result.subTitle + ", lat=>" + result.latitude + ",len=>" + result.longitude);
		return result;
	}
}
