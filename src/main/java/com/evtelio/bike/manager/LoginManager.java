/*
 * Logs a user in against the sessions endpoint and reports the outcome through a Handler. It also
 * logs the user out by clearing stored data and restarting at HomeActivity. login keeps the email
 * and password in fields so that loginCallback can store them, encoded, only after the server
 * reports success. On success the callback marks AppParams as logged in and rebuilds its CarInfo
 * from CarPreferences. The caller receives message 2 on success or 3 on failure, posted after
 * delayMillis when delayed is set.
 */
package com.evtelio.bike.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.base.EvtelioApplication;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.pojo.CarInfo;
import com.evtelio.bike.pojo_https.LoginResponse;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.bike.util.CipherUtil;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.kupper.R;

public class LoginManager {
    private Activity activity;
    private Handler handler;
    private boolean delayed;
    /**
     * Delay before the result message is posted, used only when delayed is true.
     */
    private int delayMillis = 800;

    private String email;//for save preference
    private String password;//for save preference

    private CoreNetRequest request;

    /**
     * The only constructor that sets handler and delayed. loginCallback sends through handler, so
     * login needs an instance built this way.
     */
    public LoginManager(Activity activity, Handler handler, boolean delayed) {
        this.activity = activity;
        this.delayed = delayed;
        this.handler = handler;
    }

    /**
     * Leaves handler null and delayed false. logout and clearPreferences do not use the handler.
     */
    public LoginManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Marks the in-flight request cancelled and drops the reference, so a second call does
     * nothing.
     */
    public void cancelRequest() {
        if (request != null) {
            request.setCancel(true);
            request = null;
        }
    }

    public void login(String email, String password) {
        this.email = email;
        this.password = password;

        // Posts email and password to the sessions URL. The reply is parsed as LoginResponse and
        // delivered to loginCallback.
        request = new CoreNetRequest(ApiUrls.SESSIONS_URL, loginCallback);
        request.setMothed("post");

        request.put("email", email);
        request.put("password", password);
        RequestManager.getInstance().execute(request, new TypeToken<LoginResponse>() {
        }.getType());
    }

    public void startPushThread() {
        new sendPushInfoThread().start();
    }

    private void onPushThreadRun() {
    }

    private class sendPushInfoThread extends Thread {
        @Override
        public void run() {
            onPushThreadRun();
        }
    }

    private SessionCallback loginCallback = new SessionCallback() {
        @Override
        public void onSession(Session session) {
            new PrefsStore(activity, "com.evtelio.bike_preferences");
            if (LogUtil.isSuccess(session)) {
                saveCredentials();
                AppParams.getInstance().setLogin(true);
                // Both paths post success code 2; only the undelayed one also shows a success
                // toast at once.
                if (delayed) {
                    handler.sendEmptyMessageDelayed(2, delayMillis);
                } else {
                    ToastUtil.showToast(activity, activity.getResources().getString(R.string.tips_sussecc_login));
                    handler.sendEmptyMessage(2);
                }

                // CarInfo is rebuilt from values already stored in CarPreferences, not from the
                // login response.
                String carNumber = CarPreferences.getCarNumber(activity);
                String bluetoothNumber = CarPreferences.getCarBluetoothNumber(activity);
                String carModel = CarPreferences.getCarModel(activity);
                CarInfo carInfo = new CarInfo();
                carInfo.setCarBluetoothNumber(bluetoothNumber);
                carInfo.setCarNumber(carNumber);
                carInfo.setModel(carModel);

                AppParams.getInstance().setCarInfo(carInfo);

            } else {
                // Failure posts code 3 under the same delay rule, then LogUtil.handleError reports
                // the session to the user.
                if (delayed) {
                    handler.sendEmptyMessageDelayed(3, delayMillis);
                } else {
                    handler.sendEmptyMessage(3);
                }

                LogUtil.handleError(activity, session);
                if (null != session && null != session.getResponse() && !TextUtils.isEmpty(session.getResponse().getMessage())) {
                }
            }
        }
    };


    //log out,call this method to clear user info and related data
    public void logout() {
        // Stored preferences and the login flag are cleared first. Then every tracked activity is
        // closed, and HomeActivity is started with is_signout set to true. AppParams is released
        // after that start.
        clearPreferences();
        AppParams.getInstance().setLogin(false);
        EvtelioApplication.getInstance().finishAllActivities();
        try {
            // Release failures are ignored so logout still reaches the restart below.
            ActivityHelper.getInstance(activity).release();
        } catch (Exception e) {
        }
        activity.finish();
        Intent intent = new Intent();
        intent.putExtra("is_signout", true);
        intent.setClass(activity, HomeActivity.class);
        activity.startActivity(intent);
        AppParams.getInstance().release();
        ToastUtil.showToast(activity, R.string.login_sign_out_success);
    }

    //call this method to clear shared preference data
    private void clearPreferences() {
        new PrefsStore(activity, "com.evtelio.bike_preferences").clear();
    }

    private SessionCallback debugCallback = new SessionCallback() {
        @Override
        public void onSession(Session session) {
            LogUtil.log("session.toString() : " + session.getResponse().getResult());
        }
    };

    /**
     * Both values pass through CipherUtil.encode before being written under the username and
     * password keys of the same preference store that logout clears.
     */
    private void saveCredentials() {
        PrefsStore prefs = new PrefsStore(activity, "com.evtelio.bike_preferences");
        prefs.putString("username", CipherUtil.encode(email));
        prefs.putString("password", CipherUtil.encode(password));
    }
}
