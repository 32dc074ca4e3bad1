/*
 * Runs a three-step animated guide. The connect button swaps in a one-shot animation; when it
 * finishes, the control button is unlocked and a looping overlay starts. The control button clears
 * that overlay and plays a second animation; its end unlocks the share button and loops a
 * half-speed share animation. The share button opens GuideSettingActivity and closes this screen.
 * The animations live in gifDrawable and frameDrawable, each paired with an AnimationListener
 * field that is detached by reference before its drawable is replaced. Each later button becomes
 * clickable only when the previous step's animation ends.
 */
package com.evtelio.bike.guide_page;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evtelio.kupper.R;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GuidePageActivity extends Activity implements View.OnClickListener {

    private GifImageView gifView;
    private GifImageView gifFrameView;

    private Button connectButton;
    private Button controlButton;
    private Button shareButton;

    /**
     * Always the listener currently attached to gifDrawable or frameDrawable. Removal works by
     * reference, so the field must point at the listener that was actually added before the
     * drawable is swapped.
     */
    private AnimationListener drawableListener, frameListener;
    private GifDrawable gifDrawable, frameDrawable;

    private TextView titleView;
    private TextView detailsView;

    /**
     * Drawable resource ids for each guide step, assigned by initLocaleImages. They stay 0 until
     * it runs.
     */
    private int bindBikeImage, control1Image;
    private int control2Image;
    private int shareImage;
    private int rollImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);
        // Must run before initViews, which immediately decodes bindBikeImage.
        initLocaleImages();
        initViews();
        setListeners();
        // setListeners leaves all three buttons unclickable, so only the connect step is
        // re-enabled here. The other two are unlocked later by animation callbacks.
        connectButton.setClickable(true);

    }

    private void initViews() {
        connectButton = (Button) findViewById(R.id.btn_connect_bike);
        controlButton = (Button) findViewById(R.id.btn_control_bike);
        shareButton = (Button) findViewById(R.id.btn_share_bike);

        titleView = (TextView) findViewById(R.id.guide_page_title);
        detailsView = (TextView) findViewById(R.id.guide_page_details);
        titleView.setText(R.string.guide_page_connect);
        detailsView.setText(R.string.guide_page_connect_detail);

        gifView = (GifImageView) findViewById(R.id.gif_view);

        try {
            gifDrawable = new GifDrawable(getResources(), bindBikeImage);
            gifView.setImageDrawable(gifDrawable);

            // Makes the first animation loop indefinitely: each completed pass resets the drawable
            // to its first frame and restarts it.
            drawableListener = new AnimationListener() {
                @Override
                public void onAnimationCompleted(int loopNumber) {
                    gifDrawable.reset();
                }
            };
            gifDrawable.addAnimationListener(drawableListener);
        } catch (Exception e) {
        }

    }


    /**
     * Registering a click listener makes a view clickable, so each setClickable(false) has to come
     * after its setOnClickListener call to leave the button disabled.
     */
    public void setListeners() {
        connectButton.setOnClickListener(this);
        connectButton.setClickable(false);
        controlButton.setOnClickListener(this);
        controlButton.setClickable(false);
        shareButton.setOnClickListener(this);
        shareButton.setClickable(false);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_connect_bike:
                gifDrawable.removeAnimationListener(drawableListener);  //remove previous listener

                titleView.setText(R.string.guide_page_control);
                detailsView.setText(R.string.guide_page_control_detail);
                try {
                    // The old drawable is recycled to free its decoded frames before a new one
                    // replaces it. Its listener was detached just above, so no callback arrives
                    // from it.
                    gifDrawable.recycle();
                    gifDrawable = new GifDrawable(getResources(), control1Image);
                    // A loop count of 1 makes this animation play once, so the listener below
                    // fires a single time and closes the step.
                    gifDrawable.setLoopCount(1);
                    gifView.setImageDrawable(gifDrawable);
                    // setLayerType exists only from API level 11, hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    drawableListener = new AnimationListener() {
                        @Override
                        public void onAnimationCompleted(int loopNumber) {
                            // Freezes the finished animation on a fixed frame and rebinds it so
                            // the view shows that frame. It then unlocks the control step and
                            // starts the rolling overlay.
                            gifDrawable.stop();
                            gifDrawable.seekToFrame(29);
                            gifView.setImageDrawable(gifDrawable);
                            controlButton.setClickable(true);
                            initFrameGif();
                        }
                    };
                    gifDrawable.addAnimationListener(drawableListener);

                } catch (Exception e) {
                }
                // Disabled after the swap so the connect step cannot be restarted while its
                // animation plays or afterwards.
                connectButton.setClickable(false);
                break;
            case R.id.btn_share_bike:

                // Hands over to the Bluetooth and location setup screen, then finishes this one so
                // back navigation does not return to the guide.
                Intent intent = new Intent();
                intent.setClass(this, GuideSettingActivity.class);
                startActivity(intent);
                this.finish();
                //设置gps，下一步

                break;
            case R.id.btn_control_bike:
                // This button becomes clickable only in the callback that also calls initFrameGif.
                // That means the overlay view and its listener have been set up by the time this
                // runs. It is disabled first so repeated taps are ignored.
                controlButton.setClickable(false);
                frameDrawable.stop();
                // Clearing the image hides the rolling overlay for the rest of the guide.
                gifFrameView.setImageDrawable(null);
                frameDrawable.removeAnimationListener(frameListener); //remove framelistener
                gifDrawable.removeAnimationListener(drawableListener);  //remove previous listener

                try {
                    gifDrawable.recycle();
                    gifDrawable = new GifDrawable(getResources(), control2Image);
                    gifView.setImageDrawable(gifDrawable);

                    // When the second animation finishes, this unlocks sharing and switches the
                    // text to the share step. It then replaces the drawable with the share
                    // animation at half speed, looped by resetting on each completion.
                    drawableListener = new AnimationListener() {
                        @Override
                        public void onAnimationCompleted(int loopNumber) {
                            shareButton.setClickable(true);
                            titleView.setText(R.string.guide_page_share);
                            detailsView.setText(R.string.guide_page_share_detail);
                            // Detaches itself by reference before drawableListener is reassigned
                            // below.
                            gifDrawable.removeAnimationListener(drawableListener);
                            try {
                                gifDrawable = new GifDrawable(getResources(), shareImage);
                                gifDrawable.setSpeed(0.5f);
                                gifView.setImageDrawable(gifDrawable);
                                drawableListener = new AnimationListener() {
                                    @Override
                                    public void onAnimationCompleted(int loopNumber) {
                                        gifDrawable.reset();
                                    }
                                };
                                gifDrawable.addAnimationListener(drawableListener);
                            } catch (Exception e) {
                            }

                        }
                    };
                    gifDrawable.addAnimationListener(drawableListener);
                } catch (Exception e) {
                }

                break;
        }
    }

    private void initFrameGif() {
        // The overlay view is looked up only when the first step completes. rollImage is then
        // looped in it the same way the first animation loops.
        gifFrameView = (GifImageView) findViewById(R.id.gif_view_frame);
        try {
            frameDrawable = new GifDrawable(getResources(), rollImage);
            gifFrameView.setImageDrawable(frameDrawable);
            frameListener = new AnimationListener() {
                @Override
                public void onAnimationCompleted(int loopNumber) {
                    frameDrawable.reset();
                }
            };
            frameDrawable.addAnimationListener(frameListener);
        } catch (Exception e) {
        }
    }

    private void initLocaleImages() {
        // A country code of CN or TW selects the Chinese image set. Every other locale falls back
        // to the English set.
        if (getResources().getConfiguration().locale.getCountry().equals("CN") ||
                getResources().getConfiguration().locale.getCountry().equals("TW")) {
            bindBikeImage = R.drawable.bind_bike_ch;
            control1Image = R.drawable.control1_ch;
            //控制折叠
            control2Image = R.drawable.control_2_ch;
            //折叠完成进入分享
            shareImage = R.drawable.guide_page_share_ch;
            //车轮滚动
            rollImage = R.drawable.roll_cn;

        } else {
            bindBikeImage = R.drawable.bind_bike_en;
            control1Image = R.drawable.control1_en;

            control2Image = R.drawable.control_2_en;
            //折叠完成进入分享
            shareImage = R.drawable.guide_page_share_en;

            rollImage = R.drawable.roll;
        }
    }

}
