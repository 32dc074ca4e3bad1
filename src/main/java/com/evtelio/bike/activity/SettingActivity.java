/*
 * Shows and edits the signed-in rider's profile and bike settings on one screen: avatar, nickname,
 * gender, signature, phone, bound bike number, drive mode and software and firmware versions. Each
 * row opens a dialog, camera, gallery, scanner or update check through onClick. Profile edits are
 * made on a clone of the cached User and sent by updateUser, and the screen is rebuilt from the
 * server's answer. Avatar changes run through camera or gallery, then the system cropper, then
 * ImageUploader. Drive mode and firmware need a live Bluetooth link, and the link's first response
 * fills requestInfo and the shared AppParams values that refreshUI reads.
 */
package com.evtelio.bike.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.base.BaseDialogFragment.OnActionListener;
import com.evtelio.bike.bluetooth.BluetoothManager;
import com.evtelio.bike.bluetooth.BluetoothManager.BluetoothCallback;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.fragment.dialog.EditTextDialog;
import com.evtelio.bike.fragment.dialog.GenderChoiceDialog;
import com.evtelio.bike.fragment.dialog.SingleChoiceDialog;
import com.evtelio.bike.image.ImageDisplayHelper;
import com.evtelio.bike.manager.ActivityHelper;
import com.evtelio.bike.manager.LoginManager;
import com.evtelio.bike.manager.UpdateFirmwareManager;
import com.evtelio.bike.manager.UpdateFirmwareManager.UpdateListener;
import com.evtelio.bike.manager.UpdateSoftwareManager;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.pojo.BikeBlueToothInfo;
import com.evtelio.bike.pojo.BlueToothRequstInfo;
import com.evtelio.bike.pojo.BlueToothResponseInfo;
import com.evtelio.bike.pojo.CarInfo;
import com.evtelio.bike.pojo.SingleChoiceEntity;
import com.evtelio.bike.pojo.User;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.bike.util.FileUtil;
import com.evtelio.bike.util.ImageUploader;
import com.evtelio.bike.util.ImageUploader.UploadListener;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.StatisticsUtils;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.CircleImageView;
import com.evtelio.bike.view.LoadingDialog;
import com.evtelio.bike.zxing.activity.CaptureActivity;
import com.evtelio.kupper.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements OnClickListener {

	/**
	 * Value views filled by refreshUI; titleText is the header title.
	 */
	private TextView nickText, signText, sexText, phoneText, bikeNumText, driveModelText, softVersionText, firmwareText,
			titleText;
	private Button exitButton;
	private CircleImageView headIcon;

	/**
	 * Clickable row containers that bindListeners wires to this activity's onClick.
	 */
	private View iconLayout, nickLayout, sexLayout, signLayout, phoneLayout, bikeNumLayout, driveModelLayout,
			softVersionLayout, firmwareLayout;

	/**
	 * Dialogs are kept so that a second tap on a row does not open another copy while one is still
	 * visible.
	 */
	private GenderChoiceDialog avatarDialog;
	private GenderChoiceDialog genderDialog;
	private SingleChoiceDialog modelDialog;
	/**
	 * Cropped avatar from the crop result, shown in headIcon at once while the upload runs.
	 */
	private Bitmap croppedBitmap;
	/**
	 * Crop output file, created lazily in cropImage, and the file that uploadAvatar sends; it is
	 * deleted and reset to null after a successful upload.
	 */
	private File cacheFile;
	/**
	 * Profile shown on screen, read from AppParams or replaced by the server's response.
	 */
	private User user;
	private BluetoothManager bluetoothManager;
	/**
	 * Bike command template built from the first Bluetooth response and passed to changeModel when
	 * the drive mode is switched.
	 */
	private BlueToothRequstInfo requestInfo;
	/**
	 * Preselected gender index for the gender dialog: 1 for male, 0 otherwise.
	 */
	private int selectedGender;
	private LoadingDialog loadingDialog;
	/**
	 * Created on the thread that builds the activity, so the delayed refreshUI runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	private void initViews() {

		nickText = (TextView) findViewById(R.id.tv_setting_nick);
		signText = (TextView) findViewById(R.id.tv_setting_sign);
		sexText = (TextView) findViewById(R.id.tv_setting_sex);
		phoneText = (TextView) findViewById(R.id.tv_setting_phone);
		bikeNumText = (TextView) findViewById(R.id.tv_setting_bike_num);
		driveModelText = (TextView) findViewById(R.id.tv_setting_drive_model);
		firmwareText = (TextView) findViewById(R.id.tv_setting_firmware_version);
		softVersionText = (TextView) findViewById(R.id.tv_setting_soft_version);
		exitButton = (Button) findViewById(R.id.btn_exit);
		headIcon = (CircleImageView) findViewById(R.id.iv_header_icon);
		titleText = (TextView) findViewById(R.id.tv_header_title);

		iconLayout = findViewById(R.id.layout_icon);
		nickLayout = findViewById(R.id.layout_nick);
		sexLayout = findViewById(R.id.layout_sex);
		signLayout = findViewById(R.id.layout_sign);
		phoneLayout = findViewById(R.id.layout_phone);
		bikeNumLayout = findViewById(R.id.layout_bike_num);
		driveModelLayout = findViewById(R.id.layout_drive_model);
		softVersionLayout = findViewById(R.id.layout_soft_version);
		firmwareLayout = findViewById(R.id.layout_firmware_version);
	}

	private void bindListeners() {
		iconLayout.setOnClickListener(this);
		nickLayout.setOnClickListener(this);
		sexLayout.setOnClickListener(this);
		signLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		bikeNumLayout.setOnClickListener(this);
		driveModelLayout.setOnClickListener(this);
		softVersionLayout.setOnClickListener(this);
		firmwareLayout.setOnClickListener(this);
		exitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// A tap that ToastUtil treats as too soon after the last one is ignored, so two rapid taps
		// do not open two dialogs or start two requests.
		if (ToastUtil.isFastClick(v)) {// 防止频繁点击
			return;
		}

		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.layout_icon:
			showAvatarDialog();
			break;
		case R.id.layout_nick:
			try {
				// Nickname is limited to 12 characters, signature to 48 and phone to 11 digits
				// with a phone keyboard; these limits go to EditTextDialog as leftNumber.
				showEditDialog(v.getId(), getResources().getString(R.string.setting_layout_nick_hint), user.getNickname(), 12);
			} catch (Exception e) {
				LogUtil.log("find bug ---------", e.getLocalizedMessage());
			}
			break;
		case R.id.layout_sex:
			showGenderDialog();
			break;
		case R.id.layout_sign:
			showEditDialog(v.getId(), getResources().getString(R.string.setting_layout_sign_hint), user.getSignature(), 48);
			break;
		case R.id.layout_phone:
			showEditDialog(v.getId(), getResources().getString(R.string.setting_layout_phone_hint), user.getMobile(), InputType.TYPE_CLASS_PHONE, 11);
			break;
		case R.id.layout_bike_num:// 车辆编号插入
			// The scanner is started with code 4001, and its result is matched on the result code
			// in onActivityResult before bindBike is called.
			Intent intentCaptrue = new Intent();
			intentCaptrue.setClass(this, CaptureActivity.class);
			startActivityForResult(intentCaptrue, 4001);
			break;
		case R.id.layout_drive_model:
			// When no bike is connected, this tap only starts the connection flow and the mode
			// dialog does not open; the rider must tap again once connected.
			if (!bluetoothManager.isConnected()) {
				bluetoothManager.initConnection(this);// 初始化蓝牙连接模块
			} else {
				showDriveModelDialog();
			}
			break;
		case R.id.layout_soft_version:
			// The false flag is passed to the software update check started from this row.
			new UpdateSoftwareManager(this, false).requestUpdateInfo();
			break;
		case R.id.layout_firmware_version:
			if (!bluetoothManager.isConnected()) {
				bluetoothManager.initConnection(this);
			} else {
				// Firmware checks need a connected bike; on a successful update the row shows the
				// new version from AppParams, and when no update is offered a toast says the
				// firmware is current.
				UpdateFirmwareManager updateFirmwareManager = new UpdateFirmwareManager(this);
				updateFirmwareManager.setListener(new UpdateListener() {
					@Override
					public void onUpdateResult(boolean hasUpdated) {
						if (hasUpdated) {
							firmwareText.setText(AppParams.getInstance().getFirmwareVersion());
						}
					}

					@Override
					public void onFailure() {
						// do nothing
					}

					@Override
					public void onCheckResult(boolean hasUpdateTips) {
						if (!hasUpdateTips) {
							ToastUtil.showToast(SettingActivity.this, R.string.setting_toast_tip_firmware_latest);
						}
					}
				});
				updateFirmwareManager.requestFirmwareInfo();
			}
			break;
		case R.id.btn_exit:
			// On exit, the Bluetooth link is dropped first if open, then the login session is
			// cleared and the analytics profile is signed off.
			if (bluetoothManager.isConnected()) {
				ActivityHelper.getInstance(this).disconnectBluetooth(); // 程序退出后断掉蓝牙连接
			}
			new LoginManager(SettingActivity.this).logout();
			MobclickAgent.onProfileSignOff();
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches the full profile with a GET when none is cached; the loading dialog is created once,
	 * kept for later requests and made immune to outside taps.
	 */
	private void loadUserInfo() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}

		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();

		CoreNetRequest request = new CoreNetRequest(ApiUrls.USER_INFO_URL, new SessionCallback() {
			@Override
			public void onSession(Session session) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				if (LogUtil.isSuccess(session)) {
					User user = (User) session.getResponse().getData();
					AppParams.getInstance().setUser(user);
					SettingActivity.this.user = AppParams.getInstance().getUser();
					refreshUI();
					loadAvatar();
				} else {
					// On failure the server's message is shown when there is one; with no session,
					// no response or an empty message, a generic network error is shown.
					if (session == null || session.getResponse() == null || TextUtils.isEmpty(session.getResponse().getMessage())) {
						ToastUtil.showToast(context, R.string.network_connect_fail);
					} else {
						ToastUtil.showToast(context, session.getResponse().getMessage());
					}
				}
			}
		});

		request.setMothed("get");

		RequestManager.getInstance().execute(request, new TypeToken<User>() {
		}.getType());

	}

	/**
	 * Sends mobile, username, gender and signature from the given clone; the cached user is
	 * replaced only on success, so a failed request leaves the screen and AppParams unchanged.
	 */
	private void updateUser(final User user) {
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}

		CoreNetRequest request = new CoreNetRequest(ApiUrls.USER_UPDATE_URL, new SessionCallback() {
			@Override
			public void onSession(Session session) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				if (LogUtil.isSuccess(session)) {
					User tempUser = (User) session.getResponse().getData();
					// The server returns the stored avatar URL, which is copied onto the clone
					// before the clone becomes the cached user.
					if (tempUser != null) {// 返回数据中带回了里的头像地址
						user.setProfile_image_url(tempUser.getProfile_image_url());
					}
					AppParams.getInstance().setUser(user);
					SettingActivity.this.user = user;// 更新User对象 Profile_Image
					// The local image is cleared after a successful update, so a later profile
					// edit does not send it again, because the put below adds profile_image only
					// when it is non-null.
					SettingActivity.this.user.setProfile_image(null);// 此处删除图片
					refreshUI();
					loadAvatar();

					// RESULT_OK tells the caller that the profile changed.
					setResult(RESULT_OK);
				} else {
					LogUtil.handleError(SettingActivity.this, session); // 这里处理Session中的错误信息
				}
			}
		});

		request.setMothed("post");
		if (user != null) {
			request.put("mobile", user.getMobile());
			request.put("username", user.getNickname());
			request.put("gender", user.getGender());
			request.put("signature", user.getSignature());
			if (user.getProfile_image() != null) {// 此时文件不为空
				request.put("profile_image", user.getProfile_image());
			}
		}

		RequestManager.getInstance().execute(request, new TypeToken<User>() {
		}.getType());
	}

	/**
	 * Binds the scanned bike id with type 1 and saves the bike's Bluetooth number and model
	 * locally; the row then shows the stored car number, or a scan prompt if none was saved.
	 */
	private void bindBike(final String bikeId) {
		CoreNetRequest request = new CoreNetRequest(ApiUrls.BIKES_URL, new SessionCallback() {
			@Override
			public void onSession(Session session) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				if (LogUtil.isSuccess(session)) {
					CarInfo carInfo = (CarInfo) session.getResponse().getData();
					if (carInfo != null) {
						CarPreferences.saveCarInfo(SettingActivity.this, bikeId, carInfo.getCarBluetoothNumber(),
								carInfo.getModel());
						if (!TextUtils.isEmpty(CarPreferences.getCarNumber(SettingActivity.this))) {
							bikeNumText.setText(CarPreferences.getCarNumber(SettingActivity.this));
						} else {
							bikeNumText.setText(R.string.setting_tv_tip_pls_scan);
						}
					}
				} else {
					LogUtil.handleError(SettingActivity.this, session); // 这里处理Session中的错误信息
				}
			}
		});

		request.setMothed("post");
		request.put("bike_id", bikeId);
		request.put("type", 1L);

		RequestManager.getInstance().execute(request, new TypeToken<CarInfo>() {
		}.getType());

		// The loading dialog is shown after the request is queued, and the callback dismisses it
		// only if it is still showing.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.show();
	}

	/**
	 * Rebuilds every row from the user plus CarPreferences, AppParams and the Bluetooth state, and
	 * does nothing while user is null.
	 */
	private void refreshUI() {
		if (user != null) {
			LogUtil.log("refeshUI ---> user :" + user.getGender());

			titleText.setText(R.string.set_settings);
			nickText.setText(user.getNickname());
			// Gender "1" shows as male and any other value, including "0", shows as female.
			if (user.getGender().equals("1")) {
				sexText.setText(R.string.man);
			} else {
				sexText.setText(R.string.female);
			}

			signText.setText(user.getSignature());
			phoneText.setText(user.getMobile());

			if (!TextUtils.isEmpty(CarPreferences.getCarNumber(this))) {
				bikeNumText.setText(CarPreferences.getCarNumber(this));
			} else {
				bikeNumText.setText(R.string.setting_tv_tip_pls_scan);
			}

			driveModelText.setText(getDriveModelName());
			firmwareText.setText(getFirmwareText());
			softVersionText.setText(LogUtil.getVersionName(this));
		}
	}

	private void showGenderDialog() {
		// Items are id 0 female and id 1 male; the chosen id is written as both the string gender
		// and the numeric gender_id on a clone, and updateUser sends it.
		if (genderDialog == null || !genderDialog.isVisible()) {
			List<SingleChoiceEntity> itemList = new ArrayList<SingleChoiceEntity>(2);
			itemList.add(new SingleChoiceEntity(0, getResources().getString(R.string.female)));
			itemList.add(new SingleChoiceEntity(1, getResources().getString(R.string.man)));
			genderDialog = GenderChoiceDialog.newInstance();
			genderDialog.setActionListener(new OnActionListener() {
				@Override
				public void onAction(Bundle args, String tag) {
					if (args != null) {
						SingleChoiceEntity item = (SingleChoiceEntity) args.getSerializable("item");
						if (item != null) {
							LogUtil.log("item.getName() : " + item.getName());
							User clone = user.clone();
							clone.setGender(item.getId() + "");

							clone.setGender_id(item.getId());
							updateUser(clone);
						}
					}
				}
			});

			// The current label is compared with the male word in each supported language to
			// preselect the dialog; any other text preselects female.
			if (sexText.getText().equals("男") || sexText.getText().equals("male") || sexText.getText().equals("남")) {
				selectedGender = 1;
			} else {
				selectedGender = 0;
			}

			Bundle bundle = new Bundle();
			bundle.putSerializable("list", (Serializable) itemList);
			bundle.putSerializable("gender", selectedGender);
			genderDialog.setArguments(bundle);
			genderDialog.show(getSupportFragmentManager(), "SingleChoiceFragmentDialog");
		}
	}

	private void showDriveModelDialog() {
		// Item ids 0 and 1 match the codes getDriveModelName maps; choosing one updates AppParams
		// and the label at once, then sends the mode to the bike using requestInfo.
		if (modelDialog == null || !modelDialog.isVisible()) {
			List<SingleChoiceEntity> itemList = new ArrayList<SingleChoiceEntity>(2);
			itemList.add(new SingleChoiceEntity(0, getResources().getString(R.string.setting_save_model)));
			itemList.add(new SingleChoiceEntity(1, getResources().getString(R.string.setting_quick_model)));
			modelDialog = SingleChoiceDialog.newInstance();
			modelDialog.setActionListener(new OnActionListener() {
				@Override
				public void onAction(Bundle args, String tag) {
					if (args != null) {
						SingleChoiceEntity item = (SingleChoiceEntity) args.getSerializable("item");
						if (item != null) {
							AppParams.getInstance().setMd(item.getId() + "");// 切换车模式
							driveModelText.setText(item.getName());
							bluetoothManager.changeModel(requestInfo, item.getId());
						}
					}
				}
			});

			Bundle bundle = new Bundle();
			bundle.putSerializable("list", (Serializable) itemList);
			modelDialog.setArguments(bundle);
			modelDialog.show(getSupportFragmentManager(), "SingleChoiceFragmentDialog");
		}
	}

	private void showAvatarDialog() {
		// Item 0 starts the camera with request code 201 and item 1 the gallery with 200; both
		// results go on to cropImage.
		if (avatarDialog == null || !avatarDialog.isVisible()) {
			List<SingleChoiceEntity> itemList = new ArrayList<SingleChoiceEntity>(2);
			itemList.add(new SingleChoiceEntity(0, getResources().getString(R.string.setting_head_select_camera)));
			itemList.add(new SingleChoiceEntity(1, getResources().getString(R.string.setting_head_select_pic)));
			avatarDialog = GenderChoiceDialog.newInstance();
			avatarDialog.setActionListener(new OnActionListener() {
				@Override
				public void onAction(Bundle args, String tag) {
					if (args != null) {
						SingleChoiceEntity item = (SingleChoiceEntity) args.getSerializable("item");
						if (item != null) {
							LogUtil.log("item.getName() : " + item.getName());

							switch (item.getId()) {
							case 0:
								Intent input = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes to the fixed path from getCameraImagePath only
								// when external storage is ready; the 201 handler reads the same
								// path back.
								if (FileUtil.isExternalStorageReady()) {
									input.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCameraImagePath())));
								}

								startActivityForResult(input, 201); // 开启相机获取图片
								break;
							case 1:
								Intent pic = new Intent(Intent.ACTION_PICK);
								pic.setType("image/*");
								startActivityForResult(pic, 200);// 开启图库获取图片
								break;
							default:
								break;
							}
						}
					}
				}
			});
			Bundle bundle = new Bundle();
			bundle.putSerializable("list", (Serializable) itemList);
			avatarDialog.setArguments(bundle);
			avatarDialog.show(getSupportFragmentManager(), "SingleChoiceFragmentDialog");
		}
	}

	/**
	 * 填写昵称或地址等
	 * 
	 * @param viewId
	 *            对应的layout的id
	 * @param hint
	 *            点开dialog时的提示信息
	 * @param content
	 *            显示的内容
	 * @param leftNumber
	 *            能填入的最大字符数
	 */
	private void showEditDialog(int viewId, String hint, String content, int leftNumber) {
		showEditDialog(viewId, hint, content, InputType.TYPE_CLASS_TEXT, leftNumber);
	}

	/**
	 * 填写昵称或地址等
	 * 
	 * @param viewId
	 *            对应的layout的id
	 * @param hint
	 *            点开dialog时的提示信息
	 * @param content
	 *            显示的内容
	 * @param leftNumber
	 *            能填入的最大字符数
	 */
	private void showEditDialog(final int viewId, String hint, final String content, int inputType, int leftNumber) {
		// Chosen text comes back under "content"; it is applied only when it differs from the
		// shown value, so confirming unchanged text sends no request.
		EditTextDialog dialog = EditTextDialog.newInstance();
		Bundle bundle = new Bundle();
		bundle.putString("hint", hint);
		bundle.putString("content", content);
		bundle.putInt("leftNumber", leftNumber); // 设置最多填写的字仿数目
		bundle.putInt("InputType", inputType);
		dialog.setArguments(bundle);
		dialog.show(getSupportFragmentManager(), "EditeFragmentDialog");

		dialog.setActionListener(new OnActionListener() {
			@Override
			public void onAction(Bundle args, String tag) {
				if (args != null) {
					String item = args.getString("content");
					if (!item.equals(content)) {
						User clone = user.clone();

						// viewId picks which field of the clone gets the new text; for an unknown
						// id, updateUser still runs with the unchanged clone.
						switch (viewId) {
						case R.id.layout_nick:
							LogUtil.log("layout_nick : " + item);
							clone.setNickname(item);
							break;
						case R.id.layout_sign:
							LogUtil.log("layout_sign : " + item);
							clone.setSignature(item);
							break;
						case R.id.layout_phone:
							LogUtil.log("layout_phone : " + item);
							clone.setMobile(item);
							break;
						default:
							break;
						}

						updateUser(clone);
					}
				}
			}
		});
	}

	/**
	 * Request codes drive the avatar steps (200 gallery, 201 camera, 202 crop); the second switch
	 * then routes bike scan (4001) and Bluetooth device pick (4004) by result code, so both
	 * switches can run for one call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.log("SettingActivity ----> requestCode :" + requestCode);
		switch (requestCode) {
		case 200:// 获取相册数据
			LogUtil.log("SettingActivity ----> 获取画廊中的图片");
			if (data != null) {
				Uri imagePath = data.getData();
				LogUtil.log("SettingActivity ----> gallery imagePath is ：" + imagePath);
				cropImage(imagePath);
			} else {
				LogUtil.log("SettingActivity ----> gallery data is null.");
			}
			break;

		case 201:// 获取拍照数据
			// A cancelled capture stops here, so no crop runs on a stale file at the camera path.
			if (resultCode != RESULT_OK) {
				break;
			}
			if (FileUtil.isExternalStorageReady()) {
				Uri imagePath = Uri.fromFile(new File(getCameraImagePath()));
				LogUtil.log("SettingActivity ----> camera imagePath is :" + imagePath);
				cropImage(imagePath);
			} else {
				ToastUtil.showToast(this, R.string.update_soft_manager_no_sdcard);
			}
			break;
		case 202:// 获取剪切后的数据
			LogUtil.log("SettingActivity ----> 获取剪切后的图片");
			try {
				if (data != null) {
					// The cropper's returned bitmap is shown in the header, while the file at
					// cacheFile is what gets uploaded.
					croppedBitmap = (Bitmap) data.getParcelableExtra("data");
					LogUtil.log("cacheImg. : " + cacheFile.getCanonicalPath());
					uploadAvatar(cacheFile.getCanonicalPath());
					headIcon.setImageBitmap(croppedBitmap);
				} else {
					LogUtil.log("SettingActivity ----> cacheImg is null!!!!");
				}
			} catch (Exception e) {
				LogUtil.log("SettingActivity ----> err :" + e.toString());
				e.printStackTrace();
			}
			break;
		}

		switch (resultCode) {
		case 4001:
			if (data != null) {
				String carNumber = data.getStringExtra("result"); // 扫描得到的车辆编号
				LogUtil.log("carNumber : " + carNumber);
				this.bindBike(carNumber);
			}
			break;
		case 4004:
			if (data != null) {
				LogUtil.log("SettingActivity -----> scan ble.");
				String address = data.getStringExtra("address");
				String name = data.getStringExtra("name");

				// The picked device's address and name are stored globally before connecting, and
				// the success toast reads the name back from AppParams.
				AppParams.getInstance().setBTAddress(address);
				AppParams.getInstance().setBTName(name);
				LogUtil.log("SettingActivity -----> ble address : " + address + " / name : " + name);

				if (bluetoothManager != null) {
					// An empty address skips the connection, so the loading dialog is never shown
					// for it.
					if (!TextUtils.isEmpty(address)) {
						if (loadingDialog == null) {
							loadingDialog = new LoadingDialog(this);
						}

						loadingDialog.setCanceledOnTouchOutside(false);
						loadingDialog.show();
						bluetoothManager.connect(this, address, new BluetoothCallback() {
							@Override
							public void onStatus(boolean success) {
							}

							@Override
							public void onStart() {
							}

							@Override
							public void onConnected() {
								LogUtil.log("SettingActivity ------> onConnected");
								if (loadingDialog != null && loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
								bluetoothManager.setConnected(true);

								String connectBLE = getResources().getString(R.string.main_toast_tips_connect_success);
								ToastUtil.showToast(SettingActivity.this, connectBLE + ":\n" + AppParams.getInstance().getBTName());
							}

							@Override
							public void onResponse(BlueToothResponseInfo responseInfo, String type) {
								if (responseInfo == null) {
									return;
								}

								LogUtil.log("SettingActivity ------> " + responseInfo.toString());
								if (loadingDialog != null && loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}

								if (requestInfo == null) {
									requestInfo = new BlueToothRequstInfo();
								}

								// Only the first entry of the response list is read; its lt and ge
								// values and the response's md and ve fill the command template,
								// with st fixed to "0".
								BikeBlueToothInfo bikeBlueToothInfo = responseInfo.getDa().get(0);
								requestInfo.setLt(bikeBlueToothInfo.getLt());
								requestInfo.setSt("0");
								requestInfo.setGe(bikeBlueToothInfo.getGe() + "");
								requestInfo.setMd(responseInfo.getMd());
								requestInfo.setVe(responseInfo.getVe());

								// The bike's reported mode and firmware version are written to
								// AppParams, and the mode also to CarPreferences, so refreshUI
								// shows them.
								AppParams.getInstance().setMd(responseInfo.getMd());// 根据ble返回的数据更新存储的model数据，同时更新全局的存储model数据
								CarPreferences.setMdCode(SettingActivity.this, responseInfo.getMd());
								AppParams.getInstance().setFirmwareVersion(responseInfo.getVe());// 蓝牙传回的固件版本
								//更新UI
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										refreshUI();
									}
								}, 700);
							}

							@Override
							public void onDisconnected() {
								if (loadingDialog != null && loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
							}
						});
					}
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Asks the system cropper for a square 1:1, 500×500 PNG written to cacheFile instead of
	 * returned inline; the result arrives as request 202.
	 */
	private void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true);
		// 设置宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 设置裁剪图片宽高
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		// 是否去除面部检测
		intent.putExtra("noFaceDetection", true);
		// 返回数据
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

		// cacheFile is reused across crops until a successful upload deletes it and resets it to
		// null.
		if (cacheFile == null) {
			cacheFile = new File(getCropImagePath());
		}

		LogUtil.log("SettingActivity ----> crop outPut path :" + cacheFile.getPath());

		// 裁剪图片保存的路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cacheFile));
		// 开启裁剪程序
		startActivityForResult(intent, 202);
	}

	private String getDriveModelName() {
		String modelName;
		// Mode code 0 maps to the safe mode label, 1 to quick mode and any other code to a prompt
		// to pick a mode.
		switch (AppParams.getInstance().getMd()) {
		case 0:
			modelName = getResources().getString(R.string.setting_save_model);
			break;
		case 1:
			modelName = getResources().getString(R.string.setting_quick_model);
			break;
		default:
			modelName = getResources().getString(R.string.setting_pls_select_model);
			break;
		}

		return modelName;
	}

	private String getFirmwareText() {
		// The stored firmware version is shown only when the bike is connected and the reported
		// version is not "0"; otherwise a connect-to-read hint is shown.
		return bluetoothManager != null && bluetoothManager.isConnected() && !AppParams.getInstance().getVe().equals("0") ? AppParams.getInstance().getFirmwareVersion() : getResources()
				.getString(R.string.setting_tips_connect_bike_and_get_firmversion);
	}

	/**
	 * Uploads the cropped file as multipart field profile_image, with the current nickname as
	 * username, to the same update endpoint updateUser uses.
	 */
	private void uploadAvatar(String imagePath) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.show();

		ImageUploader uploader = ImageUploader.getInstance();
		uploader.setUploadListener(new UploadListener() {
			@Override
			public void onStatusChanged(int status) {

			}

			@Override
			public void onProgress(int status) {

			}

			@Override
			public void onUploadDone(int responseCode, String responseData) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				LogUtil.log("onUploadDone ----> responseCode" + responseCode + " / message :" + responseData);

				// Any response code other than 1 counts as failure and shows a network toast on
				// the UI thread.
				if (responseCode != 1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showToast(SettingActivity.this, R.string.network_connect_fail);
						}
					});
				} else {

					setResult(RESULT_OK);

					if (cacheFile != null) {
						cacheFile.delete();
						cacheFile = null;
					}

					// Both image caches are cleared so the new avatar is fetched again rather than
					// served from the cache.
					ImageLoader.getInstance().clearDiscCache();
					ImageLoader.getInstance().clearMemoryCache();

					try {
						JSONObject object = new JSONObject(responseData);
						if (object.has("profile_image_url")) {
							// The new URL is written into the activity's user field, which the
							// listener sees because the local user below is declared after it, and
							// the avatar reload is posted to the UI thread.
							user.setProfile_image_url(object.get("profile_image_url").toString());

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadAvatar();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// The nickname comes from the globally cached user, not from this screen's user field.
		User user = AppParams.getInstance().getUser();

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("username", user.getNickname());

		uploader.upload(imagePath, "profile_image", ApiUrls.USER_UPDATE_URL, paramsMap);
	}

	/**
	 * Builds the cache dir plus nickname plus ".png" and adds a slash when needed; for a cache dir
	 * "/c" and nickname "rider" this gives "/c/rider.png". With no user, an empty string is
	 * returned.
	 */
	private String getCropImagePath() {
		String path = "";
		if (AppParams.getInstance().getUser() != null) {
			path = FileUtil.getCacheDirectory();
			if (!path.endsWith("/")) {
				path += "/";
			}
			path += AppParams.getInstance().getUser().getNickname() + ".png";
		}

		return path;
	}

	/**
	 * Same rule as getCropImagePath, with an "_input.png" suffix so the camera shot and the crop
	 * never share a file; for "/c" and "rider" this gives "/c/rider_input.png".
	 */
	private String getCameraImagePath() {
		String path = "";
		if (AppParams.getInstance().getUser() != null) {
			path = FileUtil.getCacheDirectory();
			if (!path.endsWith("/")) {
				path += "/";
			}
			path += AppParams.getInstance().getUser().getNickname() + "_input.png";
		}

		return path;
	}

	private void loadAvatar() {
		// The avatar URL is the base API URL followed by the profile path; a null path or the
		// server's default avatar path shows the bundled icon instead.
		String avatar = "";
		if (user != null) {
			avatar = ApiUrls.DEFAULT_BASE_URL + user.getProfile_image_url();
		}
		if (user == null || user.getProfile_image_url() == null || user.getProfile_image_url().equals("/img/admin/avatar.png")) {
			LogUtil.log("------默认头像-----");
			headIcon.setImageDrawable(getResources().getDrawable(R.drawable.kupper_icon));
		} else {
			LogUtil.log("display imagepath :" + avatar);
			ImageLoader.getInstance().displayImage(avatar, headIcon, ImageDisplayHelper.getInstance().buildOptionsWithStub(false, R.color.actionbar_bg_s),
					ImageDisplayHelper.createListener());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);

		// Views must be bound before user is read, because both loadAvatar and refreshUI below
		// write into them.
		initViews();
		bindListeners();

		user = AppParams.getInstance().getUser();

		bluetoothManager = BluetoothManager.getInstance(this);

		StatisticsUtils.onResume(context);

		// When a cached user exists but has no data, the profile is fetched again; otherwise the
		// cached data is shown at once without a request.
		if (user == null || !user.hasData()) {
			loadUserInfo();
		} else {
			loadAvatar();
			refreshUI();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatisticsUtils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatisticsUtils.onPause(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch is passed to StatisticsUtils before normal dispatch, and the return value of
		// the normal dispatch is kept.
		StatisticsUtils.dispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	}
}
