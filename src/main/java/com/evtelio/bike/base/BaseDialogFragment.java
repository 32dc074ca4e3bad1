package com.evtelio.bike.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs. A dialog reports its result to actionListener as a Bundle plus its
 * tag. With backDismissDisabled set, a dialog leaves the back key to the default handling.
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
}
