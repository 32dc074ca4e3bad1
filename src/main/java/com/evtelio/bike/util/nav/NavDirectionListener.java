/*
 * Receives the NavDirection NavController parses from each spoken prompt.
 */
package com.evtelio.bike.util.nav;

public interface NavDirectionListener {
    void onDirection(NavDirection direction);
}
