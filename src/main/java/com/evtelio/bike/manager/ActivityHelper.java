package com.evtelio.bike.manager;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evtelio.bike.bluetooth.BluetoothManager;
import com.evtelio.bike.bluetooth.LeScanListener;
import com.evtelio.bike.bluetooth2.BluetoothCallback;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.pojo.BikeBlueToothInfo;
import com.evtelio.bike.pojo.BlueToothRequstInfo;
import com.evtelio.bike.pojo.BlueToothResponseInfo;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.CustomDialog;
import com.evtelio.kupper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's hold on the bike, one object for every screen. It
 * wraps the BluetoothManager link, keeps the state the app asks of the bike (lt light, st power,
 * ge assist, md gear, ve firmware) and sends it whenever it changes, keeps the ride flag, and tells
 * every registered BluetoothCallback what happens:
 * onStart/onStop (start, release), onConnected, onConnectFailed, onConnectTimeOut (no link within
 * CONNECT_TIMEOUT_MS, also a failure), onResponse (each state of the bike), onDisconnected,
 * onLeScanEnd(found) and onScanStopped (end of startScan), and while riding, when the link drops:
 * onReconnect, showDialog (the reconnect dialog, already shown), then onConnected or, after
 * RECONNECT_TIMEOUT_MS or a tap on cancel, onTimeout followed by onDisconnected. The firmware
 * update's outcome is passed on as onCheckFinish(hasUpdate) (checked), onUpdateFinish(success)
 * (updated) and onCheckError() (check failed).
 */
public class ActivityHelper {

    private static final long CONNECT_TIMEOUT_MS = 15000;
    private static final long RECONNECT_TIMEOUT_MS = 30000;
    private static final long RECONNECT_RETRY_MS = 2000;

    private static ActivityHelper instance;

    private Context context;
    /** The screen the device list and the reconnect dialog open over. */
    private Activity activity;
    private BluetoothManager bluetoothManager;
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<BluetoothCallback> callbacks = new ArrayList<BluetoothCallback>();

    /** Only what the bike reported or the user chose; Gson leaves the unknown (null) fields out. */
    private BlueToothRequstInfo request = new BlueToothRequstInfo(null, "0", null, null, null);
    private boolean started;
    private boolean riding;
    private boolean reconnecting;
    private boolean connecting;
    private boolean linkUp;
    private boolean scanning;
    private boolean bikeFound;
    private double speed;
    private Dialog reconnectDialog;

    /**
     * The first caller's screen is kept for dialogs until it finishes; the next screen asking
     * then takes its place.
     */
    public static synchronized ActivityHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityHelper(context);
        }
        if (context instanceof Activity
                && (instance.activity == null || instance.activity.isFinishing())) {
            instance.activity = (Activity) context;
        }
        return instance;
    }

    ActivityHelper(Context context) {
        this.context = context.getApplicationContext();
        this.bluetoothManager = BluetoothManager.getInstance(context);
        // The link is heard whoever opens it, the settings screen included.
        bluetoothManager.addCallback(linkCallback);
    }

    public void start() {
        started = true;
        for (BluetoothCallback callback : copyCallbacks()) {
            callback.onStart();
        }
    }

    /** Stops all it started: scan, timers, reconnect, ride and link. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        if (scanning) {
            scanning = false;
            bluetoothManager.setScanEnabled(false);
        }
        dismissReconnectDialog();
        reconnecting = false;
        connecting = false;
        riding = false;
        request.setSt("0");
        disconnect();
        if (started) {
            started = false;
            for (BluetoothCallback callback : copyCallbacks()) {
                callback.onStop();
            }
        }
    }

    /**
     * Adds a listener. It replaces an earlier one of the same class, so a fragment or screen
     * created again does not leave its old listener behind.
     */
    public void register(BluetoothCallback callback) {
        if (callback == null) {
            return;
        }
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).getClass() == callback.getClass()) {
                callbacks.remove(i);
            }
        }
        callbacks.add(callback);
    }

    public boolean isConnected() {
        return bluetoothManager.isConnected();
    }

    public boolean isRiding() {
        return riding;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    /** The bike's speed in km/h from its last state, 0 without a link. */
    public double getSpeed() {
        return speed;
    }

    /**
     * Opens the device list. The chosen bike comes back to the activity under 4004 with "address"
     * and "name", and the screen then calls connect(address).
     */
    public void connect(Activity activity) {
        this.activity = activity;
        bluetoothManager.initConnection(activity);
    }

    public void connect(String address) {
        handler.removeCallbacks(connectTimeout);
        connecting = true;
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
        bluetoothManager.connect(activity, address, linkCallback);
    }

    /**
     * Scans for the bound bike (its Bluetooth name is the stored Bluetooth number) and connects
     * to it when seen. When the scan ends without it, the device list opens instead.
     */
    public void startScan(Activity activity) {
        this.activity = activity;
        bikeFound = false;
        scanning = true;
        bluetoothManager.setScanListener(scanListener);
        bluetoothManager.setScanEnabled(true);
    }

    /** Lets go of the bike. Listeners hear onDisconnected if the link was up. */
    public void disconnect() {
        handler.removeCallbacks(connectTimeout);
        connecting = false;
        if (reconnecting) {
            endReconnect();
        }
        boolean wasUp = linkUp || bluetoothManager.isConnected();
        linkUp = false;
        speed = 0;
        bluetoothManager.disconnect();
        if (wasUp) {
            for (BluetoothCallback callback : copyCallbacks()) {
                callback.onDisconnected();
            }
        }
    }

    /** Ends the ride and lets go of the bike, as when the user leaves. */
    public void disconnectBluetooth() {
        riding = false;
        request.setSt("0");
        disconnect();
    }

    /** Starts the manager if it was not, and asks a connected bike for its state. */
    public void refresh() {
        if (!started) {
            start();
        }
        send();
    }

    /** md: the gear, 0 (N) to 3 (S). */
    public void setGear(int gear) {
        request.setMd(String.valueOf(gear));
        send();
    }

    /** ge: the assist level, 0 to 3. */
    public void setAssist(int assist) {
        request.setGe(String.valueOf(assist));
        send();
    }

    /** st: the drive's power (the ride's start state), "1" on and "0" off. */
    public void setPowerState(boolean on) {
        request.setSt(on ? "1" : "0");
        send();
    }

    /** lt: a light command, which the bike reports back in its state's lt. */
    public void sendCommand(int command) {
        request.setLt(String.valueOf(command));
        send();
    }

    /** The ride powers the drive on; the first state the bike sends back starts the ride's clock. */
    public void startRiding() {
        riding = true;
        setPowerState(true);
    }

    /** Ends the ride, and a reconnect still running with it. */
    public void stopRiding() {
        riding = false;
        if (reconnecting) {
            endReconnect();
            bluetoothManager.disconnect();
        }
        setPowerState(false);
    }

    public void onFirmwareChecked(boolean hasUpdate) {
        for (BluetoothCallback callback : copyCallbacks()) {
            callback.onCheckFinish(hasUpdate);
        }
    }

    public void onFirmwareUpdated(boolean success) {
        for (BluetoothCallback callback : copyCallbacks()) {
            callback.onUpdateFinish(success);
        }
    }

    public void onFirmwareFailure() {
        for (BluetoothCallback callback : copyCallbacks()) {
            callback.onCheckError();
        }
    }

    private void send() {
        if (bluetoothManager.isConnected()) {
            bluetoothManager.sendRequest(request, null);
        }
    }

    private List<BluetoothCallback> copyCallbacks() {
        return new ArrayList<BluetoothCallback>(callbacks);
    }

    /** The bike's state becomes the state asked of it, except the power, which the app decides. */
    private void takeState(BlueToothResponseInfo info) {
        if (info.getDa() != null && info.getDa().size() > 0) {
            BikeBlueToothInfo bike = info.getDa().get(0);
            speed = bike.getDoubleSp();
            if (bike.getLt() != null) {
                request.setLt(bike.getLt());
            }
            request.setGe(String.valueOf(bike.getGe()));
        }
        if (info.getMd() != null) {
            request.setMd(info.getMd());
            AppParams.getInstance().setMd(info.getMd());
        }
        if (info.getVe() != null) {
            request.setVe(info.getVe());
            AppParams.getInstance().setFirmwareVersion(info.getVe());
        }
    }

    private String bikeAddress() {
        return AppParams.getInstance().getBTAddress();
    }

    private void startReconnect() {
        reconnecting = true;
        handler.postDelayed(reconnectTimeout, RECONNECT_TIMEOUT_MS);
        for (BluetoothCallback callback : copyCallbacks()) {
            callback.onReconnect();
        }
        reconnectDialog = createReconnectDialog();
        for (BluetoothCallback callback : copyCallbacks()) {
            callback.showDialog(reconnectDialog);
        }
        bluetoothManager.connect(activity, bikeAddress(), linkCallback);
    }

    private void endReconnect() {
        reconnecting = false;
        handler.removeCallbacks(reconnectTimeout);
        handler.removeCallbacks(reconnectRetry);
        dismissReconnectDialog();
    }

    private Dialog createReconnectDialog() {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(activity);
        builder.setTitle(R.string.evtelio_tip);
        builder.setMessage(R.string.ble_reconnecting);
        builder.setNegativeButton(R.string.bicycle_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.removeCallbacks(reconnectTimeout);
                reconnectTimeout.run();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    private void dismissReconnectDialog() {
        if (reconnectDialog != null) {
            if (reconnectDialog.isShowing()) {
                try {
                    reconnectDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    LogUtil.log(e.getLocalizedMessage());
                }
            }
            reconnectDialog = null;
        }
    }

    private Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (!connecting) {
                return;
            }
            connecting = false;
            bluetoothManager.disconnect();
            for (BluetoothCallback callback : copyCallbacks()) {
                callback.onConnectTimeOut();
            }
            for (BluetoothCallback callback : copyCallbacks()) {
                callback.onConnectFailed();
            }
        }
    };

    private Runnable reconnectRetry = new Runnable() {
        @Override
        public void run() {
            if (reconnecting) {
                bluetoothManager.connect(activity, bikeAddress(), linkCallback);
            }
        }
    };

    /**
     * The ride cannot go on without the bike: it ends, and the link counts as lost. Like
     * onConnected, onTimeout is heard while isReconnecting() still answers true.
     */
    private Runnable reconnectTimeout = new Runnable() {
        @Override
        public void run() {
            if (!reconnecting) {
                return;
            }
            bluetoothManager.disconnect();
            handler.removeCallbacks(reconnectRetry);
            for (BluetoothCallback callback : copyCallbacks()) {
                callback.onTimeout();
            }
            endReconnect();
            riding = false;
            request.setSt("0");
            for (BluetoothCallback callback : copyCallbacks()) {
                callback.onDisconnected();
            }
        }
    };

    private BluetoothManager.BluetoothCallback linkCallback = new BluetoothManager.BluetoothCallback() {
        @Override
        public void onStatus(boolean success) {
            // A failed reconnect attempt is retried in onDisconnected, which follows.
            if (!success && connecting && !reconnecting) {
                handler.removeCallbacks(connectTimeout);
                connecting = false;
                for (BluetoothCallback callback : copyCallbacks()) {
                    callback.onConnectFailed();
                }
            }
        }

        @Override
        public void onStart() {
            LogUtil.log("ActivityHelper ---> connecting to " + bikeAddress());
        }

        @Override
        public void onConnected() {
            boolean asked = connecting || reconnecting;
            handler.removeCallbacks(connectTimeout);
            connecting = false;
            linkUp = true;
            // isReconnecting() still answers true here, so a ride's screen can tell a reconnect.
            for (BluetoothCallback callback : copyCallbacks()) {
                callback.onConnected();
            }
            if (reconnecting) {
                endReconnect();
            }
            if (asked) {
                String name = AppParams.getInstance().getBTName();
                ToastUtil.showToast(context, context.getResources().getString(R.string.main_toast_tips_connect_success)
                        + (TextUtils.isEmpty(name) ? "" : ":\n" + name));
            }
            send();
        }

        @Override
        public void onResponse(BlueToothResponseInfo responseInfo, String text) {
            takeState(responseInfo);
            for (BluetoothCallback callback : copyCallbacks()) {
                callback.onResponse(responseInfo);
            }
        }

        @Override
        public void onDisconnected() {
            boolean wasUp = linkUp;
            linkUp = false;
            speed = 0;
            if (reconnecting) {
                handler.removeCallbacks(reconnectRetry);
                handler.postDelayed(reconnectRetry, RECONNECT_RETRY_MS);
                return;
            }
            if (wasUp && riding && !TextUtils.isEmpty(bikeAddress())) {
                startReconnect();
                return;
            }
            for (BluetoothCallback callback : copyCallbacks()) {
                callback.onDisconnected();
            }
        }
    };

    private LeScanListener scanListener = new LeScanListener() {
        @Override
        public void onScanStarted() {
            LogUtil.log("ActivityHelper ---> scanning for " + CarPreferences.getCarBluetoothNumber(context));
        }

        @Override
        public void onScanStopped() {
            if (!scanning) {
                return;
            }
            scanning = false;
            for (BluetoothCallback callback : copyCallbacks()) {
                callback.onLeScanEnd(bikeFound);
            }
            for (BluetoothCallback callback : copyCallbacks()) {
                callback.onScanStopped();
            }
            if (!bikeFound && activity != null && !activity.isFinishing()) {
                connect(activity);
            }
        }

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String name = device.getName();
                    if (!scanning || bikeFound || name == null || !name.equals(CarPreferences.getCarBluetoothNumber(context))) {
                        return;
                    }
                    bikeFound = true;
                    bluetoothManager.setDevice(device);
                    AppParams.getInstance().setBTAddress(device.getAddress());
                    AppParams.getInstance().setBTName(name);
                    bluetoothManager.setScanEnabled(false);
                    connect(device.getAddress());
                }
            });
        }
    };
}
