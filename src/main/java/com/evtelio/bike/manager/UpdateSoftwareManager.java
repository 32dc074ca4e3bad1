/*
 * Checks a server for a newer app version, asks the user whether to update, downloads the package
 * on a background thread and opens the system installer. The flow runs requestUpdateInfo, then
 * responseCallback, then handleVersionCheck and hasNewerVersion, then the update dialog, the
 * download dialog, downloadApkThread and finally installApk. The thread and the dialogs share
 * progress, downloadDir, apkFileName and the volatile cancelled flag, and the thread reports
 * through handler messages. UpdateCallback receives true when no update is needed or the user
 * declines or cancels, and false on request, storage or download failure. When an update is
 * forced, pressing back twice within two seconds closes the app.
 */
package com.evtelio.bike.manager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.base.EvtelioApplication;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo.AppInfo;
import com.evtelio.bike.util.FileUtil;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.CustomDialog;
import com.evtelio.bike.view.DownloadDialog;
import com.evtelio.bike.view.LoadingDialog;
import com.evtelio.kupper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateSoftwareManager {
    /**
     * Message codes that downloadApkThread sends to handler; each is turned into a dialog update
     * or a toast on the handler's thread.
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_COMPLETE = 2;
    private static final int MSG_DOWNLOAD_ERROR = 3;
    private static final int MSG_NO_SDCARD = 4;
    private Context context;
    private AppInfo appInfo;
    /**
     * The download thread replaces this with the download directory before it writes, and
     * installApk reads it afterwards, so both use the same folder once a download has started.
     */
    private String downloadDir = FileUtil.getCacheDirectory();
    private String apkFileName;
    /**
     * Written by the download thread and read only when a MSG_PROGRESS is handled, so the dialog
     * shows the latest value rather than the value at send time.
     */
    private int progress;
    /**
     * Set on the main thread and polled by the download loop, hence volatile. Nothing here resets
     * it to false, so after a cancel this manager handles no further messages.
     */
    private volatile boolean cancelled = false;
    private CustomDialog.CustomDialogBuilder alertBuilder;
    private Dialog updateDialog;
    private DownloadDialog progressDialog;
    private downloadApkThread downloadThread;
    /**
     * When true, the loading dialog, the "no update" toast and request error display are skipped.
     */
    private boolean silent = false;
    private UpdateCallback callback;
    private String appType = "2";
    /**
     * Sent as the "app" request parameter by requestUpdateInfo.
     */
    private String appCode = "4";
    private LoadingDialog loadingDialog;
    /**
     * Milliseconds of the last counted back press; it starts at 0, so the first press always shows
     * the warning toast.
     */
    long lastBackPressTime;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the download is cancelled or its dialog dismissed, what its thread still sends is dropped.
            if (cancelled) {
                return;
            }
            switch (msg.what) {
                case MSG_PROGRESS:
                    progressDialog.setProgress(progress);
                    break;
                case MSG_COMPLETE:
                    // Forces 100 and swaps to the OK button, so the user can open the installer
                    // again through the OK listener.
                    progressDialog.setProgress(100);
                    progressDialog.showOkOnly();
                    installApk();
                    if (appInfo.isForceUpdate()) {
                    }
                    break;
                case MSG_DOWNLOAD_ERROR:
                    ToastUtil.showToast(context, R.string.update_soft_manager_download_error);
                    if (callback != null) {
                        callback.onUpdateResult(false);
                    }
                    break;
                case MSG_NO_SDCARD:
                    ToastUtil.showToast(context, R.string.update_soft_manager_no_sdcard);
                    if (callback != null) {
                        callback.onUpdateResult(false);
                    }
                    break;
            }
        }
    };

    /**
     * Leaves appInfo null; requestUpdateInfo must run before a version check can find an update.
     */
    public UpdateSoftwareManager(Context context) {
        this.context = context;
        this.silent = false;
    }

    public UpdateSoftwareManager(Context context, boolean silent) {
        this.context = context;
        this.silent = silent;
    }

    /**
     * Takes version data directly, so handleVersionCheck can be called without a request; silent
     * stays false.
     */
    public UpdateSoftwareManager(Context context, AppInfo appInfo) {
        this.context = context;
        this.appInfo = appInfo;
        this.apkFileName = buildApkFileName(appInfo.getDownload_url());
    }

    public void setCallback(UpdateCallback callback) {
        this.callback = callback;
    }

    /**
     * If an update exists, the result is reported later by the dialog's buttons. Otherwise the
     * stored "new_app_version" flag is cleared and true is reported at once.
     */
    public void handleVersionCheck() {
        if (hasNewerVersion()) {
            showUpdateDialog();
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "times_tamp_preferences", Context.MODE_PRIVATE)
                    .edit();
            editor.putBoolean("new_app_version", false);
            editor.commit();
            if (!silent) {
                ToastUtil.showToast(context, context.getResources().getString(R.string.soft_update_no));
            }
            if (callback != null) {
                callback.onUpdateResult(true);
            }
        }
    }

    /**
     * Compares dot-separated numeric parts from left to right. For example, "1.2.10" against
     * "1.2.9" matches on 1 and 2, then 10 > 9 gives true. Equal versions, or a null appInfo, give
     * false. Parts beyond the new version's length are never compared, so "1.0" against "1.0.1"
     * gives false. A non-numeric part makes parseInt throw NumberFormatException, which is not
     * caught here.
     */
    private boolean hasNewerVersion() {
        if (appInfo != null) {
            LogUtil.log("mAppInfo.getVersion" + appInfo.getVersion());
            LogUtil.log("CommonUtils.getVersionCode(mContext)" + LogUtil.getVersionName(context));
            String[] newArray = appInfo.getVersion().split("\\.");
            String[] oldArray = LogUtil.getVersionName(context).split("\\.");
            for (int i = 0; i <= newArray.length - 1; i++) {
                // A part the installed version lacks counts as 0: "1.0.1" is newer than "1.0".
                int oldPart = i < oldArray.length ? Integer.parseInt(oldArray[i]) : 0;
                if (Integer.parseInt(newArray[i]) > oldPart) {
                    return true;
                }
                if (Integer.parseInt(newArray[i]) < oldPart) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The "later" button exists only for optional updates. BadTokenException is thrown by show()
     * when the context's window can no longer host a dialog.
     */
    private void showUpdateDialog() {
        try {
            alertBuilder = new CustomDialog.CustomDialogBuilder(context);
            alertBuilder.setTitle(context.getString(R.string.soft_update_title).toString());
            alertBuilder.setMessage(appInfo.getUpdate_info());
            alertBuilder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showDownloadDialog();
                }
            });
            if (!appInfo.isForceUpdate()) {
                alertBuilder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onUpdateResult(true);
                        }
                    }
                });
            }
            updateDialog = alertBuilder.create();
            updateDialog.setCanceledOnTouchOutside(false);
            // Returning true consumes every key event, so the dialog's own back handling never
            // runs; back is handled only by the branch below.
            updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // A forced update cannot be dismissed; back goes through the double-press
                        // exit in handleBackPress.
                        if (appInfo.isForceUpdate())
                            handleBackPress(dialog);
                        else {
                            dialog.dismiss();
                            if (callback != null) {
                                callback.onUpdateResult(true);
                            }
                        }
                    }
                    return true;
                }
            });
            updateDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog starts with only a Cancel button. The download starts after the listeners are
     * attached, and completion later switches the dialog to OK.
     */
    private void showDownloadDialog() {
        progressDialog = new DownloadDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (appInfo.isForceUpdate())
                        handleBackPress(dialog);
                    else {
                        // The download thread sees the flag after its current read and stops; nothing waits for it here.
                        cancelled = true;
                        ToastUtil.showToast(context, R.string.update_soft_manager_cancel_update);
                        progressDialog.dismiss();
                        if (callback != null) {
                            callback.onUpdateResult(true);
                        }
                    }
                }
                return true;
            }
        });
        progressDialog.show();
        progressDialog.showCancelOnly();
        progressDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appInfo.isForceUpdate())
                    handleBackPress(progressDialog);
                else {
                    // The download thread sees the flag after its current read and stops; nothing waits for it here.
                    cancelled = true;
                    ToastUtil.showToast(context, R.string.update_soft_manager_cancel_update);
                    progressDialog.dismiss();
                    if (callback != null) {
                        callback.onUpdateResult(true);
                    }
                }
            }
        });
        progressDialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the file already on disk, so the user can open the installer again after
                // leaving it.
                installApk();
                Field field = null;
                try {
                    // Reset the Dialog's internal showing flag via reflection
                    field = progressDialog.getClass().getSuperclass()
                            .getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(progressDialog, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Started last, once progressDialog and its listeners exist, because every handler message
        // touches progressDialog.
        startDownload();
    }

    /**
     * Each call starts a new thread, and only the latest one is kept in downloadThread.
     */
    private void startDownload() {
        downloadThread = new downloadApkThread();
        downloadThread.start();
    }

    private void installApk() {
        File apkFile = new File(downloadDir, apkFileName);
        if (!apkFile.exists()) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "times_tamp_preferences", Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean("new_app_version", false);
        editor.commit();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Streams the package in 1 KB reads into downloadDir/apkFileName. It stops when the stream
     * ends or when cancelled is set, and sends a message for each read.
     */
    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    downloadDir = FileUtil.getDownloadDirectory();
                    URL url = new URL(appInfo.getDownload_url());
                    LogUtil.log("update ----> mAppInfo.getShareUrl() : " + appInfo.getDownload_url());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Six-second limit on establishing the connection only; reads have no timeout
                    // set here.
                    conn.setConnectTimeout(6 * 1000);
                    conn.connect();
                    // Used as the divisor for progress. For example, with a length of 2,048,000
                    // bytes and 1,024,000 read so far, progress = 0.5 × 100 = 50.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    File file = new File(downloadDir);
                    if (!file.exists()) {
                        // mkdir creates only the last path level, so the parent must already
                        // exist.
                        file.mkdir();
                    }
                    File apkFile = new File(downloadDir, apkFileName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buffer = new byte[1024];
                    do {
                        int numread = is.read(buffer);
                        count += numread;
                        progress = (int) (((float) count / length) * 100);
                        handler.sendEmptyMessage(MSG_PROGRESS);
                        // At end of stream read returns -1, which ends the loop through
                        // MSG_COMPLETE.
                        if (numread <= 0) {
                            handler.sendEmptyMessage(MSG_COMPLETE);
                            break;
                        }
                        fos.write(buffer, 0, numread);
                    } while (!cancelled);
                    fos.close();
                    is.close();
                } else {
                    // Sent when external storage is not mounted; nothing is downloaded.
                    handler.sendEmptyMessage(MSG_NO_SDCARD);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
            }
        }
    }

    /**
     * Names the file after the version, e.g. version 2.1.0 gives a name ending in "_2.1.0.apk", so
     * each version gets its own file.
     */
    private String buildApkFileName(String downloadUrl) {
        return "Kupper" + "_" + appInfo.getVersion() + ".apk";
    }

    /**
     * Shows a loading dialog unless silent, then sends a GET request. The TypeToken lets the
     * response be parsed as AppInfo, which arrives in responseCallback.
     */
    public void requestUpdateInfo() {
        if (!silent) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }
        CoreNetRequest request = new CoreNetRequest(ApiUrls.SOFTWARE_UPDATE_URL, responseCallback);
        request.setMothed("get");
        request.put("app", appCode);
        request.setTimeout(10);
        Type type = new TypeToken<AppInfo>() {
        }.getType();
        RequestManager.getInstance().execute(request, type);
    }

    /**
     * On success with data, stores appInfo and the file name, then runs the version check. Success
     * without data, or failure, reports false. The loading dialog is closed at the end.
     */
    private SessionCallback responseCallback = new SessionCallback() {

        @Override
        public void onSession(Session session) {
            if (LogUtil.isSuccess(session)) {
                appInfo = (AppInfo) session.getResponse().getData();
                if (appInfo == null) {
                    if (callback != null) {
                        callback.onUpdateResult(false);
                    }
                    if (!silent && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        ToastUtil.showToast(context, R.string.soft_update_no);
                    }
                    // Returns early because this branch has already closed and cleared the loading
                    // dialog.
                    return;
                }
                apkFileName = buildApkFileName(appInfo.getDownload_url());
                LogUtil.log("mAppName : " + apkFileName);
                handleVersionCheck();
            } else {
                if (!silent) {
                    LogUtil.showError(context, session, false);
                }
                if (callback != null) {
                    callback.onUpdateResult(false);
                }
            }
            if (!silent && loadingDialog.isActive()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    };

    /**
     * Shows a warning on the first press, or on any press more than 2000 ms after the previous
     * one. For example, presses at 10,000 and 11,500 ms close the app, while a press at 12,500 ms
     * only warns again and restarts the timer. Closing dismisses the dialog and stops the download
     * first.
     */
    public void handleBackPress(DialogInterface dialog) {
        if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
            ToastUtil.showToast(context, context.getResources().getString(R.string.back_exit));
            lastBackPressTime = System.currentTimeMillis();
            LogUtil.log("---------------do not exit-------------");
        } else {
            if (dialog != null) {
                dialog.dismiss();
            }
            cancelled = true;
            LogUtil.log("--------------- exit-------------");
            EvtelioApplication.getInstance().killApp();
            EvtelioApplication.getInstance().finishAllActivities();
        }
    }

    /**
     * Never called after a completed download; that path ends in installApk.
     */
    public interface UpdateCallback {
        void onUpdateResult(boolean suc);
    }

    /**
     * Stops what this manager started: a running download, pending messages and its dialogs. The
     * callback is dropped, so nothing reports after release.
     */
    public void release() {
        cancelled = true;
        callback = null;
        // A null token removes every pending message, so progress or error messages already queued
        // are not handled.
        handler.removeCallbacksAndMessages(null);
        dismissDialogs();
    }

    /**
     * The progress dialog is closed only while active, and closing it also sets cancelled so the
     * download loop stops.
     */
    public void dismissDialogs() {
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        if (progressDialog != null && progressDialog.isActive()) {
            cancelled = true;
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
