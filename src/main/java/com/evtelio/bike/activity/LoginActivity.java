/*
 * Collects an email and password, checks them locally and hands them to LoginManager, which
 * answers through the handler field. Message codes 1 and 2 close the screen after routing by the
 * fromActivity extra read in onCreate: some callers get a new screen started, one gets a result,
 * and some only need the screen closed. Before the user types, initHeader fills both fields from
 * saved preferences through restoreCredentials. The loading dialog opened in attemptLogin is
 * dismissed by every handler message.
 */
package com.evtelio.bike.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.manager.LoginManager;
import com.evtelio.bike.manager.PrefsStore;
import com.evtelio.bike.map.LocationActivity;
import com.evtelio.bike.util.CipherUtil;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.NumberFormatUtil;
import com.evtelio.bike.util.StatisticsUtils;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.LoadingDialog;
import com.evtelio.kupper.R;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private Button loginButton;
    private ImageView backButton;


    private TextView registerView;
    private TextView forgetPwdView;
    private EditText emailEdit;
    private EditText passwordEdit;

    private TextView titleView;

    /**
     * Caller code from the "fromActivity" extra, -1 when absent; it decides where a successful
     * login leads.
     */
    private int fromActivity;
    private LoadingDialog loadingDialog;
    /**
     * Each message first dismisses the loading dialog. Codes 1 and 2 route and finish: 30013
     * starts SettingActivity, 30011 returns result code 4003, 30014 starts LocationActivity, 50001
     * and 50002 only close, and any other value, including -1, starts HomeActivity. Other codes
     * leave the screen open for another try.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
            switch (msg.what) {
                case 1:
                case 2:
                    Intent intent = new Intent();
                    if (fromActivity == 30013) {
                        intent.setClass(LoginActivity.this, SettingActivity.class);
                        startActivity(intent);
                    } else if (fromActivity == 30011) {
                        intent.setClass(LoginActivity.this, HomeActivity.class);
                        setResult(4003, intent);
                    } else if (fromActivity == 30014) {
                        intent.setClass(LoginActivity.this, LocationActivity.class);
                        startActivity(intent);
                    } else if(fromActivity == 50001 || fromActivity == 50002){
                        // these callers only need this screen closed
                    }else {
                        intent.setClass(LoginActivity.this, HomeActivity.class);
                        startActivity(intent);
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        LogUtil.log("-----------LoginActivity（登录）--------------");
        // Touches outside cannot dismiss the dialog, so it stays up until the handler gets a
        // message.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        Intent intent = getIntent();
        // Read before the views are set up; only the handler uses it.
        fromActivity = intent.getIntExtra("fromActivity", -1);
        LogUtil.log("mFromActivity : " + fromActivity);
        initViews();
        initWindow();
        bindListeners();
        initHeader();
        StatisticsUtils.initAnalytics(this);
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
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageResource(R.drawable.close);
        loginButton = (Button) findViewById(R.id.btn_login);
        registerView = (TextView) findViewById(R.id.btn_reg);
        emailEdit = (EditText) findViewById(R.id.et_email);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        forgetPwdView = (TextView) findViewById(R.id.tv_forget);
        titleView = (TextView) findViewById(R.id.tv_header_title);
    }

    private void initWindow() {
        View decorView = getWindow().getDecorView();
        decorView.findViewById(android.R.id.content);
        decorView.getBackground();
    }

    private void bindListeners() {
        loginButton.setOnClickListener(this);
        registerView.setOnClickListener(this);
        forgetPwdView.setOnClickListener(this);
    }

    private void initHeader() {
        titleView.setText(R.string.login_login);
        restoreCredentials();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                hideKeyboard();
                finish();
                break;
            case R.id.btn_login:
                hideKeyboard();
                attemptLogin();
                // Runs right after attemptLogin returns, with the trimmed email, whether or not
                // the local checks passed.
                MobclickAgent.onProfileSignIn(emailEdit.getText().toString().trim());     //将id统计到Umeng后台
                break;
            case R.id.tv_forget:
                Intent intent = new Intent();
                intent.setClass(this, ForgotPwdActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_reg:
                hideKeyboard();
                intent = new Intent();
                intent.setClass(this, RegisterActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * Checks the trimmed values in order: email not empty, password not empty, email format valid;
     * only the first failure is shown. When all pass, the loading dialog opens and LoginManager
     * gets both values, with leading and trailing spaces removed, plus this activity's handler for
     * its reply.
     */
    private void attemptLogin() {
        if (TextUtils.isEmpty(emailEdit.getText().toString().trim())) {
            ToastUtil.showToast(this, getResources().getString(R.string.login_erro_username_null));

        } else if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
            ToastUtil.showToast(this, getResources().getString(R.string.login_erro_pwd_null));

        } else if(!NumberFormatUtil.isValidEmail(emailEdit.getText().toString().trim())){
            ToastUtil.showToast(this, getResources().getString(R.string.tips_erro_email_false));
        } else {
            loadingDialog.show();
            LoginManager loginManager = new LoginManager(this, handler, false);
            loginManager.login(emailEdit.getText().toString().trim(), passwordEdit.getText().toString().trim());
        }
    }

    /**
     * 恢复用户名和密码
     */
    private void restoreCredentials() {
        // Reads both values from the named preferences file and decrypts them; an empty result
        // leaves that field untouched, and a restored username puts the cursor at its end.
        PrefsStore prefs = new PrefsStore(this, "com.evtelio.bike_preferences");
        String username =  CipherUtil.decrypt(prefs.getString("username", ""));
        String userpwd =  CipherUtil.decrypt(prefs.getString("password", ""));
        if (!TextUtils.isEmpty(username)) {
            emailEdit.setText(username);
            ToastUtil.moveCursorToEnd(emailEdit);
        }
        if (!TextUtils.isEmpty(userpwd)) {
            passwordEdit.setText(userpwd);
        }
    }

    /**
     * Closes the keyboard for whichever of the two fields holds it.
     */
    public void hideKeyboard() {

        // 隐藏键盘
        ToastUtil.setSoftInputVisible(this, passwordEdit, false);
        ToastUtil.setSoftInputVisible(this, emailEdit, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        StatisticsUtils.dispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }
}
