/*
 * Checks a server for newer bike firmware, downloads it, asks the user to install it and streams
 * it to the bike over Bluetooth one frame at a time. requestFirmwareInfo starts the chain: its
 * callback compares versions and calls downloadFirmware, which calls checkUpdate, which shows the
 * prompt. Accepting the prompt opens the progress dialog and sends a Bluetooth handshake, and a
 * reply starting with "R" starts UpdateFirmwareThread. Each acknowledged write sends the next
 * frame and posts a message to the handler, which updates the dialog, reports through
 * UpdateListener and ends the Bluetooth update mode. The steps share firmwareInfo, firmwareData
 * and the frame counters as fields, so requestFirmwareInfo must run before any later step.
 */
package com.evtelio.bike.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.base.EvtelioApplication;
import com.evtelio.bike.bluetooth.BluetoothManager;
import com.evtelio.bike.bluetooth.BluetoothManager.OnGattWriteListener;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.pojo.BlueToothRequstInfo;
import com.evtelio.bike.pojo.FirwareInfo;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ScreenUtils;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.CustomDialog.CustomDialogBuilder;
import com.evtelio.bike.view.DownloadDialog;
import com.evtelio.bike.view.LoadingDialog;
import com.evtelio.kupper.R;

import java.lang.reflect.Field;

public class UpdateFirmwareManager {

    /**
     * Message codes posted by the write callback or by callers; the handler's switch decides what
     * each one does on the handler's thread.
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_FINISH = 2;
    private static final int MSG_FAILED = 3;
    private static final int MSG_RETRY = 4;
    private static final int MSG_CANCEL = 5;

    /**
     * How long startBluetoothHandshake waits, in milliseconds, for the bike's "R" reply before
     * reporting failure.
     */
    private static final int TIMEOUT_MS = 10000;

    private Activity activity;
    private DownloadDialog progressDialog;
    private LoadingDialog waitingDialog;
    private Dialog dialog;
    /**
     * Time of the last back press that showed the exit toast; handleExitRequest compares against
     * it to detect a second press within 2000 ms.
     */
    long lastBackPressTime;
    private FirwareInfo firmwareInfo;

    /**
     * Static, so it is shared by every instance: while one update prompt is open, showUpdateDialog
     * in any other manager does nothing.
     */
    private static boolean dialogShowing = false;
    /**
     * Raw body of the firmware download; it must contain "<f>" to be accepted, and the thread
     * splits it on spaces into frames.
     */
    private String firmwareData;
    private String[] firmwareFrames;
    /**
     * Percentage written by the write callback and read by the handler on MSG_PROGRESS.
     */
    private int progress;
    /**
     * Frame count held as a float so that writtenCount / totalLength divides in floating point
     * instead of truncating to 0.
     */
    private float totalLength;
    /**
     * Index of the frame to send next; it moves forward only when the bike acknowledges a frame.
     */
    private int pointIndex;
    private float writtenCount;

    /**
     * Once true, updateFirmware stops writing, so no further callback fires and the frame chain
     * ends.
     */
    private boolean cancelled = false;
    /**
     * Set by the first "R" reply or by the timeout, whichever comes first; the other one then does
     * nothing.
     */
    private boolean updateStarted;

    /**
     * When true, no loading dialog is shown and server errors are not displayed, but listener
     * callbacks still fire.
     */
    private boolean silent = false;
    private UpdateListener listener;
    private BluetoothManager bluetoothManager;

    private UpdateFirmwareThread updateThread;
    private CustomDialogBuilder tipDialogBuilder;

    /**
     * Created with no Looper argument, so it handles messages on the thread that constructed the
     * manager; after an update ends, each of MSG_FINISH, MSG_FAILED and MSG_CANCEL ends the
     * Bluetooth update mode and lets the screen turn off again.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message message) {
            switch (message.what) {
                case MSG_PROGRESS:
                    progressDialog.setProgress(progress);
                    break;
                case MSG_FINISH:
                    progressDialog.setProgress(100);
                    LogUtil.log("UpdateFirmware ------> DOWNLOAD_FINISH");
                    // The new version is stored in AppParams before the dialogs close and before
                    // any callback runs.
                    AppParams.getInstance().setFirmwareVersion(firmwareInfo.getLatest_firmware_version());
                    dismissDialogs();
                    ToastUtil.showToast(activity, R.string.firmware_update_toast_tip_success);
                    if (bluetoothManager != null) {
                        // The Bluetooth manager is told about the new firmware before the listener
                        // receives success.
                        bluetoothManager.onFirmwareUpdated();
                    }
                    if (listener != null) {
                        listener.onUpdateResult(true);
                    }
                    if (bluetoothManager != null) {
                        bluetoothManager.endFirmwareUpdate();
                    }
                    try {
                        ScreenUtils.allowScreenOff(activity);
                    } catch (Exception e) {
                        LogUtil.log(e.getLocalizedMessage());
                    }
                    break;
                case MSG_FAILED:
                    dismissDialogs();
                    ToastUtil.showToast(activity, R.string.firmware_update_toast_tip_fail);
                    if (listener != null) {
                        listener.onUpdateResult(false);
                    }
                    if (bluetoothManager != null) {
                        bluetoothManager.endFirmwareUpdate();
                    }
                    try {
                        ScreenUtils.allowScreenOff(activity);
                    } catch (Exception e) {
                        LogUtil.log(e.getLocalizedMessage());
                    }
                    break;
                case MSG_CANCEL:
                    // In a forced update, cancelling follows the double-press exit rule instead of
                    // simply stopping.
                    if (firmwareInfo.isForceUpdate()) {
                        handleExitRequest(progressDialog);
                    } else {
                        cancelled = true;
                        try {
                            // run() returns right after writing the first frame, so this join
                            // waits at most for that write; later frames are sent from write
                            // callbacks, and cancelled stops them.
                            updateThread.join();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ToastUtil.showToast(activity, R.string.firmware_update_toast_tip_cancel);
                        progressDialog.dismiss();
                        if (listener != null) {
                            listener.onUpdateResult(false);
                        }
                    }
                    // Runs for both the forced and optional branch, even if the forced branch only
                    // showed the exit toast.
                    if (bluetoothManager != null) {
                        bluetoothManager.endFirmwareUpdate();
                    }
                    try {
                        ScreenUtils.allowScreenOff(activity);
                    } catch (Exception e) {
                        LogUtil.log(e.getLocalizedMessage());
                    }
                    break;

            }

        }

    };

    // 调用方获取固件更新结果的回调接口
    public interface UpdateListener {

        // 获取固件更新信息失败
        void onFailure();

        // 固件版本检测的结果，是否有新版本
        void onCheckResult(boolean isNewVersion);

        // 固件更新结果，是否更新成功
        void onUpdateResult(boolean success);

    }

    /**
     *
     * @param activity
     *            触发固件更新的窗口
     */
    public UpdateFirmwareManager(Activity activity) {
        // Non-silent by default, so requestFirmwareInfo shows a loading dialog and displays server
        // errors.
        this.activity = activity;
        this.silent = false;
        bluetoothManager = BluetoothManager.getInstance(activity);
    }

    /**
     * 静默检测，找到新版本则弹出更新对话框
     *
     * @param activity
     *            触发固件更新的窗口
     * @param silent
     *            是否静默
     */
    public UpdateFirmwareManager(Activity activity, boolean silent) {
        this.activity = activity;
        this.silent = silent;
        bluetoothManager = BluetoothManager.getInstance(activity);
    }

    // 接收更新结果的回调
    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    // 检测是否有新版本固件
    public void checkUpdate() {

        // 检查是否有新版本，有则弹出更新对话框
        if (isNewerVersion()) {
            // Both the Integer check in responseCallback and this Double check must report a newer
            // version before the prompt appears.
            showUpdateDialog();
            // 回调通知
            if (listener != null) {
                listener.onCheckResult(true);
            }
        } else {
            // 没有则记录没有新版本
            SharedPreferences.Editor editor = activity.getSharedPreferences("times_tamp_preferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean("new_firmware_version", false);
            editor.commit();
            // 回调通知
            if (listener != null) {
                listener.onCheckResult(false);
            }
        }

    }

    // 本地App，当前固件与获取到的固件比较版本，有更加新的固件则返回true
    private boolean isNewerVersion() {
        // Compares as Double; a missing firmwareInfo or an unparsable version falls into the empty
        // catch and yields false. Example: latest "12" and current "11" give 12.0 > 11.0, so true.
        boolean result = false;
        if (firmwareInfo != null) {
            try {
                Double latestVersion = Double.valueOf(firmwareInfo.getLatest_firmware_version());
                Double currentVersion = Double.valueOf(AppParams.getInstance().getVe());
                LogUtil.log("mFirwareInfo.getVersion() : " + firmwareInfo.getLatest_firmware_version());
                LogUtil.log("AppParams.getInstance().getFirmwareVersion() : " + AppParams.getInstance().getFirmwareVersion());
                if (latestVersion > currentVersion) {
                    result = true;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Builds and shows the update prompt once, guarded by the static dialogShowing flag. A window
     * that is no longer valid throws BadTokenException, which clears the flag so a later call can
     * try again.
     */
    private void showUpdateDialog() {
        try {
            if (!dialogShowing) {
                dialogShowing = true;
                tipDialogBuilder = new CustomDialogBuilder(activity);
                double version = Double.valueOf(firmwareInfo.getLatest_firmware_version());
                tipDialogBuilder.setTitle(activity.getString(R.string.bicycle_newfirmwareupadte).toString());
                // Shows the version divided by ten, for example "12" becomes 12.0 / 10 and is
                // shown as "1.2".
                tipDialogBuilder.setSubtitle(String.valueOf(version / 10));
                tipDialogBuilder.setMessage(activity.getString(R.string.bicycle_upgradepenchanced).toString());
                tipDialogBuilder.setPositiveButton(R.string.bicycle_upgrade, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogShowing = false;
                        dialog.dismiss();
                        showProgressDialog();
                    }
                });
                // Forced updates get no cancel button, leaving Upgrade or the double back press
                // that exits the app.
                if (!firmwareInfo.isForceUpdate()) {
                    tipDialogBuilder.setNegativeButton(R.string.bicycle_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialogShowing = false;
                                    dialog.dismiss();
                                    // 回调通知
                                    if (listener != null) {
                                        listener.onUpdateResult(false);
                                    }
                                }
                            });
                }
                dialog = tipDialogBuilder.create();
                dialog.setCanceledOnTouchOutside(false);
                // Returns true for every key, so the dialog consumes all of them; only back
                // key-down acts, and in a forced update it goes through handleExitRequest.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (firmwareInfo.isForceUpdate()) {
                                handleExitRequest(dialog);
                            } else {
                                dialogShowing = false;
                                dialog.dismiss();
                                // 回调通知
                                if (listener != null) {
                                    listener.onUpdateResult(false);
                                }
                            }
                        }
                        return true;
                    }
                });
                dialog.show();
            }
        } catch (WindowManager.BadTokenException e) {
            dialogShowing = false;
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the progress dialog, whose keys and cancel button do nothing, then starts the
     * handshake and keeps the screen on until the handler lets it turn off.
     */
    private void showProgressDialog() {
        progressDialog = new DownloadDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 升级过程中拦截所有按键，返回键不关闭对话框
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                }
                // Returning true consumes every key, back included, so the user cannot close the
                // dialog while frames are sent.
                return true;
            }
        });
        progressDialog.show();
        progressDialog.setTitleText(activity.getResources().getString(R.string.firmware_update_dialog_title));
        progressDialog.setMessageText(activity.getResources().getString(R.string.firmware_update_dialog_message));
        progressDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 升级过程中不响应取消
            }

        });

        progressDialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 通过反射修改父类的 mShowing 字段
                try {
                    // Sets the private mShowing field of the dialog's superclass to false through
                    // reflection without dismissing it; any exception, such as a missing field, is
                    // printed and ignored.
                    Field field = progressDialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(progressDialog, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        startBluetoothHandshake();
        try {
            ScreenUtils.keepScreenOn(activity);
        } catch (Exception e) {
            LogUtil.log(e.getLocalizedMessage());
        }

    }

    /**
     * Does nothing when firmwareInfo is null. Otherwise it sends a request carrying the latest
     * version and arms a timeout; the first reply starting with "R" starts the frame transfer.
     */
    private void startBluetoothHandshake() {
        if (firmwareInfo != null) {
            updateStarted = false;
            BlueToothRequstInfo requestInfo = new BlueToothRequstInfo("0", "0", "0", "0", firmwareInfo.getLatest_firmware_version());
            bluetoothManager.sendRequest(requestInfo, new OnGattWriteListener() {
                @Override
                public void onWrite(final String update, boolean success) {
                    if ((update != null) && !TextUtils.isEmpty(update)) {
                        LogUtil.log("updatefirmwareManager -----> update : " + update);
                        // updateStarted makes only the first "R" reply count, so duplicate replies
                        // cannot start a second thread, and no reply after the timeout can.
                        if (update.startsWith("R") && !updateStarted) {
                            updateStarted = true;
                            startUpdate();
                        }
                    }
                }
            });
            // Example: with no "R" reply within 10000 ms, the progress dialog closes, the listener
            // gets false and a failure toast shows; setting updateStarted then makes a late "R"
            // reply do nothing.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!updateStarted) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            // 回调
                            if (listener != null) {
                                listener.onUpdateResult(false);
                            }
                        }
                        ToastUtil.showToast(activity, R.string.firmware_update_toast_tip_fail);
                        updateStarted = true;
                    }
                }
            }, TIMEOUT_MS);
        }
    }

    /**
     * Creates a fresh thread each time; the thread sends only the first frame, and the write
     * callback sends the rest.
     */
    private void startUpdate() {
        LogUtil.log("updatefirmwareManager -----> startUpdate ");
        updateThread = new UpdateFirmwareThread();
        updateThread.start();
    }

    /**
     * 获取当前自行车的固件信息
     */
    public void requestFirmwareInfo() {
        // The loading dialog is closed by responseCallback or by downloadFirmware's failure path.
        if (!silent) {
            waitingDialog = new LoadingDialog(activity);
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.show();
        }

        // The response is parsed into FirwareInfo through the TypeToken, and responseCallback
        // receives it.
        CoreNetRequest request = new CoreNetRequest(ApiUrls.LATEST_FIRMWARE_URL, responseCallback);
        request.setMothed("get");
        request.put("bike_id", CarPreferences.getCarNumber(activity));
        request.setTimeout(10);
        RequestManager.getInstance().execute(request, new TypeToken<FirwareInfo>() {
        }.getType());
    }

    /**
     * Handles the version-info response. A failed request or null data calls onFailure. Otherwise
     * both versions are parsed as Integer, and only a newer server version moves on to the
     * download.
     */
    private SessionCallback responseCallback = new SessionCallback() {
        @Override
        public void onSession(Session session) {
            if (LogUtil.isSuccess(session)) {

                firmwareInfo = (FirwareInfo) session.getResponse().getData();
                if (firmwareInfo == null) { // 无版本信息返回，错误
                    if (listener != null) {
                        listener.onFailure();
                    }

                    if (!silent && waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                        waitingDialog = null;
                    }
                    return;
                }
                // Both stay null when their string is empty, and either null value leads to
                // onFailure instead of a comparison.
                Integer latestVersion = null;
                Integer currentVersion = null;
                if (!TextUtils.isEmpty(firmwareInfo.getLatest_firmware_version())) {
                    latestVersion = Integer.valueOf(firmwareInfo.getLatest_firmware_version());
                }
                if (!TextUtils.isEmpty(AppParams.getInstance().getVe())) {
                    currentVersion = Integer.valueOf(AppParams.getInstance().getVe());
                }
                LogUtil.log("UpdateFirmwareManger ---> latestVersion :" + latestVersion + " / currentVersion :"
                        + currentVersion);
                if (latestVersion != null && currentVersion != null) {
                    // Example: server "12" against bike "11" downloads the firmware; "11" against
                    // "11" reports onCheckResult(false).
                    if (latestVersion > currentVersion) {
                        // 服务端返回的固件版本比当前固件版本高，则进行固件更新逻辑
                        LogUtil.log("UpdateFirmwareManger ---> firware url :" + firmwareInfo.getUrl());
                        downloadFirmware(firmwareInfo.getUrl());
                    } else {
                        LogUtil.log("UpdateFirmwareManger ---> 当前固件版本为最新！");
                        if (listener != null) {
                            listener.onCheckResult(false);
                        }
                    }
                } else {
                    // latestVersion or currentVersion为空，返回失败
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            } else {
                if (!silent) {
                    LogUtil.showError(activity, session);
                }
                if (listener != null) {
                    listener.onFailure();
                }
            }

            // Runs for every case that reaches here, so the loading dialog closes while a download
            // may still be in flight; downloadFirmware's failure path checks for null.
            if (!silent && waitingDialog.isActive()) {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
        }
    };

    /**
     * Exit needs two calls within 2000 ms. Example: a press at 0 ms shows the toast, a press at
     * 1500 ms exits, and a press at 2500 ms would show the toast again instead.
     */
    public void handleExitRequest(DialogInterface dialog) {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            ToastUtil.showToast(activity, activity.getResources().getString(R.string.back_exit));
            lastBackPressTime = System.currentTimeMillis();
            LogUtil.log("---------------do not exit-------------");
        } else {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Setting cancelled stops any further frame writes before the application is shut
            // down.
            cancelled = true;
            LogUtil.log("--------------- exit-------------");
            // The application is killed first, then all of its activities are finished.
            EvtelioApplication.getInstance().killApp();
            EvtelioApplication.getInstance().finishAllActivities();
        }
    }

    /**
     * Each dialog field is cleared after dismissal, so repeated calls do nothing; the progress
     * dialog is dismissed only when isActive reports true.
     */
    public void dismissDialogs() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (progressDialog != null && progressDialog.isActive()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Downloads the firmware as a plain string and keeps it in firmwareData; an accepted body goes
     * on to checkUpdate, which decides whether to prompt.
     */
    private void downloadFirmware(String firmwareUrl) {
        CoreNetRequest request = new CoreNetRequest(firmwareUrl, new SessionCallback() {

            @Override
            public void onSession(Session session) {
                firmwareData = session.getResponse().getResult();
                // An empty body, or one without the "<f>" marker, counts as a failed download: the
                // user sees a toast, the listener gets onFailure, and the update prompt never
                // appears.
                if (TextUtils.isEmpty(firmwareData) || !firmwareData.contains("<f>")) {
                    ToastUtil.showToast(activity, R.string.firmware_update_toast_tip_get_firmware_fail);
                    if (listener != null) {
                        listener.onFailure();
                    }
                    if (!silent && waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                        waitingDialog = null;
                    }
                } else {
                    // 去检查是否有新版本
                    checkUpdate();
                }
            }
        });
        request.setLocaleParame(false);
        request.setMothed("get");
        request.setTimeout(10);
        RequestManager.getInstance().execute(request, new TypeToken<String>() {
        }.getType());
    }

    /**
     * Sends the first frame; each later frame is sent from mOnGattWriteLisener after the bike
     * answers the previous write, so writes never overlap.
     */
    private class UpdateFirmwareThread extends Thread {

        private String sendValue;

        /**
         * Moves to the next frame on each successful write and reports progress to the handler; a
         * reply starting with "F" means the bike has the whole image.
         */
        private OnGattWriteListener mOnGattWriteLisener = new OnGattWriteListener() {
            @SuppressLint("NewApi")
            public void onWrite(String result, boolean success) {
                if (success) {
                    LogUtil.log("UM ----> mOnGattWriteLisener ---> point : " + pointIndex + " / length : "
                            + totalLength + " / result : " + result);
                    LogUtil.log(" ");
                    writtenCount++;
                    pointIndex++;
                    // Example: with 200 frames and 50 acknowledged, (50 / 200) * 100 gives a
                    // progress of 25.
                    progress = (int) ((writtenCount / totalLength) * 100);
                    if (result.startsWith("F")) {
                        handler.sendEmptyMessage(MSG_FINISH);
                    } else {
                        if (result.startsWith("K")) {
                            handler.sendEmptyMessage(MSG_PROGRESS);
                        } else {
                            // Any reply other than "F" or "K" undoes the increments, so the frame
                            // at the same index is sent again.
                            writtenCount--;
                            pointIndex--;
                            handler.sendEmptyMessage(MSG_RETRY);
                        }
                        // Frames exist only after run() has split the data; without them the
                        // update is reported as failed.
                        if (firmwareFrames != null) {
                            sendValue = firmwareFrames[pointIndex];
                            updateFirmware(sendValue);
                        } else {
                            handler.sendEmptyMessage(MSG_FAILED);
                        }
                    }
                } else {
                    // A frame the bike never got ends the update as failed.
                    handler.sendEmptyMessage(MSG_FAILED);
                }
            }
        };

        /**
         * Splits the data into frames, resets the counters and writes frame 0; any exception is
         * printed, and then no frame is sent.
         */
        public void run() {
            try {
                if (!TextUtils.isEmpty(firmwareData)) {
                    LogUtil.log("firmware getVersion:" + firmwareInfo.getLatest_firmware_version());
                    // Splits on single spaces, for example "A B C" gives three frames, and
                    // totalLength becomes 3.
                    firmwareFrames = firmwareData.split(" ");
                    LogUtil.log("fws.length : " + firmwareFrames.length);
                    totalLength = firmwareFrames.length;
                    writtenCount = 0;
                    pointIndex = 0;

                    LogUtil.log("-------------------------");
                    sendValue = firmwareFrames[pointIndex];
                    updateFirmware(sendValue);
                    LogUtil.log("---------");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void updateFirmware(String value) {
            // After cancellation no write happens and no callback follows, which ends the chain.
            if (!cancelled) {
                LogUtil.log("UM ----> writeCharacteristic -----> value : " + value);
                bluetoothManager.writeCharacteristic(value, mOnGattWriteLisener);
                LogUtil.log("UM ---------------------------");
            }
        }

    }
}
