package com.evtelio.bike.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One HTTP request: url, method ("get", "post" or "delete"), parameters and the callback that gets
 * the outcome. GET and DELETE send the parameters in the query string, POST as a form body. Unless
 * turned off, the phone's language goes along as the parameter "locale". Hand it to RequestManager
 * to send it.
 */
public class CoreNetRequest {

    private static final int DEFAULT_TIMEOUT_SECONDS = 20;

    private final String url;
    private final SessionCallback callback;
    private String method = "get";
    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private int timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
    private volatile boolean cancel;
    private boolean localeParame = true;

    public CoreNetRequest(String url, SessionCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void setMothed(String method) {
        this.method = method;
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public void setParams(HashMap<String, Object> params) {
        this.params.clear();
        this.params.putAll(params);
    }

    public void setTimeout(int seconds) {
        this.timeoutSeconds = seconds;
    }

    /**
     * A cancelled request is not sent if it has not started, and its callback is never called.
     */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setLocaleParame(boolean localeParame) {
        this.localeParame = localeParame;
    }

    boolean isCancel() {
        return cancel;
    }

    SessionCallback getCallback() {
        return callback;
    }

    /**
     * Sends the request and returns the reply body. Throws IOException on a connection failure or
     * an HTTP status other than 2xx.
     */
    String send() throws IOException {
        String query = buildQuery();
        boolean post = "post".equalsIgnoreCase(method);
        String target = url;
        if (!post && query.length() > 0) {
            target += (url.contains("?") ? "&" : "?") + query;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setRequestMethod(method.toUpperCase(Locale.US));
            if (post) {
                byte[] body = query.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + target);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The parameters as key=value pairs joined by "&", URL-encoded. Null values are left out.
     */
    private String buildQuery() throws IOException {
        Map<String, Object> all = new HashMap<String, Object>(params);
        if (localeParame) {
            all.put("locale", Locale.getDefault().getLanguage());
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return sb.toString();
    }
}
