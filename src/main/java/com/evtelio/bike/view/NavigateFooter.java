/*
 * Inflates a footer view holding one button. setState switches that button between a clear-history
 * label, a no-result label and hidden. view and clearButton are public so callers can attach the
 * view and handle clicks.
 */
package com.evtelio.bike.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.evtelio.kupper.R;

/**
 * 搜索结果下面显示的文字
 */
public class NavigateFooter {

    public View view;
    public Button clearButton;
    public int state;

    public static final int STATE_CLEAR_HISTORY = 100;
    public static final int STATE_HIDDEN = 101;
    public static final int STATE_NO_RESULT = 102;

    public NavigateFooter(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.view_navgate_footer, null);
        clearButton = (Button) view.findViewById(R.id.btn_clear);
    }

    public void setState(int state) {
        this.state = state;
        // Visibility is reset before branching, so leaving STATE_HIDDEN shows the button again.
        // Any other value keeps it visible with its previous text.
        clearButton.setVisibility(View.VISIBLE);
        if (state == STATE_CLEAR_HISTORY) {
            clearButton.setText(R.string.navigation_clearhistory);
        } else if (state == STATE_HIDDEN) {
            clearButton.setVisibility(View.GONE);
        } else if (state == STATE_NO_RESULT) {
            clearButton.setText(R.string.navigation_noresult);
        }
    }

}
