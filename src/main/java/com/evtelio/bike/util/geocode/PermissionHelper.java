package com.evtelio.bike.util.geocode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.evtelio.kupper.R;

/**
 * Asks for a runtime permission, with an explanation first when the user refused it before, and
 * tells the user when it stays refused.
 */
public class PermissionHelper {

    private static final String ARG_PERMISSION = "permission";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_FINISH_ACTIVITY = "finish_activity";

    /**
     * Requests the permission; the answer arrives in the activity's onRequestPermissionsResult with
     * requestCode. When the user refused it before, an explanation is shown first, and declining it
     * closes the activity if finishActivity is true.
     */
    public static void requestPermission(FragmentActivity activity, int requestCode, String permission,
                                         boolean finishActivity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            RationaleDialogFragment.newInstance(requestCode, permission, finishActivity)
                    .show(activity.getSupportFragmentManager(), "permission_rationale");
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * True when the results hold the permission as granted.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        if (permissions == null || grantResults == null) {
            return false;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (TextUtils.equals(permission, permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Tells the user the permission was refused. With finishActivity the activity closes when the
     * dialog goes away.
     */
    public static class PermissionDialogFragment extends DialogFragment {

        private boolean finishActivity = false;

        public static PermissionDialogFragment newInstance(boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(ARG_FINISH_ACTIVITY, finishActivity);
            PermissionDialogFragment dialog = new PermissionDialogFragment();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            finishActivity = getArguments() != null && getArguments().getBoolean(ARG_FINISH_ACTIVITY);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.util_permission_denied)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (finishActivity && getActivity() != null && !getActivity().isChangingConfigurations()) {
                getActivity().finish();
            }
        }
    }

    /**
     * Explains why the permission is needed; OK asks for it again.
     */
    public static class RationaleDialogFragment extends DialogFragment {

        private boolean finishActivity = false;

        static RationaleDialogFragment newInstance(int requestCode, String permission, boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putInt(ARG_REQUEST_CODE, requestCode);
            arguments.putString(ARG_PERMISSION, permission);
            arguments.putBoolean(ARG_FINISH_ACTIVITY, finishActivity);
            RationaleDialogFragment dialog = new RationaleDialogFragment();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            final int requestCode = arguments.getInt(ARG_REQUEST_CODE);
            final String permission = arguments.getString(ARG_PERMISSION);
            finishActivity = arguments.getBoolean(ARG_FINISH_ACTIVITY);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.util_permission_rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
                            // The answer decides now, so dismissing must not close the activity.
                            finishActivity = false;
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (finishActivity && getActivity() != null && !getActivity().isChangingConfigurations()) {
                getActivity().finish();
            }
        }
    }
}
