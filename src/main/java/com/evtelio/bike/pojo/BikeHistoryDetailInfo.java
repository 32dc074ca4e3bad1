/*
 * One ride record from an API response: picture, date, duration in seconds, distance, text and a
 * packed list of GPS points. calculteModel splits the duration into hour, minute and second
 * strings, and getRideTime joins those into a label, so getRideTime gives an empty string until
 * calculteModel has run. getPathArrayFromInfo unpacks the location string into BikePathModel
 * points.
 */
package com.evtelio.bike.pojo;

import android.text.TextUtils;

import com.evtelio.bike.pojo_https.ApiResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BikeHistoryDetailInfo extends ApiResponse implements Serializable{

	private static final long serialVersionUID = -5278872316827266954L;
	private int id;
	private String ride_pic;
	private String ride_date;
	/**
	 * Duration in whole seconds, the only source for the three split time fields.
	 */
	private long ride_time;
	private String ride_distance;
	private String ride_text;
	/**
	 * Points separated by ';', each written as longitude then latitude, separated by ','.
	 */
	private String ride_locations;
	private String rideHourTime;
	private String rideMinuteTime;
	private String rideSecondTime;
	public String getRideHourTime() {
		return rideHourTime;
	}
	public void setRideHourTime(String rideHourTime) {
		this.rideHourTime = rideHourTime;
	}
	public String getRideMinuteTime() {
		return rideMinuteTime;
	}
	public void setRideMinuteTime(String rideMinuteTime) {
		this.rideMinuteTime = rideMinuteTime;
	}
	public String getRideSecondTime() {
		return rideSecondTime;
	}
	public void setRideSecondTime(String rideSecondTime) {
		this.rideSecondTime = rideSecondTime;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getRide_pic() {
		return ride_pic;
	}
	public void setRide_pic(String ride_pic) {
		this.ride_pic = ride_pic;
	}
	public String getRide_date() {
		return ride_date;
	}
	public void setRide_date(String ride_date) {
		this.ride_date = ride_date;
	}
	public long getRide_time() {
		return ride_time;
	}
	public void setRide_time(long ride_time) {
		this.ride_time = ride_time;
	}
	public String getRide_distance() {
		return ride_distance;
	}
	public void setRide_distance(String ride_distance) {
		this.ride_distance = ride_distance;
	}
	
	public String getRide_text() {
		return ride_text;
	}
	public void setRide_text(String ride_text) {
		this.ride_text = ride_text;
	}
	public String getRide_locations() {
		return ride_locations;
	}
	public void setRide_locations(String ride_locations) {
		this.ride_locations = ride_locations;
	}
	
	/**
	 * Example: ride_time 3725 gives hours 1, minutes 2 (3725 % 3600 = 125, and 125 / 60 = 2) and
	 * seconds 5.
	 */
	public void calculteModel(){
		setRideHourTime(String.valueOf(ride_time / 3600));
		setRideMinuteTime(String.valueOf(ride_time%3600/60));
		setRideSecondTime(String.valueOf(ride_time % 60));
		
	}
	
	/**
	 * Hours are shown only when above zero, while minutes and seconds are shown whenever set, even
	 * at zero. Example: 1, 2, 5 gives "1h2m5s" and 0, 0, 5 gives "0m5s". Values produced by
	 * calculteModel are numeric, so Integer.valueOf succeeds on them.
	 */
	public String getRideTime(){
		StringBuilder sb = new StringBuilder();
		if(!TextUtils.isEmpty(this.getRideHourTime())&&Integer.valueOf(this.getRideHourTime()) > 0){
			sb.append(this.getRideHourTime()).append("h");
		}
		if(!TextUtils.isEmpty(this.getRideMinuteTime())&&Integer.valueOf(this.getRideMinuteTime()) >= 0){
			sb.append(this.getRideMinuteTime()).append("m");
		}
		if(!TextUtils.isEmpty(this.getRideSecondTime())&&Integer.valueOf(this.getRideSecondTime()) >= 0){
			sb.append(this.getRideSecondTime()).append("s");
		}
		return sb.toString();
	}
	
	/**
	 * Empty entries between semicolons are skipped, and entries that do not split into exactly two
	 * parts are dropped. Example: "1,2;;x;3,4" gives two points. A null or empty string gives an
	 * empty list, never null.
	 */
	public List<BikePathModel> getPathArrayFromInfo() {
		String locations = this.getRide_locations(); 
		List<BikePathModel> pathModels = new ArrayList<BikePathModel>();
		if (!TextUtils.isEmpty(locations)) {
			String[] pathArray = locations.split(";");
			for (String position : pathArray) {
				if (TextUtils.isEmpty(position)) {
					continue;
				}
				String[] location = position.split(",");

				if (location.length == 2) {
					BikePathModel model = new BikePathModel();
					String longitude = location[0];
					String latitude = location[1];
					model.setLongitude(longitude);
					model.setLatitude(latitude);
					pathModels.add(model);
				}
			}
		}
		return pathModels;
	}

	
}
