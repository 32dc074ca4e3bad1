// Stand-in for the electric bike, a Bluetooth LE device these machines lack, played through
// Robolectric's Bluetooth shadows. While on and not connected it advertises its name (the bound
// bike's bluetooth_number) to every LE scan of the phone's adapter. It accepts a GATT connection
// offering service 0000ff00-0000-1000-8000-00805f9b34fb with a write characteristic (0000ff01)
// and a notify one (0000ff02). It reads each text the app writes: a request {lt, st, ge, md, ve}
// sets its light, assist and drive mode and powers its drive (st, 1 on; its firmware version is its
// own). Once the app turns notifications on, it sends its state about once a second as
// {da:[{be,ge,sp,lt}], md, ve}: while the drive is on it is ridden at its riding speed and its
// battery drops one percent a minute. All of it runs on the main looper, so it follows host.settle's
// simulated time. It takes a firmware update as UpdateFirmwareManager sends it (see takeUpdate).
package com.evtelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class StubBike {
    private static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long PERIOD_MS = 1000;

    /** Battery in percent, assist level, drive mode (gear) code, firmware version in tenths, light. */
    public int battery = 80;
    public int assist;
    public int mode;
    public int firmware = 25;
    public int light;
    /** Drive power (st): while 1 the bike is ridden at ridingSpeed, in tenths of km/h. */
    public int power;
    public int ridingSpeed = 180;
    /** While false the bike takes no connection: an attempt never completes. */
    public boolean accepting = true;
    /** Every text the app wrote, in order. */
    public final List<String> received = new ArrayList<>();
    /** How many frames follow the "<f>" header in the firmware it is updated to. */
    public int updateFrames;
    /** While false it takes a firmware update's texts but answers none, as a bike that hangs. */
    public boolean answeringUpdate = true;
    /** A text whose every write its Bluetooth chip refuses, as on a poor link: the app gets a failed write. */
    public String refusing;
    private int newFirmware;
    private int framesTaken;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean on = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;
    private int poweredTicks;
    private BluetoothGatt pending;

    public StubBike(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        handler.post(tick);
    }

    /** Back on or in reach: it advertises again and takes a connection. */
    public void turnOn() {
        if (!on) {
            on = true;
            handler.post(tick);
            // A phone's direct connect attempt made while the bike was away completes once it is back.
            BluetoothGatt waiting = pending;
            pending = null;
            if (waiting != null && !shadowOf(waiting).isClosed()) {
                accept(waiting);
            }
        }
    }

    /** Switched off or out of reach: the link drops and the bike no longer advertises. */
    public void turnOff() {
        on = false;
        power = 0;
        handler.removeCallbacks(tick);
        if (gatt != null && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
        gatt = null;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    private void accept(final BluetoothGatt newGatt) {
        if (!on || !accepting) {
            pending = on ? null : newGatt;
            return;
        }
        gatt = newGatt;
        notifying = false;
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(link);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notify);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt == newGatt && on) {
                    shadowOf(newGatt).notifyConnection(device.getAddress());
                }
            }
        }, 100);
    }

    /** What the bike does with a text the app wrote. */
    private void receive(String text) {
        received.add(text);
        if (takeUpdate(text)) {
            return;
        }
        if (text.startsWith("{")) {
            JsonObject request = new Gson().fromJson(text, JsonObject.class);
            light = take(request, "lt", light);
            assist = take(request, "ge", assist);
            mode = take(request, "md", mode);
            power = take(request, "st", power);
        }
    }

    /**
     * A firmware update: a request carrying a newer version than its own is the handshake, answered
     * "R"; then the "<f>" header and each frame get "K", and the last of updateFrames frames "F",
     * after which the bike runs, and reports, the new version. Returns false for any other text.
     */
    private boolean takeUpdate(String text) {
        int version = text.startsWith("{") ? take(new Gson().fromJson(text, JsonObject.class), "ve", 0) : 0;
        if (version <= firmware && (newFirmware == 0 || text.startsWith("{"))) {
            return false;
        }
        if (!answeringUpdate) {
            return true;
        }
        if (version > firmware) {
            newFirmware = version;
            framesTaken = 0;
            answer("R");
        } else if (!"<f>".equals(text) && ++framesTaken >= updateFrames) {
            firmware = newFirmware;
            newFirmware = 0;
            answer("F");
        } else {
            answer("K");
        }
        return true;
    }

    /** Answers a little after the write, on the link it came on. */
    private void answer(final String reply) {
        final BluetoothGatt linked = gatt;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == linked && isConnected()) {
                    send(reply);
                }
            }
        });
    }

    private static int take(JsonObject request, String key, int old) {
        try {
            return request.has(key) ? Integer.parseInt(request.get(key).getAsString().trim()) : old;
        } catch (NumberFormatException e) {
            return old;
        }
    }

    /** Notifies the text on the notify characteristic, as the bike's Bluetooth chip would. */
    private void send(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        notify.setValue(bytes);
        app.onCharacteristicChanged(gatt, notify, bytes);
    }

    /** Its state; it moves only while its drive is on, and riding drains its battery. */
    private String state() {
        if (power == 1 && ++poweredTicks % 60 == 0 && battery > 0) {
            battery--;
        }
        return String.format(Locale.ROOT, "{\"da\":[{\"be\":\"%d\",\"ge\":%d,\"sp\":\"%d\",\"lt\":\"%d\"}],\"md\":\"%d\",\"ve\":\"%d\"}",
                battery, assist, power == 1 ? ridingSpeed : 0, light, mode, firmware);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (gatt != null && shadowOf(gatt).isClosed()) {
                gatt = null;
            }
            if (isConnected() && notifying) {
                send(state());
            } else if (gatt == null) {
                for (BluetoothAdapter.LeScanCallback scan
                        : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                    scan.onLeScan(device, -60, new byte[0]);
                }
            }
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    /** Sits between the phone's GATT and the app's callback: the bike sees what the app does. */
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String text = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            if (text.equals(refusing)) {
                app.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_FAILURE);
                return;
            }
            receive(text);
            app.onCharacteristicWrite(g, characteristic, status);
        }
    };
}
