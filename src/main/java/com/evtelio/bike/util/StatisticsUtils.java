package com.evtelio.bike.util;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import com.umeng.analytics.MobclickAgent;

/**
 * Usage statistics through umeng analytics: page sessions (onResume/onPause) and a touch event per
 * screen. The app key comes from the manifest's UMENG_APPKEY meta-data.
 */
public class StatisticsUtils {

    private static final String EVENT_SCREEN_TOUCH = "screen_touch";

    public static void initAnalytics(Context context) {
        MobclickAgent.setScenarioType(context.getApplicationContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    /**
     * Counts each touch that starts on a screen, under the screen's class name.
     */
    public static void dispatchTouchEvent(Activity activity, MotionEvent event) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            MobclickAgent.onEvent(activity, EVENT_SCREEN_TOUCH, activity.getClass().getSimpleName());
        }
    }
}
