/*
 * Maps the share dialog's platform code to a SHARE_MEDIA value and starts one share of the model's
 * text and bitmap. A wrapping callback toasts success, failure or cancel, then passes the same
 * event to the caller's listener if there is one. An unknown code starts no share and goes
 * straight to the error path.
 */
package com.evtelio.bike.util;

import android.app.Activity;

import com.evtelio.bike.pojo.ShareModel;
import com.evtelio.kupper.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Shares a text and a picture to the platform the share dialog picked: 100 WeChat friends, 101
 * WeChat moments, 102 Sina Weibo. The outcome is toasted, then passed on to the caller's listener.
 */
public class ShareUtils {

    public static final int PLATFORM_WEIXIN = 100;
    public static final int PLATFORM_WEIXIN_CIRCLE = 101;
    public static final int PLATFORM_SINA = 102;

    public static void shareToPlatform(int platformCode, final Activity activity, final UMShareListener listener,
                                       ShareModel shareModel) {
        // Wraps the caller's listener so the toast shows even when listener is null; each callback
        // forwards the same platform argument it received.
        UMShareListener toastListener = new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {
                ToastUtil.showToast(activity, R.string.share_success);
                if (listener != null) {
                    listener.onResult(platform);
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable throwable) {
                ToastUtil.showToast(activity, R.string.share_failed);
                if (listener != null) {
                    listener.onError(platform, throwable);
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                ToastUtil.showToast(activity, R.string.share_cancelled);
                if (listener != null) {
                    listener.onCancel(platform);
                }
            }
        };
        SHARE_MEDIA platform;
        switch (platformCode) {
            case PLATFORM_WEIXIN:
                platform = SHARE_MEDIA.WEIXIN;
                break;
            case PLATFORM_WEIXIN_CIRCLE:
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case PLATFORM_SINA:
                platform = SHARE_MEDIA.SINA;
                break;
            default:
                // An unknown code, say 103, reports through the wrapper with a null platform. The
                // user sees the failure toast, and the caller's onError gets null and an
                // IllegalArgumentException naming the code.
                toastListener.onError(null, new IllegalArgumentException("unknown share platform " + platformCode));
                return;
        }
        // shareModel is dereferenced here, so it must not be null; its text and its bitmap are
        // both attached to the one share.
        new ShareAction(activity)
                .setPlatform(platform)
                .withText(shareModel.getText())
                .withImage(shareModel.getBitmap())
                .setCallback(toastListener)
                .share();
    }
}
