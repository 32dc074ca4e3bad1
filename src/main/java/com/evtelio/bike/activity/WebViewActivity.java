/*
 * Shows a titled page in a WebView, loaded either from a URL extra or from HTML fetched from a
 * server path. onCreate reads the "url", "requst" and "title" extras. A non-empty "url" is loaded
 * directly; otherwise a non-empty "requst" path is fetched by loadAgreement, and the returned HTML
 * is loaded into the same WebView. The WebViewClient ties one LoadingDialog to page loading,
 * showing it when a page starts and hiding it on finish or error. onDestroy dismisses the dialog
 * and destroys the WebView. Back presses step through the web history before leaving the screen.
 */
package com.evtelio.bike.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo_https.RegistrationAgreements;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.StatisticsUtils;
import com.evtelio.bike.view.LoadingDialog;
import com.evtelio.kupper.R;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Extra keys read in onCreate. REQUEST_EXTRA keeps the spelling "requst", which
	 * RegisterActivity also passes as a literal.
	 */
	public static final String URL_EXTRA = "url";
	public static final String REQUEST_EXTRA = "requst";
	
	private TextView titleView;
	private WebView webView;
	/**
	 * Shared by the WebViewClient callbacks and loadAgreement, so the agreement fetch and the page
	 * load that follows show and hide the same dialog.
	 */
	private LoadingDialog loadingDialog;// use for progress dialog


	private String requestPath;
	private String titleText;
	private String url;
	
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		loadingDialog = new LoadingDialog(WebViewActivity.this);
		url = getIntent().getStringExtra(URL_EXTRA);
		requestPath = getIntent().getStringExtra(REQUEST_EXTRA);
		titleText = getIntent().getStringExtra("title");

		LogUtil.log("webView ---> mUrl : " + url);
		LogUtil.log("webView ---> mTitleStr : " + titleText);

		initViews();
		configureWebView();

		StatisticsUtils.initAnalytics(context);
		/*
		 * set title
		*/
		if (!TextUtils.isEmpty(titleText)) {
			titleView.setText(titleText);
		}
		
		// The URL wins when both extras are present. With neither, nothing is loaded.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		} else if(!TextUtils.isEmpty(requestPath)) {
			
			/**
			 * load agreement
			 */
			loadAgreement(requestPath);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatisticsUtils.onResume(this);
	}

	private void initViews() {
		webView = (WebView) findViewById(R.id.wv_about);
        titleView = (TextView) findViewById(R.id.tv_header_title);
        // Replaces the header's back button with the text back view.
        findViewById(R.id.btn_back).setVisibility(View.GONE);
        findViewById(R.id.tv_back).setVisibility(View.VISIBLE);

	}

	
	// 不允许长按
	// 设定滚动条样式
	// 设定TextFont样式UTF-8
	// 单列显示
	// 支持触摸点击 获取控件焦点
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "NewApi" })
	private void configureWebView() {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Below API 17 the WebView renders in a software layer instead of hardware.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
        

		webView.getSettings();
		
		// JavaScript, DOM storage, geolocation and the app cache are enabled for loaded pages.
		// LOAD_DEFAULT leaves caching to the normal HTTP rules.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.requestFocus();
		// Consuming every long click blocks the WebView's default long-press handling.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
		
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		@SuppressLint("ClickableViewAccessibility")
		final 
		View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		      @Override  
		        public boolean onTouch(View view, MotionEvent event) {  
		            switch (event.getAction()) {  
		                case MotionEvent.ACTION_DOWN:  
		                case MotionEvent.ACTION_UP:  
		                    if (!view.hasFocus()) {  
		                        view.requestFocus();  
		                        view.setFocusable(true);
		                        view.setFocusableInTouchMode(true);
		                    }  
		                    break;  
		            }  
		            return false;  
		        }  
		    };
		    
		webView.setOnTouchListener(mTouchListener);

		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(chromeClient);

		/* 
		 * handle back 
		 */
		webView.setOnKeyListener( new WebView.OnKeyListener(){
			@Override
			public boolean onKey(View v,int keyCode,KeyEvent event){
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					// If there is web history, Back steps one page back and is consumed. Otherwise
					// this returns false, so the activity handles Back and closes the screen.
					if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
						LogUtil.log("mWebView.canGoBack() ");
						webView.goBack();//goback()表示返回webView的上一页面
						return true;
						
					}else{
						LogUtil.log("mWebView.canGoBack() is false");
					}
				}
					return false;
				}
		});

		/**
		 * 文件下载监听，只记录下载信息
		 */
		webView.setDownloadListener(new DownloadListener() {
			// Only logs the download details; nothing is fetched or saved.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				LogUtil.log("---------------------------------");
				LogUtil.log("onDownloadStart ---> url :" + url);
				LogUtil.log("onDownloadStart ---> userAgent :" + userAgent);
				LogUtil.log("onDownloadStart ---> contentDisposition :" + contentDisposition);
				LogUtil.log("onDownloadStart ---> mimetype :" + mimetype);
				LogUtil.log("onDownloadStart ---> contentLength :" + contentLength);
				LogUtil.log("---------------------------------");
			}
		});
	}

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	};
	
	/**
	 * 页面加载时显示进度框，加载结束或出错时隐藏
	 */
	private WebViewClient webClient = new WebViewClient() {

		
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			LogUtil.log("onPageStarted url : " + url);
			
			// Shown at each page start, including pages reached through links inside the WebView.
			if(loadingDialog  != null && !loadingDialog.isShowing()){
				loadingDialog.show();	
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtil.log("onPageFinished url : " + url);

			if(loadingDialog != null && loadingDialog.isShowing()){
				loadingDialog.dismiss();	
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LogUtil.log("onReceivedError failingUrl : " + failingUrl);
			// A failed load hides the dialog the same way a finished one does.
			if(loadingDialog != null && loadingDialog.isShowing()){
				loadingDialog.dismiss();	
			}
		}
	};
	
	/**
	 * 返回客户端，关闭当前页面
	 */
    public class BackToAppBridge{

        /**
         * Finishes this activity when invoked, returning the user to the screen that opened it.
         */
        public void returnToApp(){
        	LogUtil.log("------------>onBackToApp");
			WebViewActivity.this.finish();
        }
    }
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The text back view closes the screen without stepping through the web history.
			case R.id.tv_back:
					WebViewActivity.this.finish();
					break;
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * load registration agreement
	 */
	private void loadAgreement(String path){
		
		// Sends a GET to the given path and expects a RegistrationAgreements body. With non-empty
		// content, the HTML is loaded with a null base URL and the dialog stays up until
		// onPageFinished hides it. Empty content or a failed request hides the dialog here, and a
		// failure also shows the server's message.
		if(loadingDialog  == null){
			loadingDialog = new LoadingDialog(WebViewActivity.this);	
		}
		// Outside touches cannot cancel the dialog while the agreement loads.
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
		
		CoreNetRequest request = new CoreNetRequest(path, new SessionCallback() {
			@Override
			public void onSession(final Session session) {
				if(LogUtil.isSuccess(session)) {

					RegistrationAgreements agree = (RegistrationAgreements) session.getResponse().getData();
					if (agree != null && !TextUtils.isEmpty(agree.getContent())) {
						webView.loadDataWithBaseURL(null, agree.getContent(), "text/html", "utf-8", null);
					} else if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}

				} else {
					if(loadingDialog  != null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}

					LogUtil.showSessionResult(WebViewActivity.this, session);
				}
			}
		});
		request.setMothed("get");
		RequestManager.getInstance().execute(request, new TypeToken<RegistrationAgreements>() {
		}.getType());
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		StatisticsUtils.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		// The WebView is destroyed after its dialog is dismissed, so it must not be used once the
		// screen is gone.
		webView.destroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Analytics sees every touch before normal dispatch.
		StatisticsUtils.dispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	}
	
}
