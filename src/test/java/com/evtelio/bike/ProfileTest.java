/*
 * Robolectric tests for the Me tab, the settings screen it opens, and the avatar flow. Each test
 * registers a fresh user on the stub server, saves that login, starts the app and clicks to the Me
 * tab through openMe. The test then drives views by id and checks both what is shown and what
 * AppParams holds for the user. Small helpers click through the settings dialogs, found by
 * fragment tag in whichever activity is on top, and wait with host.settle between steps. Pictures
 * are one-colour PNGs, so a single pixel tells which image an ImageView shows.
 */
package com.evtelio.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtelio.bike.activity.HistoryInfoActivity;
import com.evtelio.bike.activity.HistoryListActivity;
import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.activity.SettingActivity;
import com.evtelio.bike.adapter.HistoryImageAdapter;
import com.evtelio.bike.fragment.MeFragment;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.pojo.BikeHistoryInfo;
import com.evtelio.bike.view.LoadingDialog;
import com.evtelio.host.AppHost;
import com.evtelio.kupper.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Opaque ARGB colours that differ from each other and from 0, which color() returns when
     * nothing is shown, so one pixel read tells which picture loaded.
     */
    private static final int RED = 0xffcc2020, GREEN = 0xff20a040, BLUE = 0xff2040c0;
    private AppHost host;

    @Before
    public void setUp() {
        // Each test gets a new host; guideSeen runs before any test starts the app.
        host = new AppHost();
        StartTest.guideSeen();
    }

    private static byte[] png(int color) {
        // 40×40 filled with one colour; PNG is lossless, so every pixel decodes back to that exact
        // colour and the quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int color(ImageView view) {
        // A missing or non-bitmap drawable reads as 0, which no test colour equals, so assertShows
        // keeps waiting.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Centre pixel of the 40×40 source is (20, 20).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Waits for ImageLoader, on its own threads, to show a picture of this colour. */
    private void assertShows(int expected, ImageView view) {
        // Polls at most 50 times at 200 ms each, about 10 s, and stops early on a match; the hex
        // comparison makes a failure read like ff20a040 vs 0.
        for (int i = 0; i < 50 && color(view) != expected; i++) {
            host.settle(200);
        }
        assertEquals(Integer.toHexString(expected), Integer.toHexString(color(view)));
    }

    /** A new account logged in at start, on the Me tab. */
    private MeFragment openMe(String email, String nick) {
        // The same password goes to the server and to the saved account, so the login at start
        // matches a known user.
        AppHost.server().addUser(email, "secret1", nick);
        StartTest.saveAccount(email, "secret1");
        host.startApp();
        HomeActivity home = host.waitFor(HomeActivity.class, 8000);
        host.settle(300);
        home.findViewById(R.id.buttom_layout_me).performClick();
        host.settle(1500);
        // The Me fragment is looked up by its tag "2" in the home activity's fragment manager.
        return (MeFragment) home.getSupportFragmentManager().findFragmentByTag("2");
    }

    private static View view(MeFragment me, int id) {
        return me.getView().findViewById(id);
    }

    private static GridViewWithHeaderAndFooter grid(MeFragment me) {
        return (GridViewWithHeaderAndFooter) view(me, R.id.grid_history);
    }

    private static HistoryImageAdapter rides(MeFragment me) {
        // getOriginalAdapter reaches the ride adapter under the grid's header and footer wrapper,
        // so positions here count rides only.
        return (HistoryImageAdapter) grid(me).getOriginalAdapter();
    }

    private SettingActivity openSettings(MeFragment me) {
        view(me, R.id.btn_setting).performClick();
        return host.waitFor(SettingActivity.class, 3000);
    }

    private void back() {
        // Acts on whichever activity is on top, so it closes settings, ride info or the history
        // list alike.
        host.top().findViewById(R.id.btn_back).performClick();
        host.settle(1500);
    }

    private DialogFragment dialog(String tag) {
        // findFragmentByTag gives null when no dialog with that tag is showing, and the cast then
        // fails later with a NullPointerException.
        return (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private DialogFragment openEdit(int row) {
        host.top().findViewById(row).performClick();
        host.settle(300);
        return dialog("EditeFragmentDialog");
    }

    private void type(DialogFragment edit, String text) {
        ((EditText) edit.getDialog().findViewById(R.id.et_content)).setText(text);
    }

    private void ok(DialogFragment edit) {
        edit.getDialog().findViewById(R.id.btn_ok).performClick();
        host.settle(1000);
    }

    private void choose(int row, int item) {
        host.top().findViewById(row).performClick();
        host.settle(300);
        ListView list = (ListView) dialog("SingleChoiceFragmentDialog").getDialog().findViewById(R.id.delivery_lv);
        // performItemClick needs a row view, so one is built from the adapter at that position;
        // position and id are both the item index.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        host.settle(1000);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static boolean shows(View v, String text) {
        // Depth-first search through every child of any ViewGroup, returning at the first match.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        // isShown also requires all ancestors to be visible, so hidden footers or rows don't
        // count; the text must match exactly.
        return v instanceof TextView && v.isShown() && text(v).equals(text);
    }

    @Test
    public void meTabShowsProfileAndRidePictures() {
        String email = "me-tab@example.com";
        // Older ride in red, newer in green, so the picture colour tells which ride sits first.
        AppHost.server().addRide(email, "B-ME", "2024-05-01 10:00", "3.20", 600, "first", "116.30,39.90;", png(RED));
        int newest = AppHost.server().addRide(email, "B-ME", "2024-05-02 10:00", "5.00", 900, "second",
                "116.30,39.90;116.31,39.91;", png(GREEN));
        MeFragment me = openMe(email, "Rider Me");
        assertEquals("Rider Me", text(view(me, R.id.tv_header_title)));
        assertEquals(me.getString(R.string.set_freedom), text(view(me, R.id.text_user_profile)));
        HistoryImageAdapter rides = rides(me);
        // Rides come newest first.
        assertEquals(newest, rides.getHistoryItem(0).getId());
        assertEquals(2, rides.getCount());
        GridViewWithHeaderAndFooter grid = grid(me);
        // The grid gives header rows their own positions, headerViewCount × numColumns of them;
        // with 1 header and 3 columns the first ride is at position 3.
        int first = grid.getHeaderViewCount() * grid.getNumColumns();
        // Green means the first cell shows the newest ride's picture.
        assertShows(GREEN, (ImageView) grid.getChildAt(first).findViewById(R.id.img_history));

        grid.performItemClick(grid.getChildAt(first), first, 0);
        HistoryInfoActivity info = host.waitFor(HistoryInfoActivity.class, 3000);
        BikeHistoryInfo shown = (BikeHistoryInfo) info.getIntent().getSerializableExtra(HistoryInfoActivity.HISTORY_INFO_KEY_NAME);
        assertEquals(newest, shown.getId());
        back();
        openSettings(me);
        back();
        // Tapping the avatar also opens settings.
        view(me, R.id.img_user_profile).performClick();
        assertTrue(host.waitFor(SettingActivity.class, 3000) instanceof SettingActivity);
        back();
        view(me, R.id.layout_btn_ride_history).performClick();
        assertTrue(host.waitFor(HistoryListActivity.class, 3000) instanceof HistoryListActivity);
        host.settle(500);
    }

    @Test
    public void meTabLoadsTheNextPageOnScroll() {
        String email = "paging@example.com";
        for (int day = 1; day <= 21; day++) {
            // %02d pads the day, so dates run from 2024-06-01 to 2024-06-21 and sort as text.
            AppHost.server().addRide(email, "B-PG", String.format("2024-06-%02d 08:00", day), "1.00", 60, "", "", png(BLUE));
        }
        MeFragment me = openMe(email, "Pager");
        // First page holds 20 rides, newest first, so the ride of 06-01 waits for page 2.
        assertEquals(20, rides(me).getCount());
        assertEquals("2024-06-21 08:00", rides(me).getHistoryItem(0).getRide_date());
        // The first scroll to the end happens while the server does not answer; after it answers
        // again, scrolling up and back down must still fetch page 2.
        AppHost.server().setAnswering(false);
        grid(me).smoothScrollBy(20000, 200);
        host.settle(1500);
        AppHost.server().setAnswering(true);
        grid(me).smoothScrollBy(-20000, 200);
        host.settle(500);
        grid(me).smoothScrollBy(20000, 200);
        host.settle(1500);
        // 21 rides give a count of 22: item 20 is the oldest ride and item 21 has no ride behind
        // it.
        assertEquals(22, rides(me).getCount());
        assertEquals("2024-06-01 08:00", rides(me).getHistoryItem(20).getRide_date());
        assertNull(rides(me).getHistoryItem(21));

        // Leaves the Me tab for the bike tab and comes back.
        me.getActivity().findViewById(R.id.buttom_layout_bike).performClick();
        host.settle(300);
        me.getActivity().findViewById(R.id.buttom_layout_me).performClick();
        host.settle(1500);
        assertEquals("a tab switch reloads page 1", 20, rides(me).getCount());
        grid(me).smoothScrollBy(20000, 200);
        host.settle(1500);
        assertEquals(22, rides(me).getCount());
        GridViewWithHeaderAndFooter grid = grid(me);
        // The first visible child stands in as the row view, but the position is the first ride's,
        // after the header positions.
        grid.performItemClick(grid.getChildAt(0), grid.getHeaderViewCount() * grid.getNumColumns(), 0);
        host.waitFor(HistoryInfoActivity.class, 3000).findViewById(R.id.btn_delete_history).performClick();
        host.settle(300);
        // Confirms the deletion in the dialog the delete button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        host.settle(1500);
        assertEquals("a return from a deleted ride reloads page 1", 20, rides(me).getCount());
        // With 06-21 deleted, 06-20 is now the newest.
        assertEquals("2024-06-20 08:00", rides(me).getHistoryItem(0).getRide_date());
    }

    @Test
    public void editedProfileIsSentAndShownInSettingsAndOnMeTab() {
        MeFragment me = openMe("editor@example.com", "Editor");
        // A user with no rides gets a visible footer text saying so.
        assertTrue("no rides: the footer says so", shows(me.getView(), me.getString(R.string.history_no_ride)));
        SettingActivity settings = openSettings(me);
        // A new user's sex shows as man before any edit.
        assertEquals(me.getString(R.string.man), text(settings.findViewById(R.id.tv_setting_sex)));
        // The edit dialog opens prefilled with the current nickname.
        DialogFragment edit = openEdit(R.id.layout_nick);
        assertEquals("Editor", text(edit.getDialog().findViewById(R.id.et_content)));
        type(edit, "Edited");
        ok(edit);
        edit = openEdit(R.id.layout_sign);
        type(edit, "Ride on");
        ok(edit);
        edit = openEdit(R.id.layout_phone);
        type(edit, "13912345678");
        ok(edit);
        // Item 0 of the sex choice is female; AppParams stores it as gender "0", and item 1 (man)
        // as "1".
        choose(R.id.layout_sex, 0);
        assertEquals("Edited", text(settings.findViewById(R.id.tv_setting_nick)));
        assertEquals("Ride on", text(settings.findViewById(R.id.tv_setting_sign)));
        assertEquals("13912345678", text(settings.findViewById(R.id.tv_setting_phone)));
        assertEquals(me.getString(R.string.female), text(settings.findViewById(R.id.tv_setting_sex)));
        back();
        // RESULT_OK: the Me tab loads the user again from the server
        assertEquals("Edited", text(view(me, R.id.tv_header_title)));
        assertEquals("Ride on", text(view(me, R.id.text_user_profile)));
        // The edits also reach the user held in AppParams.
        assertEquals("0", AppParams.getInstance().getUser().getGender());
        assertEquals("13912345678", AppParams.getInstance().getUser().getMobile());
        settings = openSettings(me);
        choose(R.id.layout_sex, 1);
        assertEquals(me.getString(R.string.man), text(settings.findViewById(R.id.tv_setting_sex)));
        assertEquals("1", AppParams.getInstance().getUser().getGender());
    }

    @Test
    public void editDialogRefusesBadPhoneAndCutsOverlongText() {
        MeFragment me = openMe("limits@example.com", "Limits");
        SettingActivity settings = openSettings(me);
        DialogFragment edit = openEdit(R.id.layout_phone);
        // A value with letters and a dash is refused with a toast; the dialog stays open and
        // nothing is written to the row.
        type(edit, "12-ab");
        ok(edit);
        assertEquals(me.getString(R.string.tips_erro_phone_false), ShadowToast.getTextOfLatestToast());
        assertTrue("the dialog stays open", edit.getDialog().isShowing());
        assertEquals("", text(settings.findViewById(R.id.tv_setting_phone)));
        // Cancel closes the dialog so the next row can open its own.
        edit.getDialog().findViewById(R.id.btn_no).performClick();
        host.settle(300);
        edit = openEdit(R.id.layout_nick);
        // The 23-character text is cut to its first 12, "A nickname f", and the counter of
        // characters left reads 0.
        type(edit, "A nickname far too long");
        assertEquals("A nickname f", text(edit.getDialog().findViewById(R.id.et_content)));
        assertEquals("0", text(edit.getDialog().findViewById(R.id.text_left_number)));
        ok(edit);
        assertEquals("A nickname f", text(settings.findViewById(R.id.tv_setting_nick)));
    }

    @Test
    public void cameraPhotoIsCroppedUploadedAndShown() {
        // Storage is marked mounted for the camera path; the gallery test does not set it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MeFragment me = openMe("camera@example.com", "Snap");
        SettingActivity settings = openSettings(me);
        choose(R.id.layout_icon, 0);
        // The camera returns a blue picture and the crop a green one, so the avatar colour shows
        // which of the two was uploaded.
        Intent camera = host.answerImplicit(Activity.RESULT_OK, null, png(BLUE));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        host.settle(100);
        Intent crop = host.answerImplicit(Activity.RESULT_OK, new Intent(), png(GREEN));
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is asked to work on the very file the camera was told to write.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        host.settle(3000);
        String avatar = AppParams.getInstance().getUser().getProfile_image_url();
        // After the upload the user's avatar path points into /uploads/avatars/.
        assertTrue(avatar, avatar.startsWith("/uploads/avatars/"));
        // Green, not blue: the cropped picture is the one shown, in settings and then on the Me
        // tab.
        assertShows(GREEN, (ImageView) settings.findViewById(R.id.iv_header_icon));
        back();
        assertShows(GREEN, (ImageView) view(me, R.id.img_user_profile));
    }

    @Test
    public void galleryUploadTheServerDoesNotTakeKeepsTheOldAvatar() {
        MeFragment me = openMe("gallery@example.com", "Pick");
        openSettings(me);
        choose(R.id.layout_icon, 1);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The pick returns a content Uri and no picture bytes; the crop then gets that Uri as its
        // data.
        Intent pick = host.answerImplicit(Activity.RESULT_OK, new Intent().setData(picked), null);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        host.settle(100);
        // The server stops answering just before the crop result, so the upload fails.
        AppHost.server().setAnswering(false);
        Intent crop = host.answerImplicit(Activity.RESULT_OK, new Intent(), png(RED));
        assertEquals(picked, crop.getData());
        host.settle(3000);
        assertEquals(me.getString(R.string.network_connect_fail), ShadowToast.getTextOfLatestToast());
        // On failure a network toast shows and the user keeps the previous avatar path.
        assertEquals("/img/admin/avatar.png", AppParams.getInstance().getUser().getProfile_image_url());
    }

    @Test
    public void cancelledCameraAndCropUploadNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MeFragment me = openMe("cancel@example.com", "Cancel");
        openSettings(me);
        choose(R.id.layout_icon, 0);
        // Cancelling the camera returns no data and no picture.
        host.answerImplicit(Activity.RESULT_CANCELED, null, null);
        host.settle(2000);
        // host.implicit holds only the camera request, so no crop was started.
        assertEquals("no crop is asked for", 1, host.implicit.size());
        // A LoadingDialog as the latest dialog would mean an upload began.
        assertFalse("no upload started", ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertEquals("/img/admin/avatar.png", AppParams.getInstance().getUser().getProfile_image_url());
    }
}
