/*
 * Lets the user request a password reset by email. Submitting hides the keyboard and trims the
 * typed address. If the address is not empty, it is POSTed to the reset password endpoint while a
 * loading indicator shows. On success the hidden tip layout appears and the back icon becomes a
 * close icon; on failure the error goes to LogUtil.showError.
 */
package com.evtelio.bike.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo_https.ApiResponse;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.StatisticsUtils;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.kupper.R;

public class ForgotPwdActivity extends BaseActivity implements View.OnClickListener{


    private ImageView backButton;
    private TextView titleView;
    private Button submitButton;
    private EditText emailInput;

    /**
     * Hidden at start by initTitle and shown only after a successful reset request.
     */
    private View  successTipLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_pwd);
        LogUtil.log("-----------ForgotPwdActivity（忘记密码）--------------");
        // initViews must run first, because setListeners and initTitle use the views it looks up
        // and would hit null fields otherwise.
        initViews();
        initWindow();
        setListeners();
        initTitle();

        StatisticsUtils.initAnalytics(this);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageResource(R.drawable.back_gray);

        submitButton = (Button) findViewById(R.id.btn_submit);
        emailInput = (EditText) findViewById(R.id.et_email);
        titleView = (TextView) findViewById(R.id.tv_header_title);
        successTipLayout = findViewById(R.id.layout_success_tip);
    }

    private void initWindow() {
        Window window = getWindow();
        View decor = window.getDecorView();
        decor.findViewById(android.R.id.content);
        decor.getBackground();
    }


    private void setListeners() {
        // Only the submit button is registered with this listener here.
        submitButton.setOnClickListener(this);
    }

    private void initTitle() {
        titleView.setText(R.string.resetpassword_reserpwd);

        // Starts in the not-sent state, with a gray back icon and the tip hidden.
        updateSuccessTip(false);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                //send request
                hideKeyboard();
                // The text is trimmed, so an address of only spaces counts as empty.
                requestPasswordReset(emailInput.getText().toString().trim());
                break;

            case R.id.btn_back:
                hideKeyboard();
                finish();
                break;

            default:
                break;
        }
    }

    private  void requestPasswordReset(String email) {
        // An empty address shows a toast and sends nothing, so no loading indicator appears.
        if(TextUtils.isEmpty(email)) {
            ToastUtil.showToast(this, getResources().getString(R.string.position_noemail));
        }else {
            CoreNetRequest request = new CoreNetRequest(ApiUrls.RESET_PASSWORD_URL,
                    new SessionCallback() {
                @Override
                public void onSession(Session session) {
                    // Hides the indicator raised by showLoading() below, whatever the outcome.
                    hideLoading();
                    if(LogUtil.isSuccess(session)) {
                        updateSuccessTip(true);
                    } else {
                        LogUtil.showError(ForgotPwdActivity.this, session);
                    }
                }
            });

            request.setMothed("post");
            request.put("email", email);

            // ApiResponse is the parse type. Only the success or failure of the session is used,
            // not its data.
            RequestManager.getInstance().execute(request, new TypeToken<ApiResponse>(){}.getType());

            showLoading();
        }
    }


    /**
     * Passing true swaps the back icon for the close icon and shows the tip. Passing false
     * restores the gray back icon and hides the tip.
     */
    private void updateSuccessTip(boolean show) {
        if(show) {
            backButton.setImageResource(R.drawable.close);
            successTipLayout.setVisibility(View.VISIBLE);
        } else {
            backButton.setImageResource(R.drawable.back_gray);
            successTipLayout.setVisibility(View.GONE);
        }
    }

	@Override
	public void onNewIntent(Intent intent) {
		// Only calls super, so getIntent() keeps returning the first intent; this screen does not
		// read the intent.
		super.onNewIntent(intent);
	}


    public void hideKeyboard() {
        // Passes false for the email field, the only input on this screen, before a request is
        // sent or the screen closes.
        ToastUtil.setSoftInputVisible(ForgotPwdActivity.this, emailInput, false);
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
        // Touches go to analytics before normal dispatch, and the dispatch result is returned as
        // is.
        StatisticsUtils.dispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

}
