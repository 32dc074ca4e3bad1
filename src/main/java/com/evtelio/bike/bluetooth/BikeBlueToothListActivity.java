/*
 * Lists nearby Bluetooth devices found by the shared BluetoothManager scan and lets the user pick
 * the bike. onCreate registers scanCallback and starts scanning, and each result is posted to the
 * UI thread before it touches the adapter. setScanning swaps the progress bar and refresh button.
 * Scanning stops on pause or on any item click. A name match returns the device's address and name
 * to the caller with result code 4004.
 */
package com.evtelio.bike.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.kupper.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BikeBlueToothListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Backing list handed to the adapter at construction; the refresh button clears it together
	 * with the adapter before scanning again.
	 */
	private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private DeviceListAdapter adapter;
	private BluetoothManager scanManager;
	private boolean scanning;

	private ListView deviceList;// lv_bike
	private TextView titleView;// tv_header_title
	private TextView refreshView;// tv_refresh
	private ProgressBar progressBar;// pb_refresh

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bike_bluetooth_list);
		initViews();
		scanManager = BluetoothManager.getInstance(this);
		// The listener is set before scanning is enabled so the first results reach scanCallback.
		scanManager.setScanListener(scanCallback);
		startScan();
	}

	private void initViews() {
		deviceList = (ListView) findViewById(R.id.lv_bike);
		adapter = new DeviceListAdapter(this, devices);
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(this);

		titleView = (TextView) findViewById(R.id.tv_header_title);
		titleView.setText(R.string.connect_connecttibike);
		refreshView = (TextView) findViewById(R.id.tv_refresh);
		refreshView.setOnClickListener(this);
		refreshView.setVisibility(View.VISIBLE);

		progressBar = (ProgressBar) findViewById(R.id.pb_refresh);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Nothing restarts the scan on return, since onStart is empty, so the user must tap
		// refresh to scan again.
		stopScan();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void startScan() {
		setScanning(true);
		scanManager.setScanEnabled(true);
	}

	private void stopScan() {
		setScanning(false);
		scanManager.setScanEnabled(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BluetoothDevice bt = adapter.getDevice(position);
		// The scan is stopped before the name check, so even a rejected pick leaves scanning off
		// and the refresh button showing.
		stopScan();
		LogUtil.log("BikeBlueToothListActivity ---> onItemClick, bt.name :"
				+ bt.getName() + " / getCarBluetoothNumber : "
				+ CarPreferences.getCarBluetoothNumber(this));
		// only the bike whose Bluetooth number is stored may be chosen
		if (bt.getName() != null
				&& bt.getName().equals(CarPreferences.getCarBluetoothNumber(this))) {
			// The chosen device is handed to the shared manager before the activity closes.
			scanManager.setDevice(bt);
			Intent intent = new Intent();
			intent.setClass(this, HomeActivity.class);
			intent.putExtra("address", bt.getAddress());
			intent.putExtra("name", bt.getName());
			// The caller receives 4004 with the "address" and "name" extras.
			setResult(4004, intent);
			finish();
		} else {
			ToastUtil.showToast(this, R.string.btlist_toast_tip_bt_num_wrong);
		}
	}

	/**
	 * Called with true by startScan and with false by stopScan and onScanStopped, keeping the
	 * progress bar and refresh button mutually exclusive.
	 */
	private void setScanning(boolean on) {
		if (on) {
			progressBar.setVisibility(View.VISIBLE);
			refreshView.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			refreshView.setVisibility(View.VISIBLE);
		}
		scanning = on;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_refresh:
			// Old results are cleared from both the list and the adapter, then a fresh scan
			// starts.
			if (devices != null && adapter != null) {
				devices.clear();
				adapter.clear();
				adapter.notifyDataSetChanged();
			}

			startScan();
			break;
		}
	}

	private LeScanListener scanCallback = new LeScanListener() {

		@Override
		public void onScanStopped() {
			// When the manager reports the scan has ended, the progress bar hides and refresh
			// becomes available again.
			setScanning(false);
		}

		@Override
		public void onScanStarted() {

		}

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			// Null devices are ignored.
			if (device != null) {
				// The adapter and list are only updated on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtil.log("device.getName : " + device.getName());
						LogUtil.log("rssi : " + rssi);
						LogUtil.log("device.getUuids() is null : "
								+ (device.getUuids() == null));
						if (device.getUuids() != null) {
							LogUtil.log("device.getUuids().toString() : "
									+ device.getUuids().toString());
						}
						adapter.addDevice(device);
						adapter.notifyDataSetChanged();
						if (scanManager != null) {
							// If the manager already holds a connection, the list closes on the
							// next result without setting a result.
							if (scanManager.isConnected()) {
								finish();
							}
						}
					}
				});
			}
		}
	};

}
