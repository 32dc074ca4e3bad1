package com.evtelio.bike.pojo_https;

/**
 * Reply of the login request. It carries only code and msg: the login itself is the session
 * cookie the server sets.
 */
public class LoginResponse extends ApiResponse {

    private static final long serialVersionUID = 1L;
}
