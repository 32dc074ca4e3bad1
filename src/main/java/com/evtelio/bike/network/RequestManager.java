package com.evtelio.bike.network;

import android.os.Handler;
import android.os.Looper;

import com.evtelio.bike.pojo_https.ApiResponse;
import com.evtelio.bike.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.sql.Timestamp;

/**
 * Sends CoreNetRequests on the TaskExecutor pool and calls each request's SessionCallback on the
 * UI thread. The reply is read with Gson twice: as ApiResponse for code and msg, and as the type
 * the caller gives, which becomes the response's data (a String type gets the body as it is).
 * The login is a cookie session: a process-wide CookieManager keeps the server's cookie for every
 * HttpURLConnection of the app.
 */
public class RequestManager {

    private static RequestManager instance;

    private final Gson gson = new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampAdapter()).create();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private RequestManager() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    public synchronized static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void execute(final CoreNetRequest request, final Type type) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (request.isCancel()) {
                    return;
                }
                final Session session = new Session(perform(request, type));
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!request.isCancel() && request.getCallback() != null) {
                            request.getCallback().onSession(session);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null on any failure.
     */
    private ApiResponse perform(CoreNetRequest request, Type type) {
        try {
            String body = request.send();
            ApiResponse response;
            if (type == String.class) {
                response = new ApiResponse();
                response.setData(body);
            } else {
                response = gson.fromJson(body, ApiResponse.class);
                if (response == null) {
                    return null;
                }
                response.setData(gson.fromJson(body, type));
            }
            response.setResult(body);
            return response;
        } catch (Exception e) {
            LogUtil.logException(e);
            return null;
        }
    }
}
