package com.evtelio.bike.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.evtelio.bike.constants.AppConstants;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.pojo_https.ApiResponse;
import com.evtelio.kupper.R;

/**
 * Debug logging (only while AppConstants.DEBUG_MODE is on), the result of a request's Session and
 * its error toasts, and the app's version.
 */
public class LogUtil {

    private static final String TAG = AppConstants.LOG_TAG;

    /**
     * The code of a reply that reports success.
     */
    private static final int CODE_SUCCESS = 1;

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        if (AppConstants.DEBUG_MODE) {
            Log.d(tag == null ? TAG : tag, String.valueOf(message));
        }
    }

    /**
     * Logs a name and its value as "name value".
     */
    public static void logValue(String name, String value) {
        log(TAG, name + " " + value);
    }

    public static void logException(Throwable throwable) {
        if (AppConstants.DEBUG_MODE && throwable != null) {
            Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
        }
    }

    /**
     * True when the request got a reply and the reply's code reports success; false for a null
     * session too.
     */
    public static boolean isSuccess(Session session) {
        if (session == null) {
            return false;
        }
        ApiResponse response = session.getResponse();
        return response != null && response.getCode() == CODE_SUCCESS;
    }

    /**
     * Toasts why the request failed: the server's message, or the network failure text when there
     * is no reply or no message.
     */
    public static void showError(Context context, Session session) {
        showError(context, session, true);
    }

    /**
     * Like showError(Context, Session); with showServerMessage false the network failure text is
     * shown in any case.
     */
    public static void showError(Context context, Session session, boolean showServerMessage) {
        if (context == null) {
            return;
        }
        String message = showServerMessage ? getMessage(session) : null;
        if (TextUtils.isEmpty(message)) {
            ToastUtil.showToast(context, R.string.network_connect_fail);
        } else {
            ToastUtil.showToast(context, message);
        }
    }

    /**
     * Toasts the server's message, whether the request succeeded or not. A failure without a
     * message shows the network failure text; a success without one shows nothing.
     */
    public static void showSessionResult(Context context, Session session) {
        if (context == null) {
            return;
        }
        String message = getMessage(session);
        if (!TextUtils.isEmpty(message)) {
            ToastUtil.showToast(context, message);
        } else if (!isSuccess(session)) {
            ToastUtil.showToast(context, R.string.network_connect_fail);
        }
    }

    /**
     * Logs a failed request's reply and toasts why it failed.
     */
    public static void handleError(Context context, Session session) {
        ApiResponse response = session == null ? null : session.getResponse();
        log(TAG, "request failed: " + (response == null ? "no reply" : response.getResult()));
        showError(context, session, true);
    }

    private static String getMessage(Session session) {
        if (session == null || session.getResponse() == null) {
            return null;
        }
        return session.getResponse().getMessage();
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logException(e);
            return null;
        }
    }
}
