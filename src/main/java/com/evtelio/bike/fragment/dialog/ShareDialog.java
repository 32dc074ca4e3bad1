/*
 * Shows a share panel that slides up over a fading background, with three share targets and a
 * cancel button. Tapping a target starts the exit animation, then sends the inherited
 * actionListener a Bundle holding a ShareUtils platform constant under SHARE_PLATFORM_KEY with
 * TAG, and logs the choice. The background, the cancel button and, unless backDismissDisabled is
 * set, the back key only start the exit animation. The dialog is dismissed when that animation
 * ends.
 */
package com.evtelio.bike.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.evtelio.bike.base.BaseDialogFragment;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ShareUtils;
import com.evtelio.kupper.R;

public class ShareDialog extends BaseDialogFragment implements OnClickListener{
	
	public static final String TAG = "ShareDialog";
	
	/**
	 * Bundle key under which onClick stores the chosen platform code for the listener.
	 */
	public static final String SHARE_PLATFORM_KEY = "SharePlatform";
	private Button cancelButton;
	private View rootLayout;
	private View bgView;
	
	public static ShareDialog newInstance() {
		return new ShareDialog();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getArguments();
		View infateOrigin = inflater.inflate(R.layout.dialog_share,
				container, false);
		
		bgView = infateOrigin.findViewById(R.id.v_click);
		infateOrigin.findViewById(R.id.share_to_sina).setOnClickListener(this);
		infateOrigin.findViewById(R.id.share_to_wechat).setOnClickListener(this);
		infateOrigin.findViewById(R.id.share_to_wechatmoments).setOnClickListener(this);
		bgView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideWithAnimation();
			}
		});
		rootLayout = infateOrigin.findViewById(R.id.layout_root);
		cancelButton = (Button) infateOrigin.findViewById(R.id.btn_cencel);
		cancelButton.setOnClickListener(this);
		
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.single_choce_dialog_vertical_up_in));
		bgView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.single_choce_dialog_bg_show));
		return infateOrigin;
	}
	
	@Override
	public void onClick(View v) {
		Bundle data = new Bundle();
		switch (v.getId()) {
        case R.id.share_to_wechat:
        	// hideWithAnimation only starts the exit animation, so the listener is called while
        	// the dialog is still attached; dismissal follows when the animation ends.
        	hideWithAnimation();
        	data.putInt(SHARE_PLATFORM_KEY, ShareUtils.PLATFORM_WEIXIN);
        	actionListener.onAction(data, TAG);
        	LogUtil.log("点击分享微信好友");
        	break;
        case R.id.share_to_wechatmoments:
        	hideWithAnimation();
        	data.putInt(SHARE_PLATFORM_KEY, ShareUtils.PLATFORM_WEIXIN_CIRCLE);
        	actionListener.onAction(data, TAG);
        	LogUtil.log("点击分享微信朋友圈");
        	break;
        case R.id.share_to_sina:
        	hideWithAnimation();
        	data.putInt(SHARE_PLATFORM_KEY, ShareUtils.PLATFORM_SINA);
        	actionListener.onAction(data, TAG);
        	LogUtil.log("点击分享新浪");
        	break;
        // Cancel sends nothing to the listener.
        case R.id.btn_cencel:
        	hideWithAnimation();
        }
	}
	
	public void hideWithAnimation() {
		// Does nothing if the view has not been created yet, since rootLayout is assigned in
		// onCreateView.
		if (rootLayout != null) {
			Animation loadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.single_choce_dialog_vertical_down_out);
			loadAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// Replaces the back-key listener with one that returns false, so back presses
					// during the exit animation go to the dialog's default handling instead of
					// starting the hide again.
					getDialog().setOnKeyListener(new OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							return false;
						}
					});
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Dismissal happens only here, after the slide-down animation has finished.
					dismiss();
				}
			});
			
			rootLayout.setVisibility(View.GONE);
			rootLayout.startAnimation(loadAnimation);
			bgView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.single_choce_dialog_bg_hide));
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The transparent window background lets the layout's own views show in place of the
		// default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		if (!backDismissDisabled) {
			dialog.setOnKeyListener(new OnKeyListener() {
		        @Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            // Consuming the back key with true keeps the dialog from cancelling at once,
		            // so it closes through the exit animation.
		            if (keyCode == KeyEvent.KEYCODE_BACK) {
		            	hideWithAnimation();
		            	return true;
		            }
		            return false;
		        }
		    });
		}
		return dialog;
	}
}
