/*
 * Runs the ride control screen. The play button toggles a ride: starting shows a loading dialog,
 * asks the ActivityHelper to start riding and begins route recording, while ending stops
 * recording, builds a history record and resets the display. Bluetooth responses arrive through
 * onResponse and go to updateRideData, which starts the chronometer on the first riding response,
 * debounces assist-level changes, adds up distance and shows the battery. The host activity
 * forwards touches to onTouch, where vertical flings step the assist level. The fields isRiding,
 * isTimerStarted, assit and totalKm carry the ride state across these callbacks, and
 * onHiddenChanged, onFling and updateRideData use bikeManager without a null check, so
 * setBikeManager must have been called first.
 */
package com.evtelio.bike.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evtelio.bike.activity.HistoryInfoActivity;
import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.activity.LoginActivity;
import com.evtelio.bike.base.BaseFragment;
import com.evtelio.bike.manager.ActivityHelper;
import com.evtelio.bike.manager.RideTimer;
import com.evtelio.bike.map.LocationActivity;
import com.evtelio.bike.map.NavigateGoogleMapActivity;
import com.evtelio.bike.map.NavigateMapActivity;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.pojo.Assit;
import com.evtelio.bike.pojo.BikeBlueToothInfo;
import com.evtelio.bike.pojo.BikeHistoryDetailInfo;
import com.evtelio.bike.pojo.BlueToothResponseInfo;
import com.evtelio.bike.bluetooth2.BluetoothCallback;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.RandomUtils;
import com.evtelio.bike.util.ScreenUtils;
import com.evtelio.bike.util.NumberFormatUtil;
import com.evtelio.bike.util.nav.NavDirection;
import com.evtelio.bike.util.nav.NavDirectionListener;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.ColorArcProgressBar2;
import com.evtelio.bike.view.LoadingDialog;
import com.evtelio.bike.view.SpeedProgressBar2;
import com.evtelio.kupper.R;

public class ControlFragment extends BaseFragment implements GestureDetector.OnGestureListener,
        HomeActivity.TouchListener, BluetoothCallback, RideTimer.TickListener {

    private View rootView;
    private Button btnPlay,btnNavigate;
    private ColorArcProgressBar2 roundProgressBar;
    private SpeedProgressBar2 speedProgressBar;
    private TextView tvAssit, tvSpeed, tvKm, tvAssitTip, tvBattery;

    /**
     * Current assist level shown on the arc. It starts at CLOSE, is stepped by changeAssit, is
     * replaced by updateRideData after two differing bike reports in a row, and goes back to CLOSE
     * in endDriving.
     */
    private Assit assit = Assit.CLOSE;
    /**
     * Wraps the Chronometer from the layout; its tick callback arrives in onTick, which does
     * nothing.
     */
    private RideTimer timerManager;
    private GestureDetector gestureDetector;
    private ActivityHelper bikeManager;
    private View layoutBottom, layoutProgress, layoutRoot, layoutSpeed, batteryUnitView;
    private ImageView ivNavTip;
    private HomeActivity mActivity;
    private LoadingDialog loadingDialog;

    /**
     * False from startDriving until the first response that reports riding, which starts the timer
     * and sets it to true. endDriving also sets it to true so that no later response restarts the
     * timer.
     */
    private boolean isTimerStarted;
    /**
     * The fragment's own ride flag, flipped only by the play button and endDriving; it is separate
     * from bikeManager.isRiding().
     */
    private boolean isRiding = false;


    private Animation speedAnim;
    /**
     * Navigation intent built on the first navigate click and reused afterwards, so its target
     * activity stays the one chosen that first time.
     */
    private Intent intent;

    /**
     * Number of consecutive responses whose gear differs from the level currently shown.
     */
    private int assitChangeCount;

    private long lastTime = 0;
    private boolean isActive = false;

	private static final double DEFAULT_SPEED = 30;

    /**
     * Kilometres added up from speed samples during the current ride; showCreateHistory reads it
     * and endDriving sets it back to zero.
     */
    private double totalKm;
    private double speed;

    /**
     * Icon picked by the last direction, where 0 means hide; a direction with no matching case
     * keeps the previous value.
     */
    private int navIconRes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means the fragment can only be hosted by HomeActivity; any other host throws
        // ClassCastException here.
        mActivity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout params on the XML root are not resolved
        // against the container.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_control, null);

        // The detector only sees events that the host passes in through onTouch.
        gestureDetector = new GestureDetector(mActivity.getApplicationContext(), this);

        initViews(rootView);

        layoutRoot.setBackgroundColor(getResources().getColor(R.color.kupper_control_page_background_black));
        // The navigate button stays inert and gray until a ride starts; this also undoes the
        // listener that initViews attached.
        setNavButtonEnabled(false);

        return rootView;
    }

    //配置界面样式
    private void initViews(View v) {
        // Finds every view, sets up the timer and the progress-bar ranges, and wires the click
        // listeners to this fragment.
        Chronometer timer = (Chronometer) v.findViewById(R.id.timer);
        timerManager = new RideTimer(timer, this);

        layoutSpeed = v.findViewById(R.id.layout_speed);
        layoutBottom = v.findViewById(R.id.layout_bottom);
        tvAssit = (TextView) v.findViewById(R.id.tv_assit);
        tvSpeed = (TextView) v.findViewById(R.id.tv_speed);
        tvKm = (TextView) v.findViewById(R.id.tv_km);
        tvAssitTip = (TextView) v.findViewById(R.id.tv_assit_tip);
        tvBattery = (TextView) v.findViewById(R.id.tv_battery);
        roundProgressBar = (ColorArcProgressBar2) v.findViewById(R.id.roundProgressbar);
        speedProgressBar = (SpeedProgressBar2) v.findViewById(R.id.speedProgressbar);
        // The arc covers assist levels 0 to 3; the speed bar's maximum of 300 is the scale for the
        // getIntSp values that updateRideData passes to it.
        roundProgressBar.setMaxValue(3);
        speedProgressBar.setMaxValue(3 * 100);
        btnPlay = (Button) v.findViewById(R.id.btn_play);
        btnNavigate = (Button) v.findViewById(R.id.btn_navigate);
        layoutProgress = v.findViewById(R.id.layout_progress);
        batteryUnitView = v.findViewById(R.id.tv_battery_unit);
        layoutRoot = v.findViewById(R.id.layout_root);
        layoutRoot.setBackgroundColor(getResources().getColor(R.color.kupper_control_page_background_black));

        ivNavTip = (ImageView) v.findViewById(R.id.tv_control_nav_tip);

        btnPlay.setOnClickListener(this);
        btnNavigate.setOnClickListener(this);
        v.findViewById(R.id.btn_find_bike).setOnClickListener(this);
        if (AppParams.getInstance().getCarInfo() != null) {
        }
    }

    /**
     * Does nothing unless the stored car info has a non-empty model, and drops repeated fast
     * clicks before handling the button.
     */
    @Override
    public void onClick(View v) {
        if (!isBikeBound()) {

            LogUtil.log("ControlFragment ---> onCLick, is not bound bike!!!!");
            return;
        }

        if (ToastUtil.isFastClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_play:
                //无论车是否连接上，都应能运行到这一步
                //1、判断是否登录
                if (!AppParams.getInstance().isLogin()) {
                    // Request 4003 comes back to onActivityResult, which refreshes the bike state
                    // after login.
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.putExtra("fromActivity", 30011);
                    startActivityForResult(intent, 4003);
                } else {
                    //2、判断连接状态
                    if (bikeManager == null || bikeManager.isConnected() || bikeManager.isReconnecting()) {
                        if (roundProgressBar.isAnimating()) {
                            // 进度动画中不响应
                        } else if (isRiding) {
                            mActivity.showBottomBar();
                            ScreenUtils.allowScreenOff(getActivity());
                            // Recording is stopped before endDriving so that finish() and the
                            // history record see a closed point list.
                            application.getLocationManager().setRecording(false);
                            application.getLocationManager().stopRouteLocation();
                            endDriving();
                            setNavButtonEnabled(false);
                            showNavDirection(NavDirection.END_NAVIGATION);
                        } else {
                            mActivity.hideBottomBar();
                            ScreenUtils.keepScreenOn(getActivity());
                            // The route record is cleared before recording is switched on, so the
                            // new ride starts with an empty point list.
                            startDriving();
                            setNavButtonEnabled(true);
                            application.getLocationManager().clearRouteRecord();
                            application.getLocationManager().setRecording(true);
                            application.getLocationManager().startRouteRecording();
                        }
                    } else {
                        // Only the scan is started here; no ride begins until the button is
                        // pressed again once connected.
                        bikeManager.startScan(getActivity());
                    }

                }
                break;
            case R.id.btn_navigate:
                //1，连接上车，点击后到到导航地图界面

                if (bikeManager != null && bikeManager.isRiding()) {
                    // Navigation is offered only while the manager reports riding. If Play
                    // services are unavailable, or the user prefers the default map,
                    // NavigateMapActivity opens; otherwise NavigateGoogleMapActivity opens. Every
                    // branch uses request 50003.
                    int installed = GooglePlayServicesUtil
                            .isGooglePlayServicesAvailable(getActivity());
                    // Play service is missing or needs to be updated.
                    if (installed != ConnectionResult.SUCCESS) {
                        if (intent == null) {
                            intent = new Intent();
                            intent.setClass(getActivity(),
                                    NavigateMapActivity.class);
                        }
                        startActivityForResult(intent, 50003);
                    } else if (application.preferDefaultMap()) {
                        if (intent == null) {
                            intent = new Intent();
                            intent.setClass(getActivity(),
                                    NavigateMapActivity.class);
                        }
                        startActivityForResult(intent, 50003);

                    } else {
                        if (intent == null) {
                            intent = new Intent();
                            intent.setClass(getActivity(),
                                    NavigateGoogleMapActivity.class);
                        }
                        startActivityForResult(intent, 50003);
                    }
                }
                break;
            case R.id.btn_find_bike:
                startActivity(new Intent(getActivity(), LocationActivity.class));
                break;
            default:
                break;
        }

    }

    /**
     * Shows the loading dialog, which onResponse, onConnectTimeOut, onDisconnected, showDialog or
     * onTimeout later dismisses. It also clears isTimerStarted so that the next riding response
     * starts the chronometer.
     */
    private void startDriving() {


        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
        }
        loadingDialog.show();
        loadingDialog.setCanceledOnTouchOutside(false);

        if (bikeManager != null) {
            bikeManager.startRiding();
        }
        isTimerStarted = false;
        isRiding = true;

    }


    /**
     * Stopping navigation, finishing location and creating history happen only while the link is
     * up or reconnecting and the manager still reports riding. The display reset below happens in
     * every case.
     */
    private void endDriving() {
        LogUtil.log("ControlFragment ----> endDriving()");

        if (bikeManager != null && (bikeManager.isConnected() || bikeManager.isReconnecting())) {

            if (bikeManager.isRiding()) {
                application.getNaviManager().stopNavigation();
                application.getLocationManager().finish();
                // History is built before totalKm is cleared and the timer stopped further down,
                // because it reads both of them.
                showCreateHistory();
            }

            bikeManager.stopRiding();
        }

        assit = Assit.CLOSE;
        roundProgressBar.setCurrentValue(assit.getId());
        timerManager.stop();

        btnPlay.setText(R.string.control_start);
        roundProgressBar.setOnClickListener(null);

        tvAssit.setText(assit.getValue());
        tvAssitTip.setText(assit.getTip());

        tvKm.setText("0.0 km");
        speedProgressBar.setCurrentValue(0);
        speed = 0;
        totalKm = 0;
        tvSpeed.setText(speed + "");

        showNavDirection(NavDirection.END_NAVIGATION);
        // Set to true so that a response arriving after the ride has ended cannot start the timer
        // again.
        isTimerStarted = true;
        isRiding = false;
    }

    /**
     * Loads the animation on first use and starts it only if this instance has not already been
     * started.
     */
    private void startSpeedAnim() {
        if (speedAnim == null) {
            speedAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.speed_anim);
        }

        if (!speedAnim.hasStarted() && layoutSpeed != null) {

            speedAnim.start();
            layoutSpeed.startAnimation(speedAnim);
        }
    }


    private void stopSpeedAnim() {
        if (layoutSpeed != null && speedAnim != null) {

            speedAnim.cancel();
            layoutSpeed.clearAnimation();

            // Dropping the instance makes the next startSpeedAnim load a fresh animation instead
            // of reusing the cancelled one.
            speedAnim = null;
        }
    }


    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtil.log("ControlFragment ---> hidden :" + hidden);

        if (!hidden) {

            if (AppParams.getInstance().getCarInfo() != null) {
            }

            if (!bikeManager.isConnected()) {
                resetBattery();
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isTimerStarted = false;

        isActive = false;
    }

    private void refreshBikeState() {
        if (bikeManager != null) {
            bikeManager.refresh();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        LogUtil.log("ControlFragment ----> resultCode :" + resultCode);
        switch (requestCode) {
            case 4002:
                // The ride is ended before disconnecting, because endDriving only stops the ride
                // and saves history while the link is still up.
                if (data != null && data.getBooleanExtra("is_signout", false)) {
                    LogUtil.log("ControlFragment -----> user is exited.");
                    endDriving();
                    if (bikeManager != null) {
                        bikeManager.disconnect();
                    }
                }
                break;
            case 4003:
                LogUtil.log("ControlFragment -----> user is login.");
                refreshBikeState();
                break;
            case 4004:
                LogUtil.log("ControlFragment -----> scan ble.");
                if (data != null) {
                    // The address and name are saved even when empty, but a connection is tried
                    // only for a non-empty address and a non-null manager.
                    String address = data.getStringExtra("address");
                    String name = data.getStringExtra("name");
                    AppParams.getInstance().setBTAddress(address);
                    AppParams.getInstance().setBTName(name);
                    LogUtil.log("ControlFragment -----> ble address : " + address + " / name : " + name);
                    if (bikeManager != null && !TextUtils.isEmpty(address)) {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(getActivity());
                        }
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.show();
                        bikeManager.connect(address);
                    }
                }
                break;
            case 50003:

                if (resultCode == Activity.RESULT_OK) {
                    // 导航返回且车辆未断开时，继续记录并显示导航方向
                    if ((data == null) || !data.getBooleanExtra("bikeDisconnect", false)) {
                        application.getLocationManager().resume();
                        // A new listener is registered on each return from navigation, so later
                        // directions from the navigation manager update the tip icon on this
                        // screen.
                        application.getNaviManager().setDirectionListener(new NavDirectionListener() {
                            @Override
                            public void onDirection(NavDirection direction) {
                                showNavDirection(direction);
                            }
                        });

                    }

                }
                break;
            default:
                break;

        }
    }

    /**
     * Maps a direction to its tip icon. END_NAVIGATION hides the icon; any other shown icon is
     * hidden again after 5 * 1000 = 5000 ms.
     */
    private void showNavDirection(NavDirection direction) {

        if (ivNavTip != null) {
            LogUtil.log("ControlFragment ----> direction :" + direction);
            switch (direction) {
                case LEFT_DIRECTION:
                    navIconRes = R.drawable.nav_left;
                    break;
                case RIGHT_DIRECTION:
                    navIconRes = R.drawable.nav_right;
                    break;
                case STRAIGHT_DIRECTION:
                    navIconRes = R.drawable.nav_stright;
                    break;
                case ERROR_DIRECTION:
                    navIconRes = R.drawable.nav_warring;
                    break;
                case END_NAVIGATION:
                    navIconRes = 0;
                    break;
                default:
                    break;

            }

            if (navIconRes == 0) {
                ivNavTip.setVisibility(View.GONE);
            } else {
                ivNavTip.setVisibility(View.VISIBLE);
                ivNavTip.setImageResource(navIconRes);
                ivNavTip.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ivNavTip.setVisibility(View.GONE);
                    }
                }, 5 * 1000);
            }
        }
    }

    /**
     * Builds a history record from the finished ride and opens HistoryInfoActivity with it. The
     * two random indices pick a caption and a share picture, and since the caption array holds
     * five entries, randomNumber(5) must return a value from 0 to 4.
     */
    private void showCreateHistory() {
        String[] defaultTexts = {getString(R.string.default_01),
                getString(R.string.default_02),
                getString(R.string.default_03),
                getString(R.string.default_04),
                getString(R.string.default_05)};
        int textRandom = RandomUtils.randomNumber(5);
        int picRandom = RandomUtils.randomNumber(5);

        LogUtil.log("showCreateHistoryActivity ----> 总距离：" + totalKm + " / 总时间：" + timerManager.getElapsedTime());

        BikeHistoryDetailInfo info = new BikeHistoryDetailInfo();
        info.setRide_distance(String.valueOf(totalKm));
        // Elapsed milliseconds become whole seconds; for example, 125400 ms gives 125.
        info.setRide_time(timerManager.getElapsedTime() / 1000);
        info.setRide_locations(application.getLocationManager().getRouteRecord());
        info.setRide_pic(String.format("%skupper_default_pic_share_%d.jpg", "assets://", picRandom));
        LogUtil.log("-------------share pic path(ControlFragment)-------------");
        LogUtil.log(String.format("%skupper_default_pic_share_%d.jpg", "assets://", picRandom));
        info.setRide_text(defaultTexts[textRandom]);

        info.calculteModel();

        HistoryInfoActivity.startWithDetailInfo(mActivity, info);

        // The route record is cleared once it has been handed to the history info.
        application.getLocationManager().clearRouteRecord();

    }


    /**
     * Only the first entry of the response list is used; a null or empty list changes nothing, not
     * even the battery.
     */
    private void updateRideData(BlueToothResponseInfo data) {
        if (data != null && data.getDa() != null && data.getDa().size() > 0) {
            BikeBlueToothInfo bkInfo = data.getDa().get(0);

            // The first riding response after startDriving starts the chronometer, switches the
            // button to its end text and makes the arc clickable.
            if (bikeManager.isRiding() && !isTimerStarted) {
                isTimerStarted = true;
                timerManager.start();
                btnPlay.setText(R.string.control_end);
                roundProgressBar.setOnClickListener(this);
            }

            if (bikeManager.isRiding()) {
                //更新assist, tip等参数
                if (bkInfo.getGe() != assit.getId()) {
                    assitChangeCount++;
                    if (assitChangeCount == 2) {
                        assit = Assit.getAssit(bkInfo.getGe());
                        roundProgressBar.setCurrentValue(assit.getId());
                        tvAssit.setText(assit.getValue());
                        tvAssitTip.setText(assit.getTip());

                        assitChangeCount = 0;
                    }
                } else {
                    assitChangeCount = 0;
                }

                tvSpeed.setText(NumberFormatUtil.format(Double.valueOf(bkInfo.getDoubleSp())));
                speed = bkInfo.getDoubleSp();
                // Each response is counted as one second of travel at the reported speed. At 18
                // km/h that adds 18 / 3600 = 0.005 km, so 200 such responses give 1.0 km.
                totalKm += calcDistance(speed, 0.0002777777777777778); // 1/3600 小时
                tvKm.setText(NumberFormatUtil.format(Double.valueOf(totalKm)) + " km");
                LogUtil.log("ControlFragment ---> update, speed : " + bkInfo.getIntSp() + " / mSumKM :" + totalKm);
                speedProgressBar.setCurrentValue(bkInfo.getIntSp());
            }
            // The battery text is updated on every valid response, whether or not a ride is
            // running.
            tvBattery.setText(bkInfo.getBe());
            batteryUnitView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Distance in km equals speed in km/h times the interval in hours.
     */
    private double calcDistance(double speed, double timeIntervalInHour) {
        return speed * timeIntervalInHour;
    }

    /**
     * Forwards to the manager and does nothing when no manager has been set.
     */
    private void setBikePowerState(boolean open) {
        if (bikeManager != null) {
            bikeManager.setPowerState(open);
        }
    }

    private void sendBikeCommand(int command) {
        if (bikeManager != null) {
            bikeManager.sendCommand(command);
        }
    }

    /**
     * Steps the level by one, stopping at CLOSE and MAX, then updates the labels and arc and sends
     * the new level to the bike. At either end it returns before touching the UI or the bike.
     */
    private void changeAssit(boolean isUp) {
        if (isUp) {
            if (assit == Assit.MAX) {
                return;
            }

            assit = Assit.up(assit);
        } else {
            if (assit == Assit.CLOSE) {
                return;
            }

            assit = Assit.down(assit);
        }

        tvAssit.setText(assit.getValue());
        tvAssitTip.setText(assit.getTip());
        roundProgressBar.setCurrentValue(assit.getId());
        if (bikeManager != null) {
            bikeManager.setAssist(assit.getId());
        }
    }


    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }


    @Override
    public void onShowPress(MotionEvent event) {
    }


    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }


    @Override
    public void onLongPress(MotionEvent event) {
    }


    /**
     * Acts only while riding and while the arc is not animating. Horizontal travel over 80 px is
     * checked first and ignored, so a diagonal swipe never changes assist. For example, y1 500 and
     * y2 380 give 120 upward, which raises the level. It always returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        LogUtil.log("ControlFragment ---> onFling, velocityX:" + velocityX);
        if (bikeManager.isRiding() && !roundProgressBar.isAnimating()) {
            float x1 = e1.getX();
            float x2 = e2.getX();
            float y1 = e1.getY();
            float y2 = e2.getY();
            if ((x1 - x2 > 80) && Math.abs(velocityX) > 0) {
                // 横向滑动不处理
            } else if ((x2 - x1 > 80) && Math.abs(velocityX) > 0) {
                // 横向滑动不处理
            } else if (y1 - y2 > 80 && Math.abs(velocityY) > 0) {
                changeAssit(true);
            } else if ((y2 - y1 > 80) && Math.abs(velocityY) > 0) {
                changeAssit(false);
            }
        }

        return false;
    }


    @Override
    public void onTick(double speed, long elapsedTime) {
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        // The detector calls back into onFling and the other gesture methods above.
        return gestureDetector.onTouchEvent(ev);
    }


    /**
     * Must be called before the fragment is shown or touched, since several callbacks use the
     * manager without a null check.
     */
    public void setBikeManager(ActivityHelper manager) {
        this.bikeManager = manager;
    }


    @Override
    public void onLeScanEnd(boolean isFound) {
        LogUtil.log("ControlFragment ----> onLeScanEnd , isFound :" + isFound);
    }


    /**
     * Dismisses any loading dialog, brings the bottom bar back and blanks the battery; any
     * exception from resetBattery is logged and swallowed.
     */
    @Override
    public void onDisconnected() {
        LogUtil.log("ControlFragment ----> onDisconnected");
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        mActivity.showBottomBar();

        try {
            resetBattery();
        } catch (Exception ex) {
            LogUtil.log(ex.getLocalizedMessage());
        }
    }


    /**
     * Acts only when the link comes back during a reconnect while riding, restarting the timer
     * that showDialog paused and hiding the bottom bar again.
     */
    @Override
    public void onConnected() {
        LogUtil.log("ControlFragment ----> onConnected");
        //重连成功后，如果是骑行中，恢复开始界面
        if (bikeManager != null && bikeManager.isRiding()
                && bikeManager.isReconnecting()) {
            mActivity.hideBottomBar();
            timerManager.start();
        }
    }


    @Override
    public void onConnectTimeOut() {
        LogUtil.log("ControlFragment ----> onConnectTimeOut");
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    /**
     * The first valid response dismisses the loading dialog opened by startDriving or by a
     * connection attempt.
     */
    @Override
    public void onResponse(BlueToothResponseInfo data) {
        LogUtil.log("ControlFragment ----> onDataAvailable, data");
        if (data != null && bikeManager != null) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            updateRideData(data);
        }

    }


    @Override
    public void onCheckFinish(boolean needUpdate) {
        LogUtil.log("ControlFragment ----> onCheckFinish , needUpdate :" + needUpdate);
    }


    @Override
    public void onCheckError() {
        LogUtil.log("ControlFragment ----> onCheckError");
    }


    @Override
    public void onUpdateFinish(boolean success) {
        LogUtil.log("ControlFragment ----> onUpdateFinish");
        if (bikeManager != null) {
            // A successful onUpdateFinish disconnects the bike and blanks the battery display.
            if (success) {
                bikeManager.disconnect();
                resetBattery();
            }
        }
    }


    /**
     * The passed dialog is not shown here. While riding, the bottom bar is shown and the timer is
     * paused unless it is already paused, and any loading dialog is dismissed.
     */
    @Override
    public void showDialog(Dialog dialog) {

        if (bikeManager != null && bikeManager.isRiding()) {
            mActivity.showBottomBar();
            if (timerManager != null && !timerManager.isPaused()) {
                timerManager.pause();
            }
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    @Override
    public void onReconnect() {
    }


    // 重连超时
    @Override
    public void onTimeout() {
        // A reconnection timeout mid-ride ends the ride. endDriving then skips stopRiding and
        // history unless the manager still reports connected or reconnecting.
        if (bikeManager != null && bikeManager.isRiding()) {
            mActivity.showBottomBar();
            ScreenUtils.allowScreenOff(getActivity());
            LogUtil.log("-----canncel reconnection-----");
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            setNavButtonEnabled(false);

            // The battery is blanked before endDriving, which does not change the battery views
            // itself.
            resetBattery();

            endDriving();

        }
    }

    /**
     * Assumes the stored car info is non-null; the bike counts as bound when its model text is
     * non-empty.
     */
    private boolean isBikeBound() {
        return !TextUtils.isEmpty(AppParams.getInstance().getCarInfo().getModel());
    }

    /**
     * Disabling removes the click listener, so taps on the grayed button do nothing at all;
     * enabling attaches the listener and turns the text white.
     */
    private void setNavButtonEnabled(boolean enabled) {
        if (enabled) {
            btnNavigate.setOnClickListener(this);
            btnNavigate.setTextColor(getResources().getColor(R.color.white));
        } else {
            btnNavigate.setOnClickListener(null);
            btnNavigate.setTextColor(getResources().getColor(R.color.control_bottom_btn_text_color_gray));
        }
    }

    /**
     * Shows "--" and hides the unit label until updateRideData receives a new reading.
     */
    private void resetBattery() {
        tvBattery.setText("--");
        batteryUnitView.setVisibility(View.GONE);
    }
}
