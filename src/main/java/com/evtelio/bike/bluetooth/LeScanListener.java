/*
 * Receives each LE scan result through onLeScan, plus calls when scanning starts and stops.
 */
package com.evtelio.bike.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;

@SuppressLint("NewApi")
public interface LeScanListener extends BluetoothAdapter.LeScanCallback {
    void onScanStarted();
    void onScanStopped();
}
