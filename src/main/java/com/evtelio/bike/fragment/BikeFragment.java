/*
 * Shows the user's bound bike: ride totals come from the server, and battery, gear and firmware
 * values arrive over Bluetooth through the BluetoothCallback methods. onCreateView and onResume
 * check AppParams to decide whether a bike is bound. If none is, a bind panel inflated from a
 * ViewStub covers the screen and the other controls are made unclickable. Binding goes through the
 * QR scanner: its result is posted to the server, and for an accepted model the car is stored and
 * the bound layout is shown. The host hands in the Bluetooth helper through setBleManager, and
 * every Bluetooth action is skipped while it is null.
 */
package com.evtelio.bike.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.activity.BikeInfoFirstListActivity;
import com.evtelio.bike.activity.LoginActivity;
import com.evtelio.bike.base.BaseDialogFragment;
import com.evtelio.bike.base.BaseFragment;
import com.evtelio.bike.bluetooth2.BluetoothCallback;
import com.evtelio.bike.fragment.dialog.SingleChoiceDialog;
import com.evtelio.bike.manager.ActivityHelper;
import com.evtelio.bike.manager.UpdateFirmwareManager;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.pojo.BikeBlueToothInfo;
import com.evtelio.bike.pojo.BikeInfo;
import com.evtelio.bike.pojo.BlueToothResponseInfo;
import com.evtelio.bike.pojo.CarInfo;
import com.evtelio.bike.pojo.SingleChoiceEntity;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.NumberFormatUtil;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.LoadingDialog;
import com.evtelio.bike.zxing.activity.CaptureActivity;
import com.evtelio.kupper.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BikeFragment extends BaseFragment implements BluetoothCallback {

	private ImageView backButton, bikePicImage, cameraImage, regulateImage,
			regulateTipImage;
	private ViewStub connectViewStub;
	private Button bindButton, connectTipButton;
	private View bindView, bikeParamLayout, firmwareVersionLayout;
	private TextView headerTitle, rideDistanceText, rideDurationText,
			bikeNumText, batteryText, firmwareVersionText, rideDistanceUnitText,
			rideDurationUnitText, mdText;
	/**
	 * Last gear code reported over Bluetooth, starting empty; showGearDialog preselects the entry
	 * whose id matches it, so with "" nothing is preselected.
	 */
	private String mdCode = "";
	private ProgressBar batteryProgress;
	/**
	 * Ride totals from the last successful loadBikeInfo response; only written there.
	 */
	private BikeInfo bikeInfo;
	/**
	 * True only when a user is logged in and the stored car has a non-empty model; recomputed in
	 * onCreateView and onResume.
	 */
	private boolean isBound;
	private ActivityHelper bleManager;

	/**
	 * Lowest progress shown on the battery bar, used instead of 0 and whenever the level is
	 * unknown.
	 */
	private static final int DEFAULT_LEVEL = 1;
	private SingleChoiceDialog gearDialog;

	private LoadingDialog loadingView;

	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with no parent, so the container's layout params are not applied
		// to the root view.
		rootView = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_bike, null);
		initViews(rootView);
		String model = null;
		if (AppParams.getInstance().getCarInfo() != null) {
			model = AppParams.getInstance().getCarInfo().getModel();
		}
		// A null CarInfo leaves model null, and TextUtils.isEmpty treats null as empty, so isBound
		// stays false without a null check on the model.
		isBound = (AppParams.getInstance().isLogin() && !TextUtils
				.isEmpty(model));
		// Runs after initViews because showBindState uses the views and listeners set up there.
		showBindState(!isBound);
		return rootView;
	}

	/**
	 * 初始化View
	 * 
	 */
	private void initViews(View rootView) {
		// This stub holds the bind panel; showBindState inflates it only when no bike is bound.
		connectViewStub = (ViewStub) rootView
				.findViewById(R.id.vs_connet_bike);
		headerTitle = (TextView) rootView.findViewById(R.id.tv_header_title);
		bikeNumText = (TextView) rootView.findViewById(R.id.tv_bike_num);
		batteryText = (TextView) rootView.findViewById(R.id.tv_battery);
		firmwareVersionText = (TextView) rootView
				.findViewById(R.id.tv_firmware_version);
		rideDistanceText = (TextView) rootView
				.findViewById(R.id.tv_bike_ridedistance);
		rideDistanceUnitText = (TextView) rootView
				.findViewById(R.id.tv_bike_ridedistance_unit);
		rideDurationText = (TextView) rootView
				.findViewById(R.id.tv_bike_rideduration);
		rideDurationUnitText = (TextView) rootView
				.findViewById(R.id.tv_bike_rideduration_unit);
		regulateImage = (ImageView) rootView
				.findViewById(R.id.iv_bike_regulate);
		mdText = (TextView) rootView.findViewById(R.id.tv_bike_md);
		connectTipButton = (Button) rootView
				.findViewById(R.id.btn_bike_connect_tip);
		batteryProgress = (ProgressBar) rootView
				.findViewById(R.id.progress_battry);
		backButton = (ImageView) rootView.findViewById(R.id.btn_back);
		cameraImage = (ImageView) rootView.findViewById(R.id.iv_bike_camera);
		bikePicImage = (ImageView) rootView.findViewById(R.id.iv_bike_pic);
		regulateTipImage = (ImageView) rootView
				.findViewById(R.id.iv_bike_regulate_tip);

		bikeParamLayout = rootView.findViewById(R.id.layout_bike_param);
		firmwareVersionLayout = rootView
				.findViewById(R.id.layout_firmware_version);

		// All of these share onClick, which dispatches on the view id.
		bikeParamLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		cameraImage.setOnClickListener(this);
		connectTipButton.setOnClickListener(this);
		regulateImage.setOnClickListener(this);
		regulateTipImage.setOnClickListener(this);
		firmwareVersionLayout.setOnClickListener(this);
		headerTitle.setText(R.string.bicycle_bicycleinfo);

	}

	/**
	 * Uses only the first element of the Bluetooth data list for battery, but takes the gear code
	 * from the response itself.
	 */
	private void updateBluetoothInfo(BlueToothResponseInfo btInfo) {
		if ((btInfo != null && (btInfo.getDa()) != null && btInfo.getDa()
				.size() >= 1)) {
			BikeBlueToothInfo bikeBTIfo = btInfo.getDa()
					.get(0);
			// When connected, the tip button loses its listener so tapping it does nothing. When
			// disconnected, the listener is set again, which in Android also makes the view
			// clickable.
			if (bleManager != null && bleManager.isConnected()) {
				connectTipButton.setOnClickListener(null);
				connectTipButton.setText(R.string.bicycle_connected);
			} else {
				connectTipButton.setText(R.string.bicycle_disconnected);
				connectTipButton.setOnClickListener(this);
			}
			if (bikeBTIfo != null) {
				try {
					batteryText.setText(bikeBTIfo.getBe() + "%");
					// Example: "57" shows 57 on the bar, while "0" shows DEFAULT_LEVEL (1) so the
					// bar is never empty. A non-numeric value such as "abc" throws and is handled
					// in the catch.
					int batteryLevel = Integer.valueOf(bikeBTIfo.getBe()) == 0 ? DEFAULT_LEVEL
							: Integer.valueOf(bikeBTIfo.getBe());

					batteryProgress.setProgress(batteryLevel);
					LogUtil.log("BikeFragment --------> 刷新电池电量 ："
							+ bikeBTIfo.getBe() + "%");
				} catch (NumberFormatException e) {
					// The text was already set to the raw value plus "%" above, so it is
					// overwritten here with "--".
					batteryProgress.setProgress(DEFAULT_LEVEL);
					batteryText.setText("--");
					e.printStackTrace();
				}

				// The field keeps the latest gear code so showGearDialog can preselect it.
				// formatGear needs it to be non-null.
				mdCode = btInfo.getMd();
				mdText.setText(formatGear(mdCode));
				// The firmware version is read from the global AppParams, not from the Bluetooth
				// response.
				firmwareVersionText.setText(AppParams.getInstance()
						.getFirmwareVersion());
			}
		}
	}

	/**
	 * 是否显示车辆绑定界面
	 * 
	 */
	private void showBindState(boolean showBind) {
		// With true, the bind panel is inflated from the stub. A ViewStub inflates only once, so
		// this branch is reached once per view from onCreateView.
		if (showBind) {
			setViewsUnclickable(showBind);
			bindView = connectViewStub.inflate();
			bindButton = (Button) bindView
					.findViewById(R.id.viewstub_bind_btn);
			bindButton.setOnClickListener(this);
			backButton.setVisibility(View.GONE);
		} else {
			// Re-enables the controls disabled while unbound. bindView is null if the panel was
			// never inflated, for example when the fragment opened already bound.
			setViewsUnclickable(showBind);
			if (bindView != null) {
				bindView.setVisibility(View.GONE);
			}
			backButton.setVisibility(View.GONE);

			// Callers reach this branch only after a CarInfo is set, either from the bound check
			// in onCreateView or from bindBike.
			String carNumber = AppParams.getInstance().getCarInfo()
					.getCarNumber(); // 获取保存的车辆编号（显示车辆界面id使用）

			if (!TextUtils.isEmpty(carNumber)) {
				bikeNumText.setText(carNumber);
				loadBikeInfo(carNumber); // 加载车辆信息
			}
			// This local shadows the mdCode field. The saved gear is only displayed here, and the
			// field stays unchanged until Bluetooth reports a gear.
			String mdCode = CarPreferences
					.getMdCode(getActivity().getApplicationContext()); // 获取保存的MD档位信息

			// The firmware version is unknown until Bluetooth reports it, so "--" is shown for
			// now.
			firmwareVersionText.setText("--");
			if (!TextUtils.isEmpty(mdCode)) {
				mdText.setText(formatGear(mdCode));
			} else {
				mdText.setText("--");
			}

			if (AppParams.getInstance().getCarInfo() != null) {
				String model = AppParams.getInstance().getCarInfo().getModel();
				LogUtil.log("showBikeConnetView ---> get model :" + model);
				setBikeImage(model);
			}
		}

	}

	/**
	 * 按钮点击监听
	 * 
	 */
	@Override
	public void onClick(View view) {
		// Returns early on a click judged too fast by ToastUtil.isFastClick, so a double tap
		// cannot start two activities or dialogs.
		if (ToastUtil.isFastClick(view)) {
			return;
		}

		switch (view.getId()) {
		case R.id.layout_bike_param: {
			startActivity(new Intent(getActivity(), BikeInfoFirstListActivity.class));
		}
			break;
		case R.id.iv_bike_regulate_tip:
			showRidingDefaultDialog(getActivity());
			break;
		case R.id.iv_bike_regulate: {
			// Without a connection, tapping the gear icon starts a connection instead of opening
			// the dialog.
			if (bleManager != null && bleManager.isConnected()) {
				showGearDialog();
			} else if (bleManager != null && !bleManager.isConnected()) {
				bleManager.connect(getActivity());
			}
		}
			break;
		case R.id.iv_bike_camera:
			// While connected, the camera first asks to disconnect; that dialog's confirm button
			// then opens the scanner itself.
			if (bleManager != null && bleManager.isConnected()) {
				showDisconnectDialog(getActivity());
			} else {
				openScanner();
			}
			break;
		case R.id.viewstub_bind_btn: { // 没有绑定车辆状态
			if (!AppParams.getInstance().isLogin()) {
				// 如果未登录，先登录
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				// 50001 tells LoginActivity where it was started from; after login the user taps
				// bind again to scan.
				intent.putExtra("fromActivity", 50001);
				startActivity(intent);
			} else {
				openScanner();
			}
		}
			break;
		case R.id.btn_bike_connect_tip: // 连接蓝牙
		{
			if (bleManager != null && !bleManager.isConnected()) {
				bleManager.connect(getActivity());
			}
		}
			break;
		case R.id.layout_firmware_version: { // 版本号更新按钮
			// A new UpdateFirmwareManager is built per tap. Its listener updates the version text
			// on success and forwards each outcome to bleManager.
			if (null != bleManager && bleManager.isConnected()) {
				UpdateFirmwareManager mUpdateFirmwareManager = new UpdateFirmwareManager(
						getActivity());
				mUpdateFirmwareManager
						.setListener(new UpdateFirmwareManager.UpdateListener() {
							@Override
							public void onUpdateResult(boolean isSuccess) {
								if (isSuccess) {
									firmwareVersionText
											.setText(AppParams.getInstance()
													.getFirmwareVersion());
								}
								if (bleManager != null) {
									bleManager.onFirmwareUpdated(isSuccess);
								}
							}

							@Override
							public void onCheckResult(boolean checkResult) {
								// A false check result is shown as "firmware already latest".
								if (!checkResult) {
									ToastUtil
											.showToast(getActivity(),
													R.string.setting_toast_tip_firmware_latest);
								}
								if (bleManager != null) {
									bleManager.onFirmwareChecked(checkResult);
								}
							}

							@Override
							public void onFailure() {
								if (bleManager != null) {
									bleManager.onFirmwareFailure();
								}

							}
						});
				mUpdateFirmwareManager.requestFirmwareInfo();
			} else {
				if (bleManager != null && !bleManager.isConnected()) {
					bleManager.connect(getActivity());
				}
			}
		}
			break;
		default:
			break;
		}

	}

	private void openScanner() {
		Intent openCameraIntent = new Intent();
		openCameraIntent.setClass(getActivity(), CaptureActivity.class);
		// 4001 is the request code; onActivityResult handles the scanned value.
		startActivityForResult(openCameraIntent, 4001);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		LogUtil.log("BikeFragment --> hidden :" + hidden);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code, not the request code. 4001 carries the scanned bike number
		// under "result", and 4004 carries a Bluetooth device under "address" and "name".
		switch (resultCode) {

		case 4001: // 扫描二维码
		{
			if (data != null) {
				String carNumber = data.getStringExtra("result");
				bindBike(carNumber); // 绑定车辆
			}
		}
			break;
		case 4004: { // 接收蓝牙扫描数据
			LogUtil.log("BikeFragment -----> scan ble.");
			String bleAddress = data.getStringExtra("address");
			String bleName = data.getStringExtra("name");
			// The device is saved in AppParams before connecting, even if the address is empty.
			AppParams.getInstance().setBTAddress(bleAddress);
			AppParams.getInstance().setBTName(bleName);

			LogUtil.log("BikeFragment -----> ble address : " + bleAddress + " / name : "
					+ bleName);

			if (bleManager != null && !TextUtils.isEmpty(bleAddress)) {
				// The loading view shown here is hidden by hideLoading in onConnected,
				// onDisconnected or onConnectFailed.
				showLoading();

				bleManager.connect(bleAddress);
			}
		}
			break;

		default:
			break;
		}
	}

	/**
	 * 显示档位切换对话框
	 */
	private void showGearDialog() {
		// Returns if the dialog is already showing, so repeated taps do not stack dialogs.
		if (null != gearDialog && gearDialog.isVisible()) {
			return;
		}
		// Entity ids 0 to 3 match the gear codes the bike reports. Example: mdCode "2" marks the
		// id 2 entry as selected.
		List<SingleChoiceEntity> dataList = new ArrayList<SingleChoiceEntity>(3);
		dataList.add(new SingleChoiceEntity(0, getActivity().getResources()
				.getString(R.string.bicycle_geer_0), false));
		dataList.add(new SingleChoiceEntity(1, getActivity().getResources()
				.getString(R.string.bicycle_geer_1), false));
		dataList.add(new SingleChoiceEntity(2, getActivity().getResources()
				.getString(R.string.bicycle_geer_2), false));
		dataList.add(new SingleChoiceEntity(3, getActivity().getResources()
				.getString(R.string.bicycle_geer_3_detail), false));
		for (SingleChoiceEntity entity : dataList) {
			if (!TextUtils.isEmpty(mdCode)
					&& mdCode.equals(String.valueOf(entity.getId()))) {
				entity.setSelect(true);
			}
		}
		gearDialog = SingleChoiceDialog.newInstance();
		gearDialog
				.setActionListener(new BaseDialogFragment.OnActionListener() {
					@Override
					public void onAction(Bundle bundle, String mTag) {
						if (null != bundle) {
							// The dialog returns the chosen entity under "item", and its id is
							// sent to the bike as the new gear.
							SingleChoiceEntity item = (SingleChoiceEntity) bundle
									.getSerializable("item");
							if (null == item) {
								return;
							}
							LogUtil.log("item.getName() : " + item.getName());
							if (null != bleManager) {
								bleManager.setGear(item.getId());
							}
						}
					}
				});

		Bundle bundle = new Bundle();
		// The list is an ArrayList, which is Serializable, so the cast succeeds.
		bundle.putSerializable("list", (Serializable) dataList);
		bundle.putString(
				"btn_cencel",
				getResources().getString(
						R.string.dialog_single_coice_btn_cencel));

		gearDialog.setArguments(bundle);

		gearDialog.show(getActivity().getSupportFragmentManager(),
				"SingleChoiceFragmentDialog");
	}

	/**
	 * 加载车辆信息
	 * 
	 */
	private void loadBikeInfo(String bikeId) {
		// GETs the bike by its id and parses the data as BikeInfo. On success the field is stored
		// and the ride totals are shown; otherwise LogUtil shows the error.
		CoreNetRequest request = new CoreNetRequest(ApiUrls.BIKE_SHOW_URL,
				new SessionCallback() {

					@Override
					public void onSession(Session session) {
						if (LogUtil.isSuccess(session)) {
							bikeInfo = (BikeInfo) session.getResponse()
									.getData();
							if (bikeInfo != null) {
								showRideStats(bikeInfo);
							}
						} else {
							LogUtil.showError(getActivity(), session);
						}
					}
				});

		request.setMothed("get");
		request.put("bike_id", bikeId);
		RequestManager.getInstance().execute(request, new TypeToken<BikeInfo>() {
		}.getType());

	}

	/**
	 * 设置车辆图片
	 * 
	 */
	private void setBikeImage(String iconModel) {
		// Every model shows the same picture; the model argument is not used.
		bikePicImage.setImageResource(R.drawable.bike_kupper);
	}

	/**
	 * 显示车辆信息
	 * 
	 */
	private void showRideStats(BikeInfo bike) {
		if (bike != null) {
			// The distance is shown as the raw number, and the unit label stays hidden until data
			// has arrived once.
			rideDistanceText.setText(String.valueOf(bike.total_mileage));
			rideDistanceUnitText.setVisibility(View.VISIBLE);
			rideDurationText.setText(NumberFormatUtil
					.formatTime(bike.total_time));
			rideDurationUnitText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 绑定车辆
	 * 
	 */
	private void bindBike(final String bikeId) {
		// POSTs the scanned id with type 1 to bind the bike. The loading view is shown after the
		// request is queued and hidden when the callback runs, whatever the outcome.
		CoreNetRequest request = new CoreNetRequest(ApiUrls.BIKES_URL,
				new SessionCallback() {

					@Override
					public void onSession(Session session) {
						hideLoading();
						if (LogUtil.isSuccess(session)) {
							CarInfo carInfo = (CarInfo) session.getResponse()
									.getData();
							// Only the models KP01001 and KP01TEST are accepted; any other model,
							// or a null CarInfo, shows the wrong-scan toast and keeps the bind
							// panel.
							if ((carInfo != null && carInfo.getModel().equals(
									"KP01001"))
									|| (carInfo != null && carInfo.getModel()
											.equals("KP01TEST"))) {
								// Old preferences are cleared before the new car is saved. The car
								// number is then read back from the preferences into CarInfo
								// before it becomes global, and showBindState(false) switches to
								// the bound layout.
								CarPreferences.clear(getContext());
								CarPreferences.saveCarInfo(getContext(), bikeId,
										carInfo.getCarBluetoothNumber(),
										carInfo.getModel());
								carInfo.setCarNumber(CarPreferences
										.getCarNumber(getActivity()));
								AppParams.getInstance().setCarInfo(carInfo);
								showBindState(false);
							} else {
								ToastUtil.showToast(getActivity(),
										R.string.tips_false_scan);
							}
						} else {
							LogUtil.showError(getActivity(), session);
						}
					}
				});
		request.setMothed("post");
		request.put("bike_id", bikeId);
		request.put("type", 1L);
		RequestManager.getInstance().execute(request, new TypeToken<CarInfo>() {
		}.getType());
		showLoading();
	}

	/**
	 * 格式化档位信息
	 * 
	 */
	private String formatGear(String mdCode) {
		// Maps gear "0" to "N" and "3" to "S"; other codes pass through, so "2" shows "2". mdCode
		// must not be null.
		String formatMdCode = "";
		if (mdCode.equals("0")) {
			formatMdCode = "N";
		} else if (mdCode.equals("3")) {
			formatMdCode = "S";
		} else {
			formatMdCode = mdCode;
		}
		return formatMdCode;
	}

	/**
	 * Until this is called, bleManager is null and every Bluetooth button either does nothing or
	 * only opens the scanner.
	 */
	public void setBleManager(ActivityHelper bleManager) {
		this.bleManager = bleManager;
	}

	@Override
	public void onLeScanEnd(boolean isFound) {

	}

	@Override
	public void onConnected() {
		// After a new connection, values from any earlier connection are cleared until the next
		// onResponse refills them.
		resetViews();

	}

	@Override
	public void onDisconnected() {
		// A disconnect hides the loading view and lets the tip connect again; the last values stay
		// on screen.
		hideLoading();
		if (connectTipButton != null) {
			connectTipButton.setText(R.string.bicycle_disconnected);
			connectTipButton.setOnClickListener(this);
		}

	}

	@Override
	public void onConnectFailed() {
		// A failed connect leaves the same placeholders as a fresh connection.
		resetViews();

	}

	/**
	 * Hides loading, puts placeholders in battery, firmware and gear, and lets the tip button
	 * connect again. Each view is null-checked because Bluetooth callbacks can arrive before
	 * onCreateView.
	 */
	private void resetViews() {
		hideLoading();
		if (batteryProgress != null) {
			batteryProgress.setProgress(DEFAULT_LEVEL);
		}
		if (batteryText != null) {
			batteryText.setText("--");
		}
		if (firmwareVersionText != null) {
			firmwareVersionText.setText("--");
		}
		if (mdText != null) {
			mdText.setText("--");
		}
		if (connectTipButton != null) {
			connectTipButton.setText(R.string.bicycle_disconnected);
			connectTipButton.setOnClickListener(this);
		}

	}

	@Override
	public void onResponse(BlueToothResponseInfo btResponseInfo) {
		// Ignores responses without data, so the screen keeps its last values.
		if ((btResponseInfo != null && (btResponseInfo.getDa()) != null && btResponseInfo
				.getDa().size() > 0)) {
			updateBluetoothInfo(btResponseInfo);
		}
	}

	@Override
	public void onCheckFinish(boolean needUpdate) {

	}

	@Override
	public void onScanStopped() {

	}

	@Override
	public void onUpdateFinish(boolean success) {
		// After a successful firmware update the link is dropped and the views are reset; the user
		// reconnects to see new values.
		if (bleManager != null && success) {
			bleManager.disconnect();
			resetViews();
		}
	}

	@Override
	public void showDialog(Dialog dialog) {

	}

	@Override
	public void onCheckError() {
	}

	@Override
	public void onTimeout() {

	}

	public void showRidingDefaultDialog(Activity activity) {
		// Info dialog with a single OK button, which only dismisses it.
		ToastUtil
				.createDialog(activity,
						activity.getResources().getString(
								R.string.bicycle_set_riding_default_dialog_title),
						activity.getResources().getString(
								R.string.bicycle_set_riding_default_dialog_content),
						null, null, activity.getResources().getString(
								R.string.bltmanager_search_bl_dialog_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						}).show();

	}

	public void showDisconnectDialog(Activity activity) {
		String title = activity.getResources().getString(R.string.evtelio_tip);
		String strMessage = activity.getResources().getString(
				R.string.bicycle_disconnectcurrentbluetooth);
		String strPositive = activity.getResources().getString(
				R.string.bicycle_confirm);
		String strNegative = activity.getResources().getString(
				R.string.bicycle_cancel);

		// The negative button only dismisses. The positive button disconnects if still connected,
		// resets the views and then opens the scanner so another bike can be bound.
		ToastUtil.createDialog(activity, title,
				strMessage, strNegative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, strPositive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (bleManager != null && bleManager.isConnected()) {
							bleManager.disconnect();
							resetViews();
						}
						// 进入到车辆绑定界面
						openScanner();

						dialog.dismiss();
					}
				}).show();

	}

	/**
	 * 设置可点击的状态
	 * 
	 */
	private void setViewsUnclickable(boolean unclickable) {
		// Used while the bind panel is shown, so only the panel's bind button responds to taps.
		if (unclickable) {
			bikeParamLayout.setClickable(false);
			backButton.setClickable(false);
			cameraImage.setClickable(false);
			connectTipButton.setClickable(false);
			regulateImage.setClickable(false);
			regulateTipImage.setClickable(false);
			firmwareVersionLayout.setClickable(false);
		} else {
			bikeParamLayout.setClickable(true);
			backButton.setClickable(true);
			cameraImage.setClickable(true);
			connectTipButton.setClickable(true);
			regulateImage.setClickable(true);
			regulateTipImage.setClickable(true);
			firmwareVersionLayout.setClickable(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.log("--------BikeFragment onResume-------");
		// Recomputes isBound on every resume, so a login or bind done in another screen is picked
		// up. Any exception is only logged and leaves the previous value.
		try {
			String model = null;
			if (AppParams.getInstance().getCarInfo() != null) {
				model = AppParams.getInstance().getCarInfo().getModel();
			}
			isBound = (AppParams.getInstance().isLogin() && !TextUtils
					.isEmpty(model));
		} catch (Exception e) {
			LogUtil.log(e.getLocalizedMessage());
		}

		LogUtil.log("isBound bike?------------->" + isBound);
		// Ride totals are reloaded from the server on each resume while bound. It does not switch
		// away from the bind panel; that happens only in bindBike.
		if (isBound) {
			try {
				LogUtil.logValue("Car Number---------------->", AppParams
						.getInstance().getCarInfo().getCarNumber());
				loadBikeInfo(AppParams.getInstance().getCarInfo().getCarNumber());
			} catch (Exception e) {
				LogUtil.log(e.getLocalizedMessage());
			} 
		}
	}
}
