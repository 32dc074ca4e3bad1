/*
 * Shows a no-title dialog with one text field, prefilled and configured from arguments, and a
 * label counting the characters left under a limit. A text watcher keeps that label current and
 * cuts input that runs past the limit. The OK button checks the text as a phone number or email
 * when the input type asks for it, then hands it to the inherited actionListener under TAG and
 * hides the keyboard before dismissing. Cancel only hides the keyboard and dismisses.
 */
package com.evtelio.bike.fragment.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evtelio.bike.base.BaseDialogFragment;
import com.evtelio.bike.util.NumberFormatUtil;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.kupper.R;

public class EditTextDialog extends BaseDialogFragment implements OnClickListener {

    public static final String TAG = "EditeFragmentDialog";
    private EditText contentEdit;
    private Button okButton;
    private Button cancelButton;
    private TextView leftNumberText;

    private int maxLength;
    private int inputType;

    public static EditTextDialog newInstance() {
        return new EditTextDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme, while STYLE_NO_TITLE removes the title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View infateOrigin = inflater.inflate(R.layout.dialog_edite, container, false);
        contentEdit = (EditText) infateOrigin.findViewById(R.id.et_content);
        leftNumberText = (TextView) infateOrigin.findViewById(R.id.text_left_number);
        okButton = (Button) infateOrigin.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        cancelButton = (Button) infateOrigin.findViewById(R.id.btn_no);
        cancelButton.setOnClickListener(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            String hint = arguments.getString("hint");
            String text = arguments.getString("content");
            // A maxLength of 0 means no limit: no label is shown and the watcher below cuts nothing.
            maxLength = arguments.getInt("leftNumber", 0);
            if (maxLength == 0) {
                leftNumberText.setVisibility(View.GONE);
            } else {
                leftNumberText.setText(String.valueOf(maxLength));
            }
            // A missing key reads as 0, which leaves the layout's own input type in place.
            inputType = arguments.getInt("InputType");

            // The initial text is set before the watcher is attached, so the watcher neither cuts
            // nor counts it; the label is computed here instead, e.g. a limit of 20 and "hello"
            // give 15.
            if (!TextUtils.isEmpty(text)) {
                contentEdit.setText(text);
                leftNumberText.setText(String.valueOf(maxLength - text.length()));
                ToastUtil.moveCursorToEnd(contentEdit);
            }
            if (!TextUtils.isEmpty(hint)) {
                contentEdit.setHint(hint);
            }
            if(inputType!=0){
                contentEdit.setInputType(inputType);
            }
        }
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                // Empty text skips both branches, so clearing the field leaves the label at its
                // last value.
                if (!TextUtils.isEmpty(content) && maxLength > 0) {
                    // Within the limit the label shows what is left. Past it the text is cut to
                    // maxLength, and that setText re-enters this watcher with exactly maxLength
                    // characters, which takes this branch and stops. For example, a limit of 10
                    // and a paste that makes 13 characters keep the first 10 and show 0.
                    if (content.length() <= maxLength) {
                        leftNumberText.setText(String.valueOf(maxLength - s.toString().length()));
                    } else {
                        // Cut the text back to the allowed length
                        contentEdit.setText(content.substring(0, maxLength));
                        leftNumberText.setText("0");
                        ToastUtil.moveCursorToEnd(contentEdit);
                    }
                }

            }
        });
        return infateOrigin;
    }

    @Override
    public void onClick(View v) {
        Bundle mBundle = new Bundle();
        switch (v.getId()) {
            case R.id.btn_ok:
                String content = contentEdit.getText().toString();
                // Each check compares the whole input type for equality, so a value with extra
                // flags, such as the text class combined with the email variation, takes neither
                // branch and is accepted unchecked.
                if(inputType==InputType.TYPE_CLASS_PHONE){
                    if(!NumberFormatUtil.isPhoneValid(content)){
                        ToastUtil.showToast(this.getActivity(),this.getActivity().getResources().getString(R.string.tips_erro_phone_false));
                        // This break leaves the switch with the dialog still open, so the user can
                        // correct the text.
                        break;
                    }
                }else  if(inputType==InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS){
                    if(!NumberFormatUtil.isValidEmail(content)){
                        ToastUtil.showToast(this.getActivity(),this.getActivity().getResources().getString(R.string.tips_erro_email_false));
                        break;
                    }
                }

                // The result is delivered before dismissal, under the key content, the same key
                // used to prefill the field.
                mBundle.putString("content", content);
                actionListener.onAction(mBundle, EditTextDialog.TAG);
                ToastUtil.setSoftInputVisible(activity, contentEdit, false);
                dismiss();
                break;
            case R.id.btn_no:
                ToastUtil.setSoftInputVisible(activity, contentEdit, false);
                // Falls through to default, which only breaks.
                dismiss();
            default:
                break;
        }
    }

}
