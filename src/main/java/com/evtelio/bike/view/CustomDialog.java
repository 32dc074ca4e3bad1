/*
 * Builds a dialog from a fixed layout. CustomDialogBuilder collects a title, an optional subtitle,
 * a message and up to two buttons with their texts and click listeners. create() then inflates the
 * custom_dialog layout into a CustomDialog with the CustomDialog style and fills it from those
 * fields. Setters can be called in any order, each returns the builder for chaining, and no view
 * is touched until create(). Each button is shown only when its text was set, and its listener, if
 * any, is wrapped so it receives the new dialog and the matching DialogInterface button constant.
 */
package com.evtelio.bike.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evtelio.kupper.R;

/**
 * 自定义的弹出框 （参数是通过 {@link CustomDialogBuilder} 来设置的）
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * 自定义弹出框的业务接口
     */
    public static class CustomDialogBuilder {

        // 上下文
        private Context context;

        // 自定义View
        private View contentView;

        // 标题
        private String title;

        // 标题2
        private String subtitle;

        // 内容
        private String message;

        // 肯定的文字
        private String positiveText;

        // 否定的文字
        private String negativeText;

        // 肯定的按钮背景色
        private int positiveButtonBackground;

        // 肯定按钮的点击事件
        private OnClickListener positiveListener;

        // 否定事件的点击事件
        private OnClickListener negativeListener;

        // 构造函数
        public CustomDialogBuilder(Context context) {
            // The context is kept to resolve string resource ids in the int setters, and for the
            // inflater and dialog made in create().
            this.context = context;
        }

        /**
         * 设置 message 内容 (参数是String类型)
         */
        public CustomDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 设置 message 内容 (参数是Int类型的ID)
         */
        public CustomDialogBuilder setMessage(int message) {
            // Context.getText returns a CharSequence, so the cast needs the resource to be plain
            // text, which comes back as a String. A resource with styling markup comes back as a
            // Spanned and the cast throws ClassCastException. The other int-id setters below rely
            // on the same condition.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * 设置 Title内容 (参数是int类型的ID)
         */
        public CustomDialogBuilder setTitle(int titleId) {
            this.title = (String) context.getText(titleId);
            return this;
        }

        /**
         * 设置 subTitle内容 (参数是int类型的ID)
         */
        public CustomDialogBuilder setSubtitle(int subtitleId) {
            this.subtitle = (String) context.getText(subtitleId);
            return this;
        }

        /**
         * 设置 title 内容 （参数是String类型）
         */
        public CustomDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 设置 subTitle内容 （参数是String类型）
         */
        public CustomDialogBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        /**
         * 设置自定义View
         */
        public CustomDialogBuilder setCustomView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * 设置积极按钮文字内容，和点击的监听器
         *
         * @param positiveButtonText     肯定文字ID值
         * @param listener               肯定点击回调
         */
        public CustomDialogBuilder setPositiveButton(int positiveButtonText, OnClickListener listener) {
            this.positiveText = (String) context.getText(positiveButtonText);
            // Setting a text is what makes the positive button visible. The listener may be null,
            // which leaves a visible button whose clicks this builder does not handle.
            this.positiveListener = listener;
            return this;
        }

        /**
         * 设置积极按钮文字内容，和点击的监听器
         *
         * @param listener               肯定点击回调
         */
        public CustomDialogBuilder setPositiveButton(String positiveButtonText, OnClickListener listener) {
            this.positiveText = positiveButtonText;
            this.positiveListener = listener;
            return this;
        }

        /**
         * 设置积极按钮背景, 文字内容，和点击的监听器
         *
         * @param listener               肯定点击回调
         */
        public CustomDialogBuilder setPositiveButtonWithBackground(int positiveButtonBackground , String positiveButtonText, OnClickListener listener) {
            // positiveButtonBackground is a drawable resource id, and 0, the field's default,
            // keeps the layout's own background. The text is stored as given, so a null text hides
            // the button in create() while the background is still applied to it.
            this.positiveButtonBackground = positiveButtonBackground;
            this.positiveText = positiveButtonText;
            this.positiveListener = listener;
            return this;
        }

        /**
         * 设置消极文字的点击事件
         *
         * @param negativeButtonText     显示否定按钮文字ID值
         * @param listener               显示否定按钮点击回调
         */
        public CustomDialogBuilder setNegativeButton(int negativeButtonText, OnClickListener listener) {
            this.negativeText = (String) context.getText(negativeButtonText);
            this.negativeListener = listener;
            return this;
        }

        /**
         * 设置消极文字的点击事件
         *
         * @param listener               显示否定按钮点击回调
         */
        public CustomDialogBuilder setNegativeButton(String negativeButtonText, OnClickListener listener) {
            this.negativeText = negativeButtonText;
            this.negativeListener = listener;
            return this;
        }

        /**
         * 创建一个自定义弹窗
         */
        public CustomDialog create() {
            // Each call makes a new dialog and a freshly inflated layout, so one builder can
            // create several independent dialogs that share the stored texts and listeners.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
            View layout = inflater.inflate(R.layout.custom_dialog, null);
            // FILL_PARENT width and WRAP_CONTENT height make the layout span the window width
            // while its height follows its content.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 标题
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            // 标题 2
            TextView subtitleTV = ((TextView) layout.findViewById(R.id.title_2));
            // TextUtils.isEmpty is true for both null and "", so the subtitle view is removed from
            // layout unless a non-empty subtitle was set. The title, by contrast, is always
            // written, even when it is null.
            if (TextUtils.isEmpty(subtitle)) {
                subtitleTV.setVisibility(View.GONE);
            } else {
                subtitleTV.setText(subtitle);
                subtitleTV.setVisibility(View.VISIBLE);
            }

            // set the confirm button
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.btn_positive)).setText(positiveText);
                // The wrapper only forwards the click and does not dismiss the dialog. A listener
                // that should close it must call dismiss on the DialogInterface it receives.
                if (positiveListener != null) {
                    layout.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // dialog is final so the anonymous listener can capture it; the
                            // callback gets the same CustomDialog that create() returns.
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.btn_positive).setVisibility(View.GONE);
            }

            if (positiveButtonBackground != 0) {
                layout.findViewById(R.id.btn_positive).setBackgroundResource(positiveButtonBackground);
            }

            // set the cancel button
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.btn_negative)).setText(negativeText);
                if (negativeListener != null) {
                    layout.findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Passing BUTTON_NEGATIVE lets one DialogInterface.OnClickListener
                            // serve both buttons and tell them apart by its which argument.
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.btn_negative).setVisibility(View.GONE);
            }
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
