/*
 * Splash screen that runs an optional auto-login alongside a minimum delay, then checks for an app
 * update before moving on. Both paths report through the handler. Login messages 1 to 3 set
 * loginFinished; when no login runs, a delayed message 2 after 3 seconds does this instead.
 * Message 4, at 500 ms, sets delayFinished and shows a bottom hint dialog. startUpdateCheck acts
 * only once both flags are set, so whichever message arrives last triggers it. The update callback
 * then opens the guide pages when the launch count is zero and the home screen otherwise.
 */
package com.evtelio.bike.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.base.EvtelioApplication;
import com.evtelio.bike.guide_page.GuidePageActivity;
import com.evtelio.bike.manager.LoginManager;
import com.evtelio.bike.manager.PrefsStore;
import com.evtelio.bike.manager.UpdateSoftwareManager;
import com.evtelio.bike.util.CipherUtil;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ScreenUtils;
import com.evtelio.bike.util.StatisticsUtils;
import com.evtelio.bike.view.CustomDialog;
import com.evtelio.bike.view.TransparentLoadingDialog;
import com.evtelio.kupper.R;

/**
 * 软件启动页面：自动登录，检测版本更新后进入首页
 */
public class StartActivity extends BaseActivity {
	
    private ImageView firstImage, secondImage, thirdImage, fourthImage;
	
	private boolean loginFinished;
	private boolean delayFinished = false;

	private LoginManager loginManager;
	private UpdateSoftwareManager updateManager;
	
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences sharedPrefs;
    private PrefsStore preferences;
    /**
     * Launch count read from preferences. It is reset to zero after a version change, and zero
     * sends the user to the guide pages instead of home.
     */
    private int loginCount;

	private TransparentLoadingDialog hintDialog;


	// 接收子线程返回的消息
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Messages 1, 2 and 3 all mark login as finished and proceed the same way.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					loginFinished = true;
					startUpdateCheck();
				break;

                case 2:
					loginFinished = true;
					startUpdateCheck();
				break;

				case 3:
					loginFinished = true;
					startUpdateCheck();
					
				break;
				
				case 4:// 延迟以后, 执行操作
					// Because this message fires at 500 ms, a login that answers sooner still
					// waits for it. With no saved login, this call finds loginFinished false, and
					// the check waits for message 2 at 3000 ms.
					delayFinished = true;
					startUpdateCheck();

					if(hintDialog == null){
						hintDialog = new TransparentLoadingDialog(StartActivity.this);
					}

					WindowManager.LayoutParams layoutParams = hintDialog.getWindow().getAttributes();
					hintDialog.getWindow().setGravity(Gravity.BOTTOM);
					// After gravity is set to BOTTOM, this lifts the hint 100 pixels above the
					// bottom edge.
					layoutParams.y = 100;//设置Dialog距离底部的距离

					hintDialog.getWindow().setAttributes(layoutParams);
					hintDialog.show();

					break;
            }
        }
    };
    
    
    /**
     * 进入版本更新检测，此时要判断是否延时时间到了，登录是否完成
     */
    private void startUpdateCheck(){
    	// Each handler message calls this, but it does work only when both flags are true. Below
    	// API 18 the app cannot continue, so the exit dialog is shown instead of requesting update
    	// info.
    	if(delayFinished && loginFinished){
    		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
    			//如果版本小于18
				showExitDialog();
    		}else{
    			updateManager = new UpdateSoftwareManager(StartActivity.this, true);
    			updateManager.setCallback(updateListener);
    			updateManager.requestUpdateInfo();	
    		}
    	}
    }
    
	private UpdateSoftwareManager.UpdateCallback updateListener = new UpdateSoftwareManager.UpdateCallback() {

		@Override
		public void onUpdateResult(boolean isFinish) {
			LogUtil.log("StartActivity ---> checkUpdateFinish , isFinish :" + isFinish);
			LogUtil.log("StartActivity ---> checkUpdateFinish , mApplication.hasActivity(StartActivity.this):" + application.containsActivity(StartActivity.this));
			// Navigates only while the application still lists this activity, so a splash the user
			// has already left does not open a new screen. The update manager is released in
			// either case.
			if(application.containsActivity(StartActivity.this)){
				if(hintDialog != null && hintDialog.isShowing()){
					hintDialog.dismiss();
				}
					// A loginCount of 0 picks GuidePageActivity; any other value picks
					// HomeActivity.
					Intent intent = new Intent(StartActivity.this, loginCount == 0 ? GuidePageActivity.class : HomeActivity.class);
					startActivity(intent);
					finish();
			}
			
			if(updateManager != null){
				updateManager.release();	
			}
		}
	};



    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_layout);

		ScreenUtils.enableTranslucentBars(this);

		StatisticsUtils.initAnalytics(context);

		preferences = new PrefsStore(StartActivity.this, "com.evtelio.bike_preferences");

		// 版本变化时重置登录次数
		if(LogUtil.getVersionCode(getApplicationContext()) != preferences.getInt("nowVersion", -1)){
			// Runs when the stored "nowVersion" differs from the current version code. Its default
			// of -1 makes the first run always count as a change, which resets "count" to 0.
			preferences.putInt("nowVersion", LogUtil.getVersionCode(getApplicationContext()));
			// count
			preferences.putInt("count", 0);
		}
		
    	loginCount = preferences.getInt("count", 0);
		// Saved credentials are decrypted here. Auto-login needs "is_auto_login", which defaults
		// to true, and a non-empty decrypted email.
		String userEmail = CipherUtil.decrypt(preferences.getString("username", ""));
		String userPassword = CipherUtil.decrypt(preferences.getString("password", ""));

		if (preferences.getBoolean("is_auto_login", true)
				&& userEmail != null && !userEmail.equals("")) {
			// LoginManager is given this activity's handler, whose messages 1 to 3 all count as
			// login finished.
			loginManager = new LoginManager(this, handler, true);
			loginManager.login(userEmail, userPassword);

		} else {
			// Without auto-login, message 2 after 3000 ms completes the login half, so the splash
			// lasts at least three seconds.
			handler.sendEmptyMessageDelayed(2, 3000);
			
		}

		// this time delay, avoid to show the update dialog quickly
		handler.sendEmptyMessageDelayed(4, 500);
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
	protected void onDestroy() {
		super.onDestroy();
		// What is still pending (the splash delay, the login result) must not go on after the splash.
		handler.removeCallbacksAndMessages(null);
		if (hintDialog != null) {
			hintDialog.dismiss();
		}

		ScreenUtils.showSystemUi(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		LogUtil.log("--------------StartActivity onBackPressed-------------");
		if(loginManager != null){
			// Cancels an auto-login request that is still running before the splash finishes.
			loginManager.cancelRequest();
		}
		finish();
	}

	/**
	 * 系统版本过低时提示退出
	 */
	private void showExitDialog(){
        // Shown below API 18 instead of the update check. Its only button closes all activities
        // and exits the app.
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(StartActivity.this);
        String title = getResources().getString(R.string.start_dialog_tips_title);
        String content = getResources().getString(R.string.start_dialog_tips_update_sys);
        String buttonStr = getResources().getString(R.string.start_dialog_tips_btn_exit);
        
        builder.setTitle(title)
        	   .setMessage(content)
      		   .setPositiveButton(buttonStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EvtelioApplication.getInstance().finishAllActivities();
						EvtelioApplication.getInstance().exit();

                        // 退出
                        StartActivity.this.finish();
                    }
                });
        
        CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // 拦截所有按键，按下返回键时退出
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back on key-down exits the same way the button does. Returning true for every
                // key also stops other keys from reaching the dialog's default handling.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
                    dialog.dismiss();
                    EvtelioApplication.getInstance().finishAllActivities();
					EvtelioApplication.getInstance().exit();

                    // 退出
                    StartActivity.this.finish();
                }
                return true;
            }
        });
        
        dialog.show();
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Analytics sees every touch before normal dispatch.
		StatisticsUtils.dispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	}

}
