/*
 * One entry in a ride history list, with the duration held as a string of seconds and the date as
 * text. calculteModel derives hour, minute and second strings from the duration, plus a month-day
 * display string from the first ten characters of the date. getRideTime and getShowRideTime return
 * those derived values, so both depend on calculteModel having run first. getPathArrayFromInfo
 * unpacks the packed location string into BikePathModel points.
 */
package com.evtelio.bike.pojo;

import android.text.TextUtils;

import com.evtelio.bike.constants.DateFormats;
import com.evtelio.bike.util.LogUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BikeHistoryInfo implements Serializable {
    private static final String TAG = "BikeHistoryInfo";
    private static final long serialVersionUID = 7542446189747284941L;
    private int id;
    private String ride_pic;
    private String ride_date;
    /**
     * Seconds as decimal text. calculteModel parses it with Long.valueOf, so null or non-numeric
     * text throws NumberFormatException out of that method.
     */
    private String ride_time;
    private String ride_distance;
    private String ride_text;
    private String ride_locations;
    private String rideHourTime;
    private String rideMinuteTime;
    private String rideSecondTime;
    /**
     * Display date, filled by calculteModel or by setRideShowTime.
     */
    private String rideShowTime;

    private String sequence;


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

    public String getRide_time() {
        return ride_time;
    }

    /**
     * Example: ride_time "3725" gives hours "1", minutes "2" and seconds "5". If the text does not
     * parse, the first Long.valueOf throws before any split field is set, and the date step is
     * never reached.
     */
    public void calculteModel() {
        setRideHourTime(String.valueOf(Long.valueOf(ride_time) / 3600));
        setRideMinuteTime(String.valueOf(Long.valueOf(ride_time) % 3600 / 60));
        setRideSecondTime(String.valueOf(Long.valueOf(ride_time) % 60));
        try {
            // Only the first ten characters are parsed, so ride_date must begin with a date in the
            // layout DateFormats.DATE_FORMAT expects. A ParseException is only logged and leaves
            // rideShowTime unchanged, but a null or shorter ride_date throws out of this method.
            Date date = DateFormats.DATE_FORMAT.parse(ride_date.substring(0, 10));
            rideShowTime = DateFormats.CHINESE_MONTH_DAY_FORMAT.format(date);
        } catch (ParseException e) {
            LogUtil.log(TAG, e.getLocalizedMessage());
        }

    }
    
    public void setRideShowTime(String rideShowTime) {
        this.rideShowTime = rideShowTime;
    }

    /**
     * Returns the month-day text from calculteModel, not a duration. getRideTime returns the
     * duration.
     */
    public String getShowRideTime() {
        return rideShowTime;
    }

    /**
     * Hours appear only when above zero, minutes and seconds whenever set. Example: "0", "2", "5"
     * gives "2m5s". Before calculteModel has run, all three are null and the result is empty.
     */
    public String getRideTime() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(this.getRideHourTime()) && Integer.valueOf(this.getRideHourTime()) > 0) {
            sb.append(this.getRideHourTime()).append("h");
        }
        if (!TextUtils.isEmpty(this.getRideMinuteTime()) && Integer.valueOf(this.getRideMinuteTime()) >= 0) {
            sb.append(this.getRideMinuteTime()).append("m");
        }
        if (!TextUtils.isEmpty(this.getRideSecondTime()) && Integer.valueOf(this.getRideSecondTime()) >= 0) {
            sb.append(this.getRideSecondTime()).append("s");
        }
        return sb.toString();
    }


    public void setRide_time(String ride_time) {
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

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    /**
     * ';' separates points, each longitude then latitude split on ','. Blank entries and entries
     * without exactly two parts are skipped, and null or empty input yields an empty list.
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
