// Stand-in for the umeng social share SDK (not served). The social platforms (WeChat, Weibo) cannot
// be reached here, so a share is checked and taken as delivered: the listener hears onResult on the
// UI thread, or onError when there is no platform, nothing to share, or the platform's app (WeChat
// com.tencent.mm, Weibo com.sina.weibo) is not installed on the phone.
package com.umeng.socialize;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private Bitmap image;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withImage(Bitmap image) {
        this.image = image;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    private boolean isInstalled(String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void share() {
        final Throwable error;
        if (platform == null) {
            error = new IllegalStateException("no share platform");
        } else if (TextUtils.isEmpty(text) && (image == null || image.isRecycled())) {
            error = new IllegalStateException("nothing to share");
        } else if (!isInstalled(platform == SHARE_MEDIA.SINA ? "com.sina.weibo" : "com.tencent.mm")) {
            error = new IllegalStateException(platform + " is not installed");
        } else {
            error = null;
        }
        if (listener == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onResult(platform);
                } else {
                    listener.onError(platform, error);
                }
            }
        });
    }
}
