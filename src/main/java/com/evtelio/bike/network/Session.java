package com.evtelio.bike.network;

import com.evtelio.bike.pojo_https.ApiResponse;

/**
 * Outcome of one request, handed to its SessionCallback. The response is null when the request
 * failed: no connection, an HTTP status other than 2xx, or a reply that could not be read.
 */
public class Session {

    private final ApiResponse response;

    public Session(ApiResponse response) {
        this.response = response;
    }

    public ApiResponse getResponse() {
        return response;
    }
}
