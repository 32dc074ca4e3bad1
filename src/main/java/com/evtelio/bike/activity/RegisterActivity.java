/*
 * Collects an email, a nickname and a password typed twice, checks them on the device, and posts
 * them to the registration endpoint while a modal loading dialog is shown. Clicks go through
 * onClick. The register button hides the keyboard and runs submitRegistration. The agreement link
 * opens WebViewActivity with the agreement path. The network callback dismisses the dialog and
 * shows the server's result, and it finishes the screen only on success. Analytics hooks in
 * onCreate, onResume, onPause and dispatchTouchEvent report lifecycle and touch events.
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
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo_https.ApiResponse;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.NumberFormatUtil;
import com.evtelio.bike.util.StatisticsUtils;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.LoadingDialog;
import com.evtelio.kupper.R;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText emailInput, usernameInput, passwordInput, confirmPasswordInput;
	private Button registerButton;
	private TextView agreementView, titleView;

	/**
	 * A new dialog is created for each submission that passes validation. Both the handler and the
	 * network callback dismiss it only when it is non-null and showing, so a second dismiss does
	 * nothing.
	 */
	private LoadingDialog loadingDialog;

	// 接收子线程返回的消息
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Messages 1 and 2 both open HomeActivity and finish this screen. Any other what value
		// only dismisses the loading dialog.
		public void handleMessage(Message msg) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			switch (msg.what) {
				case 1:
				case 2:
					Intent intent = new Intent();
					intent.setClass(RegisterActivity.this, HomeActivity.class);
					startActivity(intent);
					RegisterActivity.this.finish();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		initViews();
		// The listeners need the views that initViews assigns, so initViews must run first.
		bindListeners();

		StatisticsUtils.initAnalytics(RegisterActivity.this);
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
		
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		emailInput = (EditText) findViewById(R.id.et_email);
		usernameInput = (EditText) findViewById(R.id.et_username);
		passwordInput = (EditText) findViewById(R.id.et_password);
		confirmPasswordInput = (EditText) findViewById(R.id.et_confirm_password);
		registerButton = (Button) findViewById(R.id.btn_register);
		agreementView = (TextView) findViewById(R.id.tv_agreement);
		titleView = (TextView) findViewById(R.id.tv_header_title);
		titleView.setText(R.string.login_refister);
	}

	private void bindListeners() {
		registerButton.setOnClickListener(this);
		agreementView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_back:
				hideKeyboard();
				RegisterActivity.this.finish();
				break;

			case R.id.btn_register:
				hideKeyboard();
				submitRegistration();
				break;

			case R.id.tv_agreement:
				Intent agreement = new Intent(RegisterActivity.this,
						WebViewActivity.class);
				// WebViewActivity reads this key as its REQUEST_EXTRA. When no "url" extra is
				// present, it fetches the agreement HTML from this path.
				agreement.putExtra("requst", ApiUrls.REGISTRATION_AGREEMENTS_URL);
				agreement.putExtra("title",
						getResources().getString(R.string.user_agreement));
				startActivity(agreement);
				break;

		}
	}


	/**
	 * Checks run in a fixed order and only the first failure shows a toast: empty email, empty
	 * nickname, empty password, empty confirmation, email format, password format, then mismatch.
	 * Every value is trimmed first, so "pass1 " and "pass1" count as matching, and the trimmed
	 * password is the one that gets sent.
	 */
	private void submitRegistration() {
		if (TextUtils.isEmpty(emailInput.getText().toString().trim())) {

			ToastUtil.showToast(RegisterActivity.this, this.getResources().getString(R.string.tips_erro_email_null));

		} else if (TextUtils.isEmpty(usernameInput.getText().toString().trim())) {

			ToastUtil.showToast(RegisterActivity.this, this.getResources().getString(R.string.tips_erro_username_null));

		}else if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {

			ToastUtil.showToast(RegisterActivity.this, this.getResources().getString(R.string.tips_erro_pwd_null));

		} else if (TextUtils.isEmpty(confirmPasswordInput.getText().toString().trim())) {

			ToastUtil.showToast(RegisterActivity.this, this.getResources().getString(R.string.position_nosurepwd));

		} else if (!NumberFormatUtil.isValidEmail(emailInput.getText().toString().trim())){

			ToastUtil.showToast(RegisterActivity.this, this.getResources().getString(R.string.tips_erro_email_false));

		}

		else if (!NumberFormatUtil.isValidPassword(passwordInput.getText().toString().trim())) {

			ToastUtil.showToast(RegisterActivity.this, this.getResources().getString(R.string.tips_erro_pwd_false));

		} else if (!confirmPasswordInput.getText().toString().trim().equals(passwordInput.getText().toString().trim())) {

			ToastUtil.showToast(RegisterActivity.this, this.getResources().getString(R.string.position_nomatch));

		} else {
			// show progress dialog
			loadingDialog = new LoadingDialog(this);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
			
			CoreNetRequest request = new CoreNetRequest(ApiUrls.REGISTRATIONS_URL, new SessionCallback() {
				@Override
				public void onSession(final Session session) {
					// On success the screen finishes before showSessionResult shows the server's
					// message using this activity as context. On failure the screen stays open so
					// the user can correct the form.
					if (LogUtil.isSuccess(session)) {
						// hide progress dialog
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						RegisterActivity.this.finish();
						LogUtil.showSessionResult(RegisterActivity.this, session);

					} else {
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						LogUtil.showSessionResult(RegisterActivity.this, session);
					}
				}
			});
			// The POST body carries the trimmed email, password and nickname. The response is
			// parsed as a plain ApiResponse.
			request.setMothed("post");
			request.put("email", emailInput.getText().toString().trim());
			request.put("password", passwordInput.getText().toString().trim());
			request.put("nickname", usernameInput.getText().toString().trim());
			RequestManager.getInstance().execute(request, new TypeToken<ApiResponse>() {
			}.getType());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/***
	 * 手动隐藏软键盘
	 */
	public void hideKeyboard() {
		// Hides the soft keyboard for each of these three fields in turn, whichever one holds
		// focus.
		ToastUtil.setSoftInputVisible(RegisterActivity.this, emailInput, false);
		ToastUtil.setSoftInputVisible(RegisterActivity.this, passwordInput, false);
		ToastUtil.setSoftInputVisible(RegisterActivity.this, usernameInput, false);
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Analytics sees every touch before normal dispatch, and the superclass decides the return
		// value.
		StatisticsUtils.dispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	}
}
