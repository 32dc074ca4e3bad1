/*
 * Shows a download dialog with a title, a message, a percentage text, a progress bar and two
 * buttons laid out by dialog_download. The views exist only after onCreate, which Dialog runs when
 * the dialog is first shown. A title, message or maximum set earlier is stored in fields and
 * applied there, while the button setters act only on views already bound. setProgress stores the
 * value and posts message 0 to a Handler created in onCreate, which then writes the stored value
 * to the text and the bar. isActive follows the last show or dismiss call.
 */
package com.evtelio.bike.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtelio.kupper.R;

/**
 * 下载的文件对话框（可以查看 下载进度）
 */
@SuppressWarnings("deprecation")
public class DownloadDialog extends ProgressDialog {

    // 上下文
    private Context context;

    // 进度的显示
    private TextView progressText;

    // 标题
    private TextView titleText;

    // 下载的进度
    private ProgressBar progressBar;

    // 当前处于激活状态
    private boolean isActiveFlag;
    private Handler handler;
    private Button cancelButton;
    private Button okButton;

    // 设置内容信息的
    private TextView messageText;

    // 当前所在的进度值
    private int progress;

    // 最大的进度值，默认是100
    private int maxProgress = 100;

    // 标题和内容信息，onCreate 之前设置时先保存在这里
    private String title;
    private String message;

    public DownloadDialog(Context context) {
        super(context, R.style.loading_dialog);
        this.context = context;
    }

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_download);

        progressText = (TextView) findViewById(R.id.tv_progress);
        titleText = (TextView) findViewById(R.id.title);
        messageText = (TextView) findViewById(R.id.message);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        okButton = (Button) findViewById(R.id.btn_ok);
        progressBar.setMax(maxProgress);
        if (title != null) {
            titleText.setText(title);
        }
        if (message != null) {
            messageText.setText(message);
        }

        // The no-argument Handler uses the looper of the thread running onCreate, which is the UI
        // thread. setProgress may therefore be called from another thread, and the views are still
        // changed on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:// 更新进度数字
                        // progress is read when the message is handled, not when it was sent, so
                        // several quick updates each show the latest value. The text is the raw
                        // value with a percent sign, e.g. 42 shows "42%".
                        progressText.setText(progress + "%");
                        progressBar.setProgress(progress);
                        break;
                }
            }
        };

    }

    /**
     * Before onCreate has bound the bar the value is only stored, and onCreate applies it.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        if (progressBar != null) {
            progressBar.setMax(maxProgress);
        }
    }

    /**
     * 设置标题
     */
    public void setTitleText(String text) {
        // titleText is bound in onCreate, which shows a text set before it.
        title = text;
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * 设置内容信息
     */
    public void setMessageText(String text) {
        message = text;
        if (messageText != null) {
            messageText.setText(text);
        }
    }

    public void show() {
        super.show();
        // The flag is set after super.show, so isActive reports true only once show has returned.
        isActiveFlag = true;
    }

    public void dismiss() {
        super.dismiss();
        isActiveFlag = false;
    }

    public boolean isActive() {
        return isActiveFlag;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    // 设置进度
    public void setProgress(int progress) {
        updateProgress(progress);
    }

    private void updateProgress(int progress) {
        this.progress = progress;
        // 开始更新
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * 用于设置取消事件
     */
    public void setCancelListener(View.OnClickListener onClickListener) {
        // cancelButton is null until onCreate, and unlike the title the listener is not stored, so
        // calls made before the first show have no effect.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * 设置取消按钮显示的内容
     */
    public void setCancelText(CharSequence sequence) {
        if (cancelButton != null) {
            cancelButton.setText(sequence);
        }
    }

    /**
     * 设置OK button 的点击事件
     */
    public void setOkListener(View.OnClickListener onClickListener) {
        // Same precondition as setCancelListener: it only acts after the dialog has been shown
        // once.
        if (okButton != null) {
            okButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * 设置OK button 显示的内容
     */
    public void setOkText(CharSequence sequence) {
        if (okButton != null) {
            okButton.setText(sequence);
        }
    }

    /**
     * Returns a LoadingDialog, not a DownloadDialog; it does the same as LoadingDialog.create.
     */
    public static LoadingDialog createLoading(Context context) {
        return new LoadingDialog(context);
    }

    /**
     * 只显示 cancel 按钮
     */
    public void showCancelOnly() {
        if (cancelButton != null) {
            cancelButton.setVisibility(View.VISIBLE);
        }
        if (okButton != null) {
            okButton.setVisibility(View.GONE);
        }
    }

    /**
     * 只显示OK button
     */
    public void showOkOnly() {
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }
        if (okButton != null) {
            okButton.setVisibility(View.VISIBLE);
        }
    }
}
