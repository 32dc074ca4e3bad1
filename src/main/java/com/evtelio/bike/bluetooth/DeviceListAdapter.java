/*
 * Feeds a list of Bluetooth devices to an Android list view, one row per device showing a
 * two-digit position and the device name. The adapter keeps the caller's list object itself and
 * changes it through addDevices, addDevice and clear. Only addDevices calls notifyDataSetChanged,
 * so after addDevice or clear the view refreshes only once that is called elsewhere.
 */
package com.evtelio.bike.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtelio.kupper.R;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	private Context context;
	List<BluetoothDevice> devices;
	ViewHolder holder;

	static class ViewHolder {
		TextView positionView;
		TextView nameView;
	}

	public DeviceListAdapter(Context context, List<BluetoothDevice> devices) {
		this.context = context;
		this.devices = devices;
	}

	public void addDevices(List<BluetoothDevice> devices) {
		if (devices != null) {
			this.devices.addAll(devices);
			notifyDataSetChanged();
		}
	}

	public void clear() {
		if (devices != null) {
			devices.clear();
		}
	}

	public void addDevice(BluetoothDevice device) {
		// BluetoothDevice equality compares hardware addresses, so repeated scan results for one
		// device add a single row.
		if (!devices.contains(device)) {
			devices.add(device);
		}
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return getDevice(position);
	}

	public BluetoothDevice getDevice(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int i) {
		// The row id is simply the position.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		BluetoothDevice device = devices.get(i);
		// A null list entry returns the passed-in view unchanged, which may itself be null.
		if (device == null) {
			return view;
		}
		// A fresh row is inflated once and its two TextViews are cached in the view's tag, so a
		// recycled row skips the findViewById lookups.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_bluetooth_list, null);
			holder.positionView = (TextView) view.findViewById(R.id.tv_position);
			holder.nameView = (TextView) view.findViewById(R.id.tv_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.positionView.setText(formatPosition(i));
		// A null or empty device name shows the unknown_device string instead.
		holder.nameView.setText(TextUtils.isEmpty(device.getName()) ? context.getResources().getString(R.string.unknown_device) : device.getName());
		return view;
	}

	private String formatPosition(int position) {
		// Positions are shown 1-based and padded to two digits: 0 gives "01", 8 gives "09", 9
		// gives "10", 99 gives "100".
		return (position + 1) > 9 ? String.valueOf((position + 1)) : "0" + (position + 1);
	}
}
