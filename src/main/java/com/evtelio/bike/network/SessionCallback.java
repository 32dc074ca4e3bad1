/*
 * Single-method callback through which a Session is handed to whoever registered it.
 */
package com.evtelio.bike.network;

public interface SessionCallback {
    public void onSession(Session session);
}
