/*
 * Builds the server endpoint URLs from one base host. BASE_HOST comes from the system property
 * evtelio.server when it is set, and otherwise from AppConstants.USE_TEST_SERVER. Every endpoint
 * is BASE_URL plus the app/ prefix plus a path, so bike_models becomes BASE_HOST +
 * "/app/bike_models".
 */
package com.evtelio.bike.constants;

public class ApiUrls {

    public static final int PARAM_TYPE_ONE = 1;
    public static final int PARAM_TYPE_TWO = 2;
    public static final int PARAM_TYPE_THREE = 3;
    public static final String API_PREFIX = "app/";

    /**
     * Evaluated once, when this class is first loaded. Changing USE_TEST_SERVER or the system
     * property afterwards does not change any URL here.
     */
    public static final String BASE_HOST = System.getProperty("evtelio.server", AppConstants.USE_TEST_SERVER ? "http://203.0.113.5" : "https://www.bikeapp.example");
    /**
     * Because of the trailing slash, API_PREFIX and the paths must not start with a slash, or the
     * URLs get a double slash.
     */
    public static final String BASE_URL = BASE_HOST + "/";
    public static final String DEFAULT_BASE_URL =  BASE_URL ;


    public static final String SESSIONS_URL = BASE_URL + API_PREFIX + "sessions";
    public static final String REGISTRATIONS_URL = BASE_URL + API_PREFIX + "registrations";

    public static final String USER_INFO_URL = BASE_URL + API_PREFIX + "users/show";
    public static final String USER_UPDATE_URL = BASE_URL + API_PREFIX + "users/update_info";
    public static final String BIKES_URL = BASE_URL + API_PREFIX + "bikes";
    /**
     * Target of the POST with an email parameter in ForgotPwdActivity.
     */
    public static final String RESET_PASSWORD_URL = BASE_URL + API_PREFIX + "sessions/reset_password";
    public static final String BIKE_LOCATION_URL = BASE_URL + API_PREFIX + "bikes/location";

    public static final String LATEST_FIRMWARE_URL = BASE_URL + API_PREFIX + "bikes/latest_firmware";

    public static final String REGISTRATION_AGREEMENTS_URL = BASE_URL + API_PREFIX + "registration_agreements";
    //software
    public static final String SOFTWARE_UPDATE_URL = BASE_URL + API_PREFIX + "software/update";

    public static final String RIDE_HISTORIES_URL = BASE_URL + API_PREFIX + "rides/histories";
    public static final String SHOW_RIDE_HISTORY_URL = BASE_URL + API_PREFIX + "rides/show_history";
    public static final String UPDATE_RIDE_HISTORY_URL = BASE_URL + API_PREFIX + "rides/update_history";
    /**
     * Each URL is a plain string with no query part; callers add parameters such as bike_id
     * through their request objects.
     */
    public static final String BIKE_SHOW_URL = BASE_URL + API_PREFIX + "bikes/show";

    public static final String DELETE_RIDE_HISTORY_URL = BASE_URL + API_PREFIX + "rides/delete_history";

    public static final String RIDES_URL = BASE_URL + API_PREFIX + "rides";

    //Bike_models
    public static final String BIKE_MODELS_URL = BASE_URL + API_PREFIX + "bike_models";
    /**
     * bike_models is fetched by BikeInfoFirstListActivity with bike_id. bike_models/show is
     * fetched by BikeInfoSecendListActivity with bike_id and model_id. Both use GET.
     */
    public static final String BIKE_MODEL_SHOW_URL = BASE_URL + API_PREFIX + "bike_models/show";

}
