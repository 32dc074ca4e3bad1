package com.evtelio.bike.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.evtelio.bike.pojo.BlueToothRequstInfo;
import com.evtelio.bike.pojo.BlueToothResponseInfo;
import com.evtelio.bike.util.LogUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The one link to the bike over Bluetooth LE, shared by the whole app. It scans for devices,
 * connects to the bike's service (ServiceNames.serviceUuid), picks the write and notify
 * characteristics among ff01/ff02 by their properties and talks to the bike in text: each request
 * is a BlueToothRequstInfo written as JSON, and each state the bike notifies (about once a second,
 * and in answer to every request) is JSON read into a BlueToothResponseInfo. Any other text the
 * bike sends (the firmware update replies "R", "K", "F") goes to the write listener of the last
 * write that gave one. All GATT callbacks are handed to the main thread.
 */
@SuppressLint("NewApi")
public class BluetoothManager {

    /** How long one scan runs before it stops by itself. */
    private static final long SCAN_PERIOD_MS = 10000;

    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Charset TEXT = Charset.forName("UTF-8");

    private static BluetoothManager instance;

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Gson gson = new Gson();

    private LeScanListener scanListener;
    private boolean scanning;

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean connected;

    private List<BluetoothCallback> callbacks = new ArrayList<BluetoothCallback>();
    private OnGattWriteListener writeListener;
    // GATT takes one operation at a time: texts wait here until the previous write is done.
    private LinkedList<String> writeQueue = new LinkedList<String>();
    private boolean writing;

    /**
     * What a connection reports. onStart when an attempt begins, onStatus(true) and onConnected
     * once the bike is ready to talk, onStatus(false) when an attempt fails before that,
     * onResponse for each state the bike sends (with the text as received) and onDisconnected
     * whenever the link is down, after a failed attempt too.
     */
    public interface BluetoothCallback {
        void onStatus(boolean success);

        void onStart();

        void onConnected();

        void onResponse(BlueToothResponseInfo responseInfo, String text);

        void onDisconnected();
    }

    /**
     * Gets the bike's reply to a write (success true), or null and false when the write itself
     * failed.
     */
    public interface OnGattWriteListener {
        void onWrite(String reply, boolean success);
    }

    public static synchronized BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager(context.getApplicationContext());
        }
        return instance;
    }

    private BluetoothManager(Context context) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setScanListener(LeScanListener listener) {
        this.scanListener = listener;
    }

    /**
     * Starts a scan that stops by itself after SCAN_PERIOD_MS, or stops the running one. The scan
     * listener hears onScanStarted, every device found, and onScanStopped.
     */
    public void setScanEnabled(boolean enabled) {
        if (adapter == null) {
            if (scanListener != null) {
                scanListener.onScanStopped();
            }
            return;
        }
        handler.removeCallbacks(stopScanRunnable);
        if (enabled) {
            if (scanning) {
                adapter.stopLeScan(scanCallback);
            }
            scanning = adapter.startLeScan(scanCallback);
            if (scanning) {
                handler.postDelayed(stopScanRunnable, SCAN_PERIOD_MS);
                if (scanListener != null) {
                    scanListener.onScanStarted();
                }
            } else if (scanListener != null) {
                scanListener.onScanStopped();
            }
        } else if (scanning) {
            scanning = false;
            adapter.stopLeScan(scanCallback);
            if (scanListener != null) {
                scanListener.onScanStopped();
            }
        }
    }

    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            setScanEnabled(false);
        }
    };

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanListener != null) {
                scanListener.onLeScan(device, rssi, scanRecord);
            }
        }
    };

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Lets the user pick the bike from the scan list. The chosen device comes back to the
     * activity under result code 4004 with the extras "address" and "name".
     */
    public void initConnection(Activity activity) {
        Intent intent = new Intent(activity, BikeBlueToothListActivity.class);
        activity.startActivityForResult(intent, 4004);
    }

    /**
     * Connects to the bike at the address, dropping any link held before. The callback joins the
     * ones that hear this link; it replaces an earlier callback of the same class, so a screen
     * opened again does not leave its old callback behind.
     */
    public void connect(Activity activity, String address, BluetoothCallback callback) {
        addCallback(callback);
        closeGatt();
        for (BluetoothCallback each : copyCallbacks()) {
            each.onStart();
        }
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            onLinkDown(false);
            return;
        }
        if (device == null || !address.equals(device.getAddress())) {
            device = adapter.getRemoteDevice(address);
        }
        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            onLinkDown(false);
        }
    }

    /** Drops the link without telling the callbacks: the caller knows it let go. */
    public void disconnect() {
        closeGatt();
    }

    /**
     * Sends the request as JSON text. The listener, when given, hears the bike's replies that are
     * not states.
     */
    public void sendRequest(BlueToothRequstInfo requestInfo, OnGattWriteListener listener) {
        writeCharacteristic(gson.toJson(requestInfo), listener);
    }

    /** Sends the same request with the drive model changed to md. */
    public void changeModel(BlueToothRequstInfo requestInfo, int md) {
        if (requestInfo == null) {
            requestInfo = new BlueToothRequstInfo("0", "0", "0", "0", "0");
        }
        requestInfo.setMd(String.valueOf(md));
        sendRequest(requestInfo, null);
    }

    /**
     * Writes the text to the bike's write characteristic, from the main thread. A null listener
     * keeps the one set before, so a state request does not cut off a firmware update's replies.
     */
    public void writeCharacteristic(final String value, final OnGattWriteListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    writeCharacteristic(value, listener);
                }
            });
            return;
        }
        if (listener != null) {
            writeListener = listener;
        }
        if (gatt == null || writeCharacteristic == null || !connected) {
            LogUtil.log("BluetoothManager ---> not connected, dropped : " + value);
            if (listener != null) {
                listener.onWrite(null, false);
            }
            return;
        }
        writeQueue.add(value);
        writeNext();
    }

    /** The bike restarts on its new firmware, so the link is gone. */
    public void onFirmwareUpdated() {
        if (gatt != null) {
            closeGatt();
            onLinkDown(true);
        }
    }

    /** The firmware update is over: its replies are no longer wanted. */
    public void endFirmwareUpdate() {
        writeListener = null;
    }

    private void writeNext() {
        if (writing || writeQueue.isEmpty() || gatt == null || writeCharacteristic == null) {
            return;
        }
        String value = writeQueue.poll();
        writeCharacteristic.setValue(value.getBytes(TEXT));
        writing = gatt.writeCharacteristic(writeCharacteristic);
        LogUtil.log("BluetoothManager ---> write : " + value + " / started : " + writing);
        if (!writing) {
            if (writeListener != null) {
                writeListener.onWrite(null, false);
            }
            writeNext();
        }
    }

    /**
     * Lets the callback hear every connection from now on, whoever starts it. Like connect, it
     * replaces an earlier callback of the same class.
     */
    public void addCallback(BluetoothCallback callback) {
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

    private List<BluetoothCallback> copyCallbacks() {
        return new ArrayList<BluetoothCallback>(callbacks);
    }

    private void closeGatt() {
        connected = false;
        writing = false;
        writeQueue.clear();
        writeCharacteristic = null;
        notifyCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * wasReady tells a lost link from an attempt that failed before the bike was ready.
     */
    private void onLinkDown(boolean wasReady) {
        List<BluetoothCallback> list = copyCallbacks();
        if (!wasReady) {
            for (BluetoothCallback each : list) {
                each.onStatus(false);
            }
        }
        for (BluetoothCallback each : list) {
            each.onDisconnected();
        }
    }

    private void onReady() {
        connected = true;
        for (BluetoothCallback each : copyCallbacks()) {
            each.onStatus(true);
        }
        for (BluetoothCallback each : copyCallbacks()) {
            each.onConnected();
        }
    }

    private void onText(String text) {
        LogUtil.log("BluetoothManager ---> received : " + text);
        if (text.startsWith("{")) {
            BlueToothResponseInfo info = null;
            try {
                info = gson.fromJson(text, BlueToothResponseInfo.class);
            } catch (JsonParseException e) {
                LogUtil.log("BluetoothManager ---> unreadable state : " + text);
            }
            if (info != null) {
                for (BluetoothCallback each : copyCallbacks()) {
                    each.onResponse(info, text);
                }
            }
        } else if (writeListener != null) {
            writeListener.onWrite(text, true);
        }
    }

    /**
     * Finds the bike's service and its two characteristics, then turns notifications on. Returns
     * false when the device is not the bike.
     */
    private boolean setUpService(BluetoothGatt gatt) {
        for (BluetoothGattService service : gatt.getServices()) {
            if (!GattUtils.isServiceUuid(service.getUuid())) {
                continue;
            }
            LogUtil.log("BluetoothManager ---> service : " + ServiceNames.lookupName(service.getUuid().toString(), "unknown"));
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (!GattUtils.isCharacteristicUuid01(characteristic.getUuid())
                        && !GattUtils.isCharacteristicUuid02(characteristic.getUuid())) {
                    continue;
                }
                int properties = characteristic.getProperties();
                LogUtil.log("BluetoothManager ---> characteristic : " + characteristic.getUuid() + " / "
                        + GattUtils.getCharacteristicPropertyNames(properties));
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0 && writeCharacteristic == null) {
                    writeCharacteristic = characteristic;
                }
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0 && notifyCharacteristic == null) {
                    notifyCharacteristic = characteristic;
                }
            }
        }
        if (writeCharacteristic == null || notifyCharacteristic == null) {
            return false;
        }
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor == null) {
            onReady();
            return true;
        }
        boolean indicate = (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
        descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return;
                    }
                    LogUtil.log("BluetoothManager ---> state : " + newState + " / status : " + status);
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!g.discoverServices()) {
                            closeGatt();
                            onLinkDown(false);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        boolean wasReady = connected;
                        closeGatt();
                        onLinkDown(wasReady);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS || !setUpService(g)) {
                        closeGatt();
                        onLinkDown(false);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt || connected) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onReady();
                    } else {
                        closeGatt();
                        onLinkDown(false);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return;
                    }
                    writing = false;
                    if (status != BluetoothGatt.GATT_SUCCESS && writeListener != null) {
                        writeListener.onWrite(null, false);
                    }
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onNotified(g, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            onNotified(g, value);
        }

        private void onNotified(final BluetoothGatt g, byte[] value) {
            if (value == null) {
                return;
            }
            final String text = new String(value, TEXT).trim();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && text.length() > 0) {
                        onText(text);
                    }
                }
            });
        }
    };
}
