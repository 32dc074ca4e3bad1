/*
 * Shows the dialog_loading layout as a ProgressDialog with the loading_dialog style, and offers a
 * static create factory. show catches WindowManager.BadTokenException, thrown when the window
 * cannot be added, prints its trace and returns, so a failed show leaves isActive false.
 */
package com.evtelio.bike.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.evtelio.kupper.R;

@SuppressWarnings("deprecation")
public class LoadingDialog extends ProgressDialog {

    private Context context;
    private boolean showing;

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
        this.context = context;
    }

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_loading);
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
            exception.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Together with show, this makes isActive true from a successful show until the next
        // dismiss.
        showing = false;
    }

    public boolean isActive() {
        return showing;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }
}
