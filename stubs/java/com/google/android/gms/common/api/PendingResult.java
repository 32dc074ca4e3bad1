// Stand-in for Google Play services' PendingResult: a result worked out when the caller waits for
// it (the caller waits off the main thread).
package com.google.android.gms.common.api;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class PendingResult<R> {
    private final Callable<R> work;
    private R result;

    public PendingResult(Callable<R> work) {
        this.work = work;
    }

    /** Works the result out on the calling thread (the local work ends well within any limit). */
    public synchronized R await(long time, TimeUnit unit) {
        if (result == null) {
            try {
                result = work.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }
}
