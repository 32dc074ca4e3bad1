package com.evtelio.bike.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

/**
 * Base of the app's dialogs. A dialog reports its result to actionListener as a Bundle plus its
 * tag. With backDismissDisabled set, the back key does not close the dialog.
 */
public class BaseDialogFragment extends DialogFragment {

    public interface OnActionListener {
        void onAction(Bundle args, String tag);
    }

    protected OnActionListener actionListener;
    protected Activity activity;
    protected boolean backDismissDisabled;

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (backDismissDisabled) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
        return dialog;
    }
}
