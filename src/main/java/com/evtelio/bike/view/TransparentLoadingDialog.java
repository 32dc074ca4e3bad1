/*
 * Works like LoadingDialog but uses the NoBorder_Progress style, with the
 * dialog_loading_trans_background layout set in onCreate. show swallows
 * WindowManager.BadTokenException, printing its stack trace, and sets showing only after
 * super.show succeeds. dismiss clears the flag and isActive returns it. create is a static
 * shorthand for the constructor.
 */
package com.evtelio.bike.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.evtelio.kupper.R;

@SuppressWarnings("deprecation")
public class TransparentLoadingDialog extends ProgressDialog {

    private Context context;
    private boolean showing;

    public TransparentLoadingDialog(Context context) {
        super(context, R.style.NoBorder_Progress);
        this.context = context;
    }

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_loading_trans_background);
    }

    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message);
    }

    @Override
    public void show() {
        try {
            super.show();
            showing = true;
        } catch (WindowManager.BadTokenException exception) {
            // Only the trace is printed; the caller's only sign of the failure is isActive staying
            // false.
            exception.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        showing = false;
    }

    public boolean isActive() {
        return showing;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    public static TransparentLoadingDialog create(Context context) {
        return new TransparentLoadingDialog(context);
    }
}
