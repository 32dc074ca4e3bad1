/*
 * Walks the user through turning on Bluetooth and confirming location, then opens HomeActivity.
 * The start button begins grey and unclickable; enableStartButton switches it on from whichever of
 * the two steps completes the pair. Bluetooth is requested through the default adapter. When an
 * adapter exists, its checkbox is ticked by stateReceiver on STATE_ON, or by onResume if Bluetooth
 * is already on. The receiver is registered in every onResume and unregistered on pause, on start,
 * or as soon as Bluetooth is known to be on. Each unregister is wrapped in a try because
 * unregistering a receiver that is not registered throws IllegalArgumentException.
 */
package com.evtelio.bike.guide_page;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.kupper.R;

public class GuideSettingActivity extends BaseActivity implements View.OnClickListener {
    private CheckBox bleCheckBox;
    private CheckBox locationCheckBox;

    private Button startButton;

    /**
     * Set to this activity in onResume and used for every register and unregister call, so it is
     * non-null from the first onResume onward.
     */
    private Context receiverContext;
    private LinearLayout bleLayout;
    /**
     * Null on devices without Bluetooth. The checkbox handler and onResume both test for that
     * before using it.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_setting);
        initViews();
        setListeners();
    }

    private TextView titleView, detailsView;

    private void initViews() {
        bleCheckBox = (CheckBox) findViewById(R.id.checkbox_ble);
        locationCheckBox = (CheckBox) findViewById(R.id.checkbox_location);

        startButton = (Button) findViewById(R.id.btn_start);
        // The grey background marks the button as not yet usable. Padding is set after the
        // background because assigning a background can replace the view's padding with the
        // drawable's own.
        startButton.setBackgroundResource(R.drawable.guide_page_btn_cir_border_grey);
        startButton.setPadding(100, 30, 100, 30);

        titleView = (TextView) findViewById(R.id.guide_page_setting_title);
        detailsView = (TextView) findViewById(R.id.guide_page_setting_details);
        titleView.setText(R.string.guide_page_setting_ble_location);
        detailsView.setText(R.string.guide_page_setting_ble_location_detail);

        bleLayout = (LinearLayout) findViewById(R.id.ble_linear);

    }

    private void setListeners() {
        bleCheckBox.setOnClickListener(this);
        locationCheckBox.setOnClickListener(this);
        startButton.setOnClickListener(this);
        bleLayout.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so these are disabled afterwards. Start waits
        // for both checks, and the Bluetooth row becomes active only after its checkbox is tapped.
        startButton.setClickable(false);
        bleLayout.setClickable(false);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clickable only after the Bluetooth checkbox was tapped and before STATE_ON is seen;
            // it just shows a hint.
            case R.id.ble_linear:
                Toast.makeText(GuideSettingActivity.this, getResources().getText(R.string.tsinoba_bluetooth), Toast.LENGTH_LONG).show();
                break;
            case R.id.checkbox_ble:

                // Without an adapter, the box is forced to checked so that ticking location alone
                // can still enable start.
                if (bluetoothAdapter == null) {
                    Toast.makeText(this, "Bluetooth Device Erro", Toast.LENGTH_LONG).show();
                    bleCheckBox.setChecked(true);
                } else {
                    // A CheckBox toggles itself before its click listener runs, so this undoes the
                    // tick. The receiver sets it once the adapter reports STATE_ON. The start
                    // button may already be enabled here, while Bluetooth is still turning on.
                    bleCheckBox.setChecked(false);
                    bleCheckBox.setClickable(false);
                    bluetoothAdapter.enable();
                    if (locationCheckBox.isChecked()) {
                        enableStartButton();
                    }
                }
                bleCheckBox.setClickable(false);
                // Both branches lock the checkbox against further taps and hand clicks over to the
                // hint row.
                bleLayout.setClickable(true);

                break;
            case R.id.checkbox_location:
                TrackingHelper.onGuideStep();
                locationCheckBox.setChecked(true);
                locationCheckBox.setClickable(false);
                // Location is ticked and locked on the first tap; start is enabled only if
                // Bluetooth was already ticked.
                if (bleCheckBox.isChecked()) {
                    enableStartButton();
                }
                break;
            case R.id.btn_start:
                TrackingHelper.onGuideStep();

                Intent intent = new Intent();
                intent.setClass(this, HomeActivity.class);
                startActivity(intent);

                // The receiver may already be gone after STATE_ON or an earlier unregister, so a
                // failure here is ignored and the screen still finishes.
                try {
                    receiverContext.unregisterReceiver(stateReceiver);
                } catch (Exception e) {
                }
                this.finish();
                break;
        }
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {//bluetooth switch receiver
        public void onReceive(Context context, Intent intent) {
            LogUtil.log("onReceive---------");
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra yields 0, which matches none of the adapter state constants,
                    // so such broadcasts are ignored.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LogUtil.log("onReceive---------STATE_TURNING_ON");
                            break;
                        // Once Bluetooth is on, the box is ticked and the hint row is disabled.
                        // Start is enabled if location is already confirmed, and the receiver
                        // unregisters itself because nothing else is waited for.
                        case BluetoothAdapter.STATE_ON:
                            LogUtil.log("onReceive---------STATE_ON");
                            bleCheckBox.setChecked(true);
                            bleLayout.setClickable(false);
                            if (locationCheckBox.isChecked()) {
                                enableStartButton();
                            }
                            try {
                                receiverContext.unregisterReceiver(stateReceiver);
                            } catch (Exception e) {
                            }

                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LogUtil.log("onReceive---------STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            LogUtil.log("onReceive---------STATE_OFF");
                    }
                    break;
            }
        }
    };

    /**
     * @return a IntentFilter
     */
    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * Enabled style uses 40 vertical padding instead of the grey state's 30. Like in initViews, it
     * has to follow setBackgroundResource.
     */
    public void enableStartButton() {
        startButton.setTextColor(getResources().getColor(R.color.white));
        startButton.setBackgroundResource(R.drawable.guide_page_btn_cir_border);
        startButton.setPadding(100, 40, 100, 40);
        startButton.setClickable(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on every resume pairs with the unregister in onPause. If Bluetooth is
        // already on, the box is ticked and locked and the receiver is dropped again at once.
        receiverContext = this;
        receiverContext.registerReceiver(stateReceiver, createFilter());
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bleCheckBox.setChecked(true);
            bleCheckBox.setClickable(false);
            bleLayout.setClickable(false);
            try {
                receiverContext.unregisterReceiver(stateReceiver);
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            receiverContext.unregisterReceiver(stateReceiver);
        } catch (Exception e) {
        }
    }
}
