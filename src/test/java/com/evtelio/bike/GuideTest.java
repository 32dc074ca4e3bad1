/*
 * Drives the first-run guide end to end under Robolectric. start() launches the app through
 * AppHost and returns the screen the splash opens. runSteps walks the three animated guide steps,
 * checking each title, frame and button state, and ends on the settings page, where the tests work
 * the Bluetooth and location boxes. Images are compared by the top-left pixel of the frame a view
 * draws against the same pixel of the decoded resource, which is how each locale's drawables are
 * told apart. A stored nowVersion one below the app's version code brings the guide back.
 */
package com.evtelio.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.activity.StartActivity;
import com.evtelio.bike.guide_page.GuidePageActivity;
import com.evtelio.bike.guide_page.GuideSettingActivity;
import com.evtelio.bike.manager.PrefsStore;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.host.AppHost;
import com.evtelio.kupper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /** Starts the app from the launcher and returns the screen StartActivity opens. */
    private Activity start() {
        // n is the count before this launch, so the splash sits at index n and its next screen at
        // n+1, even when an earlier start() in the same test is still in the list.
        int n = host.shown.size();
        host.startApp();
        // Settles in 100 ms steps until two more screens have shown, stopping after 60000 ms of
        // settling; if they never come, the lookups below fail.
        for (int t = 0; t < 60000 && host.shown.size() < n + 2; t += 100) {
            host.settle(100);
        }
        assertTrue(host.shown.get(n) instanceof StartActivity);
        assertTrue("the splash closes", host.shown.get(n).isDestroyed());
        return host.shown.get(n + 1);
    }

    /** The colour of the frame the GIF view shows, and that of the first frame of a GIF resource. */
    private static int shown(Activity activity, int viewId) {
        // One-element array so the anonymous Canvas can hand the bitmap it receives out of
        // drawBitmap.
        final Bitmap[] drawn = new Bitmap[1];
        ((ImageView) activity.findViewById(viewId)).getDrawable().draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn[0] = bitmap;
            }
        });
        // The result rests on the drawable drawing its current frame through the Rect/Rect/Paint
        // overload of drawBitmap, the only call captured here.
        return drawn[0].getPixel(0, 0);
    }

    private static int image(Activity activity, int drawableId) {
        // Decoding the raw resource gives its first frame, so this pixel equals shown() only while
        // the view sits on that frame.
        return BitmapFactory.decodeStream(activity.getResources().openRawResource(drawableId)).getPixel(0, 0);
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.guide_page_title)).getText().toString();
    }

    /** Runs the three animated steps with the given images and returns the settings page. */
    private GuideSettingActivity runSteps(GuidePageActivity guide, int bind, int control1, int roll, int control2, int share) {
        // Step one: only the connect button accepts clicks and the view shows the bind image.
        assertEquals(guide.getString(R.string.guide_page_connect), title(guide));
        assertEquals(image(guide, bind), shown(guide, R.id.gif_view));
        assertTrue(guide.findViewById(R.id.btn_connect_bike).isClickable());
        assertFalse(guide.findViewById(R.id.btn_control_bike).isClickable());
        assertFalse(guide.findViewById(R.id.btn_share_bike).isClickable());

        guide.findViewById(R.id.btn_connect_bike).performClick();
        assertEquals(guide.getString(R.string.guide_page_control), title(guide));
        assertEquals(image(guide, control1), shown(guide, R.id.gif_view));
        assertFalse("control waits for the animation", guide.findViewById(R.id.btn_control_bike).isClickable());
        // 1600 ms outlasts the animation that holds back the control button; after it the connect
        // button is locked and the frame view overlays the roll image.
        host.settle(1600);
        assertTrue(guide.findViewById(R.id.btn_control_bike).isClickable());
        assertFalse(guide.findViewById(R.id.btn_connect_bike).isClickable());
        assertEquals(image(guide, roll), shown(guide, R.id.gif_view_frame));

        guide.findViewById(R.id.btn_control_bike).performClick();
        assertEquals(image(guide, control2), shown(guide, R.id.gif_view));
        // Tapping control swaps in the second control image and clears the overlay; the share
        // button unlocks only after another 1600 ms.
        assertNull(((ImageView) guide.findViewById(R.id.gif_view_frame)).getDrawable());
        assertFalse(guide.findViewById(R.id.btn_share_bike).isClickable());
        host.settle(1600);
        assertTrue(guide.findViewById(R.id.btn_share_bike).isClickable());
        assertEquals(guide.getString(R.string.guide_page_share), title(guide));
        assertEquals(image(guide, share), shown(guide, R.id.gif_view));

        guide.findViewById(R.id.btn_share_bike).performClick();
        // The settings page must appear within 1000 ms and the guide must be gone by then.
        GuideSettingActivity setting = host.waitFor(GuideSettingActivity.class, 1000);
        assertTrue(guide.isDestroyed());
        return setting;
    }

    @Test
    public void firstStartRunsTheGuideToHomeAndOnlyOnce() {
        // The adapter starts off, so the box starts unchecked and its click is what turns
        // Bluetooth on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        GuideSettingActivity setting = runSteps((GuidePageActivity) start(), R.drawable.bind_bike_en,
                R.drawable.control1_en, R.drawable.roll, R.drawable.control_2_en, R.drawable.guide_page_share_en);

        CheckBox ble = (CheckBox) setting.findViewById(R.id.checkbox_ble);
        assertFalse(ble.isChecked());
        ble.performClick();
        assertTrue("the Bluetooth box turns Bluetooth on", adapter.isEnabled());
        // the phone reports the adapter on, as it does after enable()
        setting.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The box turns checked only once the state broadcast has been handled, hence the settle.
        host.settle(100);
        assertTrue(ble.isChecked());
        // Start stays locked until both boxes are checked; here the location box is the last one.
        assertFalse(setting.findViewById(R.id.btn_start).isClickable());
        setting.findViewById(R.id.checkbox_location).performClick();
        assertTrue(setting.findViewById(R.id.btn_start).isClickable());
        setting.findViewById(R.id.btn_start).performClick();
        assertTrue(host.waitFor(HomeActivity.class, 2000) instanceof HomeActivity);
        assertTrue(setting.isDestroyed());

        // start() measures from the current shown count, so this checks what the splash opens on
        // the second launch: Home, the guide having been completed for this version code.
        assertTrue("a later start of the same version goes straight home", start() instanceof HomeActivity);
    }

    @Test
    public void aNewVersionShowsTheGuideAgain() {
        StartTest.guideSeen();
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication(), "com.evtelio.bike_preferences");
        // One below the installed version code, so the stored version reads as older than the app
        // and the guide returns even after StartTest.guideSeen.
        prefs.putInt("nowVersion", LogUtil.getVersionCode(RuntimeEnvironment.getApplication()) - 1);
        assertTrue(start() instanceof GuidePageActivity);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseImagesAndBluetoothAlreadyOn() {
        // With the adapter already on, the settings page shows the box checked and not clickable,
        // so only the location box is needed before Start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The zh-rCN qualifier selects the Chinese drawables, named _ch or _cn here.
        GuideSettingActivity setting = runSteps((GuidePageActivity) start(), R.drawable.bind_bike_ch,
                R.drawable.control1_ch, R.drawable.roll_cn, R.drawable.control_2_ch, R.drawable.guide_page_share_ch);

        CheckBox ble = (CheckBox) setting.findViewById(R.id.checkbox_ble);
        assertTrue(ble.isChecked());
        assertFalse(ble.isClickable());
        setting.findViewById(R.id.checkbox_location).performClick();
        assertTrue(setting.findViewById(R.id.btn_start).isClickable());
        setting.findViewById(R.id.btn_start).performClick();
        assertTrue(host.waitFor(HomeActivity.class, 2000) instanceof HomeActivity);
    }
}
