/*
 * Callback contract for a Bluetooth workflow: implementers must handle the abstract events, while
 * the start, stop, connect-failure, connect-timeout, scan-stopped and reconnect hooks default to
 * doing nothing, so overriding them is optional.
 */
package com.evtelio.bike.bluetooth2;

import android.app.Dialog;

import com.evtelio.bike.pojo.BlueToothResponseInfo;

public interface BluetoothCallback {
	default void onStart() {}

	void onLeScanEnd(final boolean isFound);

	void onCheckFinish(final boolean needUpdate);

	void onConnected();

	void onCheckError();

	void onDisconnected();

	void onUpdateFinish(final boolean success);

	void onTimeout();

	void onResponse(final BlueToothResponseInfo data);

	void showDialog(final Dialog dialog);

	default void onStop() {}

	default void onConnectFailed() {}

	default void onConnectTimeOut() {}

	default void onScanStopped() {}

	default void onReconnect() {}
}
