/*
 * Gives each activity of the app a place in the application's list of open screens from onCreate
 * to onDestroy, and one loading dialog that is created on first show and then reused. showLoading
 * and hideLoading hand their work to the UI thread, so background work may call them.
 */
package com.evtelio.bike.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evtelio.bike.view.LoadingDialog;

/**
 * Base of the app's activities. Registers itself with the application while it lives and offers a
 * loading dialog that may be shown or hidden from any thread.
 */
public class BaseActivity extends FragmentActivity {

    protected Context context;
    protected EvtelioApplication application;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        application = (EvtelioApplication) getApplication();
        // Joining the list lets the application's finishAllActivities finish this screen too.
        application.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Leaving the list before destruction keeps a finished screen out of containsActivity.
        application.removeActivity(this);
        super.onDestroy();
    }

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A screen that is already closing gets no dialog, which would outlive it.
                if (isFinishing()) {
                    return;
                }
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(BaseActivity.this);
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
}
