// Stand-in for Google Play services' GoogleApiClient. With enableAutoManage the client connects
// when the activity starts and disconnects when it stops; the stand-in services never refuse a
// connection, so the failure listener is kept but not called.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<Api> apis;
    private volatile boolean connected;

    private GoogleApiClient(List<Api> apis) {
        this.apis = apis;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The client counts as connected at once and no connection callback runs. Play services
     * connects asynchronously, and isConnected stays false until the connection completes.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    /** Whether the client was built with the given service. */
    public boolean hasApi(Api api) {
        return apis.contains(api);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private FragmentActivity managingActivity;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * clientId is ignored in this stub. Play services allows one auto-managed client per id
         * and throws IllegalStateException for a second.
         */
        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener listener) {
            managingActivity = activity;
            failedListener = listener;
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient(new ArrayList<>(apis));
            if (managingActivity != null) {
                final Activity activity = managingActivity;
                final Application application = activity.getApplication();
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStarted(Activity started) {
                        if (started == activity) {
                            client.connect();
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity stopped) {
                        if (stopped == activity) {
                            client.disconnect();
                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity destroyed) {
                        if (destroyed == activity) {
                            application.unregisterActivityLifecycleCallbacks(this);
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityResumed(Activity a) {
                    }

                    @Override
                    public void onActivityPaused(Activity a) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                    }
                });
            }
            return client;
        }
    }
}
