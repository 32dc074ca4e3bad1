/*
 * Exercises the ride-history screens against the server from AppHost.server(). user() creates an
 * account with numbered rides and saves its login, and openList() goes Home, Me, ride history. The
 * tests then read rows, counts and texts from the pull-to-refresh list and from the ride detail.
 * fetch() and ride() call the same server directly, to check what the app saved or to change data
 * the app has not seen. While setAnswering(false) holds, the tests expect the app's requests to
 * fail. Native graphics mode lets drawsRoute render views to real pixels and look for the white
 * route line.
 */
package com.evtelio.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.evtelio.bike.activity.HistoryInfoActivity;
import com.evtelio.bike.activity.HistoryListActivity;
import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.host.AppHost;
import com.evtelio.kupper.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
    /**
     * Three coordinate pairs, a comma inside each pair and a semicolon closing it; every ride gets
     * this track, so drawsRoute has a line to find in each row.
     */
    private static final String TRACK = "120.1,30.1;120.2,30.2;120.3,30.15;";
    private AppHost host;
    /**
     * Set by user() for the current test so later addRide calls reach the same account.
     */
    private String email;
    /**
     * Set by openList() or by the test itself, and read again after the list closes to check the
     * Me page.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        host = new AppHost();
        StartTest.guideSeen();
    }

    /** A user with rides of 2024-03-01, -02, ... (newest listed first); returns their ids. */
    private List<Integer> user(int rides) throws Exception {
        // nanoTime keeps the address different between tests that share the server.
        email = "history" + System.nanoTime() + "@example.com";
        AppHost.server().addUser(email, "secret1", "Hist");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rides; i++) {
            // Ride i is dated day i+1 at 10:00, so with 21 rides the last one added is the newest
            // and becomes row 0. Each has distance "3.456", 3723 seconds and the note "note i".
            ids.add(AppHost.server().addRide(email, "B1", String.format("2024-03-%02d 10:00:00", i + 1),
                    "3.456", 3723, "note " + i, TRACK, asset()));
        }
        StartTest.saveAccount(email, "secret1");
        return ids;
    }

    private static byte[] asset() throws Exception {
        // The app's default share picture, read by a path relative to the working directory, is
        // used as each ride's photo and later as the camera's answer.
        return Files.readAllBytes(Paths.get("src/main/assets/kupper_default_pic_share_1.jpg"));
    }

    private HistoryListActivity openList() {
        host.startApp();
        // Home may take up to 8000 ms to come up after the splash; the settles after each tap let
        // the Me fragment and then the first page load.
        home = host.waitFor(HomeActivity.class, 8000);
        host.settle(300);
        home.findViewById(R.id.buttom_layout_me).performClick();
        host.settle(1000);
        home.findViewById(R.id.layout_btn_ride_history).performClick();
        HistoryListActivity list = host.waitFor(HistoryListActivity.class, 3000);
        host.settle(1000);
        return list;
    }

    private static ListView listView(Activity list) {
        // The PullToRefreshListView wraps the real ListView; rows, counts and scrolling all go
        // through the inner one.
        return ((PullToRefreshListView) list.findViewById(R.id.lv_history_info)).getRefreshableView();
    }

    /** The ride rows shown (not the pull-to-refresh header and footer). */
    private static List<View> rows(Activity list) {
        List<View> rows = new ArrayList<>();
        ListView lv = listView(list);
        // Only laid-out children are visited, so rows scrolled out of view are absent; the
        // checkbox is what tells a ride row from the header and footer.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (lv.getChildAt(i).findViewById(R.id.checkbox_select) != null) {
                rows.add(lv.getChildAt(i));
            }
        }
        return rows;
    }

    private static int rideCount(Activity list) {
        ListView lv = listView(list);
        // The adapter count includes the header and footer views the list adds, so both are
        // subtracted; one full page of rides reads 20.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private HistoryInfoActivity openDetail(HistoryListActivity list) {
        // Opens the first visible row, the newest ride; 1500 ms lets the detail load.
        rows(list).get(0).performClick();
        HistoryInfoActivity info = host.waitFor(HistoryInfoActivity.class, 3000);
        host.settle(1500);
        return info;
    }

    private void confirm() {
        host.settle(100);
        // Taps the positive button of whichever dialog opened last.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        host.settle(1500);
    }

    /** Opens a dialog by its button, then taps its view (or row item of its list). */
    private void choose(FragmentActivity activity, int button, String dialog, int view, int item) {
        activity.findViewById(button).performClick();
        host.settle(300);
        // The dialog fragment is found by its tag once the 300 ms settle has let it show.
        View v = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialog)).getDialog()
                .findViewById(view);
        // For a list, the child index is taken as the position and id, which holds only while the
        // list is not scrolled; item is ignored for other views.
        if (v instanceof ListView) {
            ((ListView) v).performItemClick(((ListView) v).getChildAt(item), item, item);
        } else {
            v.performClick();
        }
        host.settle(500);
    }

    /** A request in the app's session (its cookie), as from another phone of the user. */
    private static byte[] fetch(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // getInputStream throws for an error status, so callers only ever get the body of a
        // successful answer.
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static JSONObject ride(int id) throws Exception {
        // The server answers with a JSON object for the ride id, read as UTF-8.
        return new JSONObject(new String(fetch("GET", "/app/rides/show_history?history_id=" + id), "UTF-8"));
    }

    /** Whether the view draws a (white) route. */
    private static boolean drawsRoute(View view) {
        // The bitmap takes the view's laid-out size, so the view must already have a non-zero
        // width and height.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int p : pixels) {
            // Only an exactly white, fully opaque pixel counts; anti-aliased edges alone do not.
            if (p == Color.WHITE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void historyListShowsRidesPagesAndRefreshes() throws Exception {
        user(21);
        HistoryListActivity list = openList();
        // There are 21 rides, but the first page holds 20.
        assertEquals(20, rideCount(list));
        View first = rows(list).get(0);
        // 3.456 km shows to two decimals as 3.46km, and 3723 s splits into 1 h (3600), 2 min (120)
        // and 3 s.
        assertEquals("3.46km", text(first, R.id.tv_id_distance));
        assertEquals("1h2m3s", text(first, R.id.tv_id_time));
        // Row 0 is the ride added last, the one dated day 21.
        assertEquals("3月21日", text(first, R.id.tv_history_time));
        assertTrue(drawsRoute(first.findViewById(R.id.route_path_view)));

        ListView lv = listView(list);
        // A hard fling reaches the end of the list and loads page 2, which holds the one remaining
        // ride.
        lv.fling(50000);
        host.settle(1500);
        assertEquals("page 2", 21, rideCount(list));
        openDetail(list).findViewById(R.id.btn_back).performClick();
        host.settle(1500);
        assertEquals("a return from a ride reloads page 1", 20, rideCount(list));

        // A 22nd ride, newer than the others, added on the server only; the list picks it up on
        // the refresh below.
        AppHost.server().addRide(email, "B1", "2024-04-01 09:00:00", "1.5", 65, "", TRACK, asset());
        lv.setSelection(0);
        host.settle(100);
        View ptr = list.findViewById(R.id.lv_history_info);
        // A drag from y=50 to y=450 in 25 px steps: DOWN at 50, MOVE from 75 to 425, then UP at
        // 450.
        for (int y = 50; y <= 450; y += 25) {
            int action = y == 50 ? MotionEvent.ACTION_DOWN : y == 450 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
        }
        host.settle(1500);
        // The refresh reloads page 1, so the count drops back to 20, with the new ride on top: 1.5
        // km as 1.50km and 65 s as 1m5s.
        assertEquals("pulled down", 20, rideCount(list));
        assertEquals("1.50km", text(rows(list).get(0), R.id.tv_id_distance));
        assertEquals("1m5s", text(rows(list).get(0), R.id.tv_id_time));
    }

    @Test
    public void deleteSeveralRidesFromTheList() throws Exception {
        List<Integer> ids = user(3);
        HistoryListActivity list = openList();
        // Enters selection mode; the first back press then checks the rows, as row 2's box shows,
        // and the second unchecks them.
        list.findViewById(R.id.btn_delete_history).performClick();
        host.settle(100);
        View back = list.findViewById(R.id.btn_back);
        back.performClick();
        host.settle(100);
        CheckBox box = (CheckBox) rows(list).get(2).findViewById(R.id.checkbox_select);
        assertTrue(box.isShown() && box.isChecked());
        back.performClick();
        host.settle(100);
        assertFalse(box.isChecked());

        // Rows are newest first, so rows 0 and 2 hold ids[2] and ids[0]; deleting them leaves
        // ids[1], whose note the server still returns.
        rows(list).get(0).performClick();
        rows(list).get(2).performClick();
        list.findViewById(R.id.btn_delete_select_history).performClick();
        confirm();
        assertEquals(1, rideCount(list));
        assertEquals("note 1", ride(ids.get(1)).getString("ride_text"));
        // Back checks the one remaining row, so the next delete empties the list and shows its
        // empty view.
        back.performClick();
        list.findViewById(R.id.btn_delete_select_history).performClick();
        confirm();
        assertTrue(listView(list).getEmptyView().isShown());

        list.findViewById(R.id.btn_delete_history).performClick();
        // With no rides left, back in selection mode leaves for Home; the Me grid, read through
        // its wrapped adapter, then holds no ride.
        back.performClick();
        host.waitFor(HomeActivity.class, 3000);
        host.settle(1000);
        GridView grid = (GridView) home.findViewById(R.id.grid_history);
        assertEquals("Me reloads: no ride", 0, ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount());
        assertTrue(ProfileTest.shows(grid, home.getString(R.string.history_no_ride)));
    }

    @Test
    public void detailShowsTheRideAndSavesTheCappedNoteOnLeaving() throws Exception {
        List<Integer> ids = user(1);
        HistoryListActivity list = openList();
        HistoryInfoActivity info = openDetail(list);
        View screen = info.findViewById(R.id.layout_content);
        assertEquals("3.46km", text(screen, R.id.tv_id_distance));
        assertEquals("1h2m3s", text(screen, R.id.tv_id_time));
        assertEquals("note 0", text(screen, R.id.edit_info_text));
        assertTrue(((ImageView) info.findViewById(R.id.img_history_info)).getDrawable() instanceof BitmapDrawable);
        assertTrue(drawsRoute(info.findViewById(R.id.route_path_view)));

        EditText note = (EditText) info.findViewById(R.id.edit_info_text);
        // %85s pads "a" to 85 characters; the field keeps only 80, so the counter reads 0 left.
        note.setText(String.format("%85s", "a"));
        assertEquals(80, note.getText().length());
        assertEquals("0", text(screen, R.id.left_text_number));
        String text30 = "Along the river, thirty chars.";
        note.setText(text30);
        // 30 characters leave 80 - 30 = 50.
        assertEquals("50", text(screen, R.id.left_text_number));

        // Leaving saves the note: the list must be on top again and the server must hold the
        // 30-character text.
        info.findViewById(R.id.btn_back).performClick();
        host.settle(1500);
        assertEquals(list, host.top());
        assertEquals(text30, ride(ids.get(0)).getString("ride_text"));
    }

    @Test
    public void refusedSaveOrDeleteKeepsTheDetailOpen() throws Exception {
        List<Integer> ids = user(1);
        HistoryInfoActivity info = openDetail(openList());
        // The ride is deleted on the server first, so the app's later save and delete for it are
        // refused.
        fetch("DELETE", "/app/rides/delete_history?history_id=" + ids.get(0));
        ((EditText) info.findViewById(R.id.edit_info_text)).setText("changed");
        info.findViewById(R.id.btn_back).performClick();
        host.settle(1500);
        // A refused save keeps the detail open instead of finishing it.
        assertFalse("a refused save", info.isFinishing());

        info.findViewById(R.id.btn_delete_history).performClick();
        confirm();
        assertFalse("a refused delete", info.isFinishing());
        assertEquals(info, host.top());
        info.findViewById(R.id.btn_back).performClick();
        host.settle(500);
        assertTrue("leaving again closes it", info.isFinishing() || info.isDestroyed());
    }

    @Test
    public void failedLoadsAreToldTakeNoEditsAndSkipNoPage() throws Exception {
        List<Integer> ids = user(21);
        host.startApp();
        home = host.waitFor(HomeActivity.class, 8000);
        host.settle(300);
        home.findViewById(R.id.buttom_layout_me).performClick();
        host.settle(1000);
        // The server stops answering only after Home is up, so the list opens on a failed first
        // load.
        AppHost.server().setAnswering(false);
        home.findViewById(R.id.layout_btn_ride_history).performClick();
        HistoryListActivity list = host.waitFor(HistoryListActivity.class, 3000);
        host.settle(1000);
        // Selection mode and delete are pressed with no rows loaded; only the failure toast is
        // checked, after answering has resumed.
        list.findViewById(R.id.btn_delete_history).performClick();
        list.findViewById(R.id.btn_delete_select_history).performClick();
        AppHost.server().setAnswering(true);
        assertEquals(home.getString(R.string.network_connect_fail), ShadowToast.getTextOfLatestToast());
        // Closes this list so the next tap opens a new one.
        list.finish();
        host.settle(500);

        home.findViewById(R.id.layout_btn_ride_history).performClick();
        list = host.waitFor(HistoryListActivity.class, 3000);
        host.settle(1000);
        // Page 2 fails while the server is silent. After answering resumes, scrolling to the top
        // and flinging again must fetch page 2, not page 3, so the count reaches 21.
        AppHost.server().setAnswering(false);
        listView(list).fling(50000);
        host.settle(1500);
        AppHost.server().setAnswering(true);
        listView(list).setSelection(0);
        host.settle(100);
        listView(list).fling(50000);
        host.settle(1500);
        assertEquals("the failed page 2 comes on the next scroll", 21, rideCount(list));

        listView(list).setSelection(0);
        host.settle(100);
        // ids[20] is the newest ride, row 0; deleting it on the server makes its detail fail to
        // load.
        fetch("DELETE", "/app/rides/delete_history?history_id=" + ids.get(20));
        HistoryInfoActivity info = openDetail(list);
        ((EditText) info.findViewById(R.id.edit_info_text)).setText("typed");
        info.findViewById(R.id.btn_back).performClick();
        host.settle(500);
        assertTrue("a ride that did not load is left without a save", info.isFinishing() || info.isDestroyed());
    }

    @Test
    public void deletingTheOnlyRideInItsDetailEmptiesTheList() throws Exception {
        List<Integer> ids = user(1);
        HistoryListActivity list = openList();
        HistoryInfoActivity info = openDetail(list);
        info.findViewById(R.id.btn_delete_history).performClick();
        confirm();
        assertEquals(list, host.top());
        // After the delete, the server's answer for this id has code 0.
        assertEquals(0, ride(ids.get(0)).getInt("code"));
        assertTrue(listView(list).getEmptyView().isShown());
    }

    @Test
    public void replacePictureByCameraAndCrop() throws Exception {
        List<Integer> ids = user(1);
        HistoryInfoActivity info = openDetail(openList());
        String oldPic = ride(ids.get(0)).getString("ride_pic");

        // Item 1 of the picture dialog: the first outside request is answered with a content URI
        // and the next, the crop, is cancelled, so the stored picture path must not change.
        choose(info, R.id.img_history_info, "SingleChoiceFragmentDialog", R.id.delivery_lv, 1);
        host.answerImplicit(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")), null);
        host.answerImplicit(Activity.RESULT_CANCELED, null, null);
        host.settle(1000);
        assertEquals("cancelled crop", oldPic, ride(ids.get(0)).getString("ride_pic"));

        // Mounted external storage is set just before the camera choice, item 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(info, R.id.img_history_info, "SingleChoiceFragmentDialog", R.id.delivery_lv, 0);
        // The camera request is answered with the asset's bytes, then the crop request with a
        // 500x500 red PNG.
        host.answerImplicit(Activity.RESULT_OK, null, asset());
        Bitmap red = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        host.answerImplicit(Activity.RESULT_OK, new Intent(), png.toByteArray());
        host.settle(1500);

        // The uploaded picture must equal the cropped PNG byte for byte, and the detail image must
        // show red at its centre.
        assertTrue(Arrays.equals(png.toByteArray(), fetch("GET", ride(ids.get(0)).getString("ride_pic"))));
        Bitmap shown = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.img_history_info)).getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void shareHandsTheRideCardOnAndToastsTheOutcome() throws Exception {
        user(1);
        HistoryInfoActivity info = openDetail(openList());
        // No app with the target package is installed yet, so this share fails with a toast.
        choose(info, R.id.btn_share_history, "ShareDialog", R.id.share_to_wechat, 0);
        assertEquals("no WeChat", "Sharing failed", ShadowToast.getTextOfLatestToast());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registering that package name with the shadow package manager lets the next share go
        // through and changes the toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        choose(info, R.id.btn_share_history, "ShareDialog", R.id.share_to_wechatmoments, 0);
        assertEquals("Shared", ShadowToast.getTextOfLatestToast());
    }
}
