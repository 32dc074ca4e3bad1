/*
 * Two-call contract for objects whose state is set up by init and torn down by release.
 */
package com.evtelio.bike.network;

public interface Lifecycle {
    public void init();

    public void release();
}
