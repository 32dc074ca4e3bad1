package com.evtelio.bike.config;

import com.evtelio.bike.constants.ApiUrls;

/**
 * The server addresses of constants/ApiUrls under the names some callers use.
 */
public class Urls {

    /** No trailing slash. */
    public static final String BASE_URL = ApiUrls.BASE_HOST;
    /** With a trailing slash. */
    public static final String BASE_URL_SLASH = ApiUrls.BASE_URL;

    public static final String USER_INFO_URL = ApiUrls.USER_INFO_URL;
    public static final String RIDE_HISTORY_URL = ApiUrls.RIDE_HISTORIES_URL;
}
