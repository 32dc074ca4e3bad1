/*
 * Gives each tab fragment the application object once attached, and a loading dialog tied to its
 * activity that is created on first show and then reused. showLoading and hideLoading run their
 * work at once on the main thread and otherwise post it to a main-looper handler, so calls from a
 * worker thread take effect in the order made.
 */
package com.evtelio.bike.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evtelio.bike.view.LoadingDialog;

/**
 * Base of the tab fragments. Subclasses handle their clicks in onClick. The loading dialog may be
 * shown or hidden from any thread.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected EvtelioApplication application;
    private LoadingDialog loadingDialog;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        application = (EvtelioApplication) context.getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // The dialog is closed together with the fragment, so it does not stay over the screen.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A detached fragment has no activity to hold the dialog, so the call is dropped.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(getActivity());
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

    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Posting keeps the dialog's view work on the main thread, which owns it.
            uiHandler.post(runnable);
        }
    }
}
