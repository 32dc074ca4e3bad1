/*
 * Receives route calculation, failure, arrival and reroute events from NavController.
 */
package com.evtelio.bike.util.nav;

public interface NavCallback {
    void onRouteCalculated();
    void onRouteFailed(int reason);
    void onArrive();
    void onReroute();
}
