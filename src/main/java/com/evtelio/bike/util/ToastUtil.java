package com.evtelio.bike.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.evtelio.bike.view.CustomDialog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Toasts, the soft keyboard, a guard against repeated clicks, and the app's two-button dialog.
 */
public class ToastUtil {

    /**
     * A second click on the same view within this time, in ms, counts as too fast.
     */
    private static final long FAST_CLICK_INTERVAL = 500;

    private static final Map<View, Long> lastClickTimes = new WeakHashMap<View, Long>();

    private static Handler mainHandler;

    // ---------------------------------------------------------------- toasts

    /**
     * Shows a short toast; callable from any thread.
     */
    public static void showToast(final Context context, final String message) {
        if (context == null || message == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            showToast(context, context.getString(resId));
        }
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // ---------------------------------------------------------------- soft keyboard

    /**
     * Shows the soft keyboard for the view when visible is true, else hides it.
     */
    public static void setSoftInputVisible(Context context, View view, boolean visible) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (visible) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the soft keyboard; the view also loses its focus when clearFocus is true.
     */
    public static void hideKeyboard(Context context, View view, boolean clearFocus) {
        setSoftInputVisible(context, view, false);
        if (clearFocus && view != null) {
            view.clearFocus();
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            hideKeyboard(view.getContext(), view, false);
        }
    }

    /**
     * Puts the cursor after the last character.
     */
    public static void moveCursorToEnd(EditText editText) {
        if (editText != null && editText.getText() != null) {
            editText.setSelection(editText.getText().length());
        }
    }

    // ---------------------------------------------------------------- clicks

    /**
     * True when the same view was clicked less than FAST_CLICK_INTERVAL ms ago. Each call counts
     * as a click.
     */
    public static boolean isFastClick(View view) {
        long now = System.currentTimeMillis();
        synchronized (lastClickTimes) {
            Long last = lastClickTimes.get(view);
            lastClickTimes.put(view, now);
            return last != null && now - last >= 0 && now - last < FAST_CLICK_INTERVAL;
        }
    }

    // ---------------------------------------------------------------- dialog

    /**
     * The app's dialog with a title, a message and up to two buttons; a null button text leaves
     * that button out. Call show() on the result.
     */
    public static CustomDialog createDialog(Activity activity, String title, String message,
                                            String negativeText, DialogInterface.OnClickListener negativeListener,
                                            String positiveText, DialogInterface.OnClickListener positiveListener) {
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(negativeText, negativeListener);
        builder.setPositiveButton(positiveText, positiveListener);
        return builder.create();
    }
}
