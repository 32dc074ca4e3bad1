/*
 * Robolectric tests that drive the app's bike, control and settings screens against a stub server
 * and stub Bluetooth bikes. Each test first puts users, bikes and rides on the server and builds
 * its StubBike objects, then starts the app through AppHost. It then taps views and calls
 * host.settle so that posted work and network replies run before it asserts. The helpers build on
 * each other: bound calls startLoggedIn and then bind, and bind opens the scanner and uses scan to
 * feed a QR frame into its camera preview. pick and choose select rows in the device list and in
 * single-choice dialogs.
 */
package com.evtelio.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtelio.bike.activity.BikeInfoFirstListActivity;
import com.evtelio.bike.activity.BikeInfoSecendListActivity;
import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.activity.LoginActivity;
import com.evtelio.bike.activity.SettingActivity;
import com.evtelio.bike.bluetooth.BikeBlueToothListActivity;
import com.evtelio.bike.manager.ActivityHelper;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.bike.zxing.activity.CaptureActivity;
import com.evtelio.host.AppHost;
import com.evtelio.host.StubBike;
import com.evtelio.stub.StubServer;
import com.evtelio.kupper.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BikeTest {
    /**
     * Set by the field initializer, before setUp runs. Tests add their users, bikes and rides here
     * before the app is started.
     */
    private final StubServer server = AppHost.server();
    private AppHost host;
    /**
     * Null until startLoggedIn or a test assigns it; tab and bikeTab dereference it.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Runs in setUp, so it takes effect before any test starts the app.
        StartTest.guideSeen();
        // The phone: Bluetooth on, a back camera the app may use.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera under id 0, so the scanner finds a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        // The permission is granted up front, so opening the scanner needs no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Logs in a new user and opens the bike tab. */
    private void startLoggedIn(String email) {
        server.addUser(email, "secret1", "Rider");
        // Saves the same password the server holds, so the app logs in on start with no login
        // screen.
        StartTest.saveAccount(email, "secret1");
        host.startApp();
        home = host.waitFor(HomeActivity.class, 8000);
        host.settle(300);
        // The bike tab's fragment is tagged "0". tab("1") is reached through the control button
        // and tab("2") through the me button.
        home.findViewById(R.id.buttom_layout_bike).performClick();
        host.settle(300);
    }

    /** A user who bound bike KP-n (Bluetooth name KUPPER-n) by scanning it on the bike tab. */
    private void bound(String n) throws Exception {
        // For n "1001" this registers bike "KP-1001" with model "KP01001" and Bluetooth name
        // "KUPPER-1001". bindByQrScanSavesTheBike checks all three values.
        server.addBike("KP-" + n, "KP01001", "KUPPER-" + n);
        startLoggedIn("bike" + n + "@example.com");
        bind("KP-" + n);
    }

    private View tab(String tag) {
        // findFragmentByTag returns null when no fragment has that tag, so calling this before the
        // tab exists throws a NullPointerException.
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private View bikeTab(int id) {
        return tab("0").findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Shows a QR code holding the text to the camera the scanner opened. */
    private void scan(String code) throws Exception {
        // The scanner keeps its camera in a private field, so reflection is used to reach it. The
        // wait returns once CaptureActivity is up.
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(host.waitFor(CaptureActivity.class, 2000));
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at three quarters of the shorter preview side. For a 640x480 preview,
        // side is 360, which leaves room for the 10-pixel offset (360 + 10 <= 480).
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
        // A YUV 4:2:0 preview frame is width*height luma bytes plus half that again for chroma.
        // For 640x480 that is 460800 bytes; only the luma plane is drawn on below.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A light grey background, so the code's dark modules stand out from the rest of the
        // frame.
        Arrays.fill(frame, (byte) 200);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Each module goes into the luma plane shifted 10 pixels right and down: dark (10)
                // if set, light (230) if not. For x = y = 0 the index is 10*width + 10.
                frame[(y + 10) * size.width + x + 10] = qr.get(x, y) ? (byte) 10 : (byte) 230;
            }
        }
        // Hands the frame to the preview callback as if the camera had produced it. The long
        // settle lets decoding and the bind request that follows finish.
        shadowOf(camera).invokePreviewCallback(frame);
        host.settle(2000);
    }

    /** Taps a view tapped before, past the app's half-second fast-click guard (real time). */
    private void again(View v) {
        host.settle(6000);
        v.performClick();
        // The short settle lets whatever the tap opened appear before the caller looks for it.
        host.settle(300);
    }

    private void bind(String bikeId) throws Exception {
        bikeTab(R.id.viewstub_bind_btn).performClick();
        // Lets the scanner start, so scan can find CaptureActivity and its camera.
        host.settle(200);
        scan(bikeId);
    }

    /** On the device list, taps the device of that name. */
    private void pick(String name) {
        ListView list = (ListView) host.waitFor(BikeBlueToothListActivity.class, 1000).findViewById(R.id.lv_bike);
        // Gives discovery time to fill the list with the stub bikes that already exist.
        host.settle(1500);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the exact Bluetooth name. The adapter's items are BluetoothDevice objects.
            if (name.equals(((BluetoothDevice) list.getAdapter().getItem(i)).getName())) {
                choose(list, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private void choose(ListView list, int position) {
        // Clicks with a freshly built row view and passes the position as the row id too. The
        // settle lets the resulting connect or write finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle(1500);
    }

    private ListView choiceList(FragmentActivity activity) {
        // Single-choice dialogs are added under this tag. If none is showing, findFragmentByTag
        // returns null and this throws.
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag("SingleChoiceFragmentDialog")
                .getView().findViewById(R.id.delivery_lv);
    }

    @Test
    public void bindByQrScanSavesTheBike() throws Exception {
        bound("1001");
        // The scan returns to HomeActivity, and the binding is stored in CarPreferences and
        // AppParams and shown on the bike tab.
        assertTrue(host.top() instanceof HomeActivity);
        assertEquals("KP-1001", CarPreferences.getCarNumber(home));
        assertEquals("KUPPER-1001", CarPreferences.getCarBluetoothNumber(home));
        assertEquals("KP01001", AppParams.getInstance().getCarInfo().getModel());
        assertEquals("KP-1001", text(tab("0"), R.id.tv_bike_num));
    }

    @Test
    public void unknownAndUnsupportedCodesAreRefusedOnce() throws Exception {
        server.addBike("KX-2", "KP99", "KX-2-BT");
        startLoggedIn("refused@example.com");
        // Takes a count of the toasts before the scan, so the next assertion counts only what this
        // one scan showed.
        int toasts = ShadowToast.shownToastCount();
        bind("NO-SUCH-BIKE");
        assertEquals("one scan, one reply", toasts + 1, ShadowToast.shownToastCount());
        assertEquals("This bike is not known. Please scan the code on your bike.", ShadowToast.getTextOfLatestToast());
        // Waits past the fast-click guard before the bind button is tapped again.
        host.settle(6000);
        // The server knows this bike, whose model is KP99, yet the scan is still refused with
        // tips_false_scan. No car number is saved afterwards.
        bind("KX-2");
        assertEquals(home.getString(R.string.tips_false_scan), ShadowToast.getTextOfLatestToast());
        assertEquals("", CarPreferences.getCarNumber(home));
    }

    @Test
    public void loggedOutBindLogsInFirstThenBindsAndConnects() throws Exception {
        server.addUser("later@example.com", "secret1", "Later");
        server.addBike("KP-2001", "KP01TEST", "KUPPER-2001");
        StubBike bike = new StubBike("KUPPER-2001", "00:11:22:33:20:01");
        host.startApp();
        home = host.waitFor(HomeActivity.class, 8000);
        host.settle(300);
        // While logged out, the bind button leads to LoginActivity rather than the scanner.
        bikeTab(R.id.viewstub_bind_btn).performClick();
        LoginActivity login = host.waitFor(LoginActivity.class, 1000);
        ((EditText) login.findViewById(R.id.et_email)).setText("later@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // After login the app returns to the same HomeActivity instance, so home and its tabs stay
        // valid.
        assertTrue(host.waitFor(HomeActivity.class, 5000) == home);
        host.settle(6000);
        bind("KP-2001");
        // The connect button opens the device list. After pick, the button's text changes to
        // bicycle_connected.
        bikeTab(R.id.btn_bike_connect_tip).performClick();
        pick("KUPPER-2001");
        assertTrue(bike.isConnected());
        assertEquals(home.getString(R.string.bicycle_connected), text(tab("0"), R.id.btn_bike_connect_tip));
    }

    @Test
    public void connectFromBikeTabShowsBikeInfo() throws Exception {
        // The two rides add up to what the bike tab shows: distance 3.5 + 1.25 = 4.75, and
        // duration 1800 + 3600 = 5400, shown as 1.50 (5400 / 3600).
        server.addRide("bike3001@example.com", "KP-3001", "2024-05-01 10:00", "3.5", 1800, "a", "", new byte[]{1});
        server.addRide("bike3001@example.com", "KP-3001", "2024-05-02 10:00", "1.25", 3600, "b", "", new byte[]{1});
        // A second bike with another name also appears in discovery. Picking it gets the
        // wrong-number toast and leaves it unconnected.
        StubBike other = new StubBike("KUPPER-9999", "00:11:22:33:99:99");
        StubBike bike = new StubBike("KUPPER-3001", "00:11:22:33:30:01");
        // Values the bike reports once connected: battery 76 is shown as "76%" and as the progress
        // value, firmware 31 is shown as "3.1", and mode 2 is shown as "2".
        bike.battery = 76;
        bike.firmware = 31;
        bike.mode = 2;
        bike.assist = 3;
        bike.light = 1;
        bound("3001");
        View root = tab("0");
        assertEquals("4.75", text(root, R.id.tv_bike_ridedistance));
        assertEquals("1.50", text(root, R.id.tv_bike_rideduration));
        bikeTab(R.id.btn_bike_connect_tip).performClick();
        pick("KUPPER-9999");
        assertEquals(home.getString(R.string.btlist_toast_tip_bt_num_wrong), ShadowToast.getTextOfLatestToast());
        pick("KUPPER-3001");
        assertTrue(bike.isConnected());
        assertFalse(other.isConnected());
        assertEquals("76%", text(root, R.id.tv_battery));
        assertEquals(76, ((ProgressBar) bikeTab(R.id.progress_battry)).getProgress());
        assertEquals("3.1", text(root, R.id.tv_firmware_version));
        assertEquals("2", text(root, R.id.tv_bike_md));
        // Connecting must only read these values, never write them.
        assertEquals("connecting changes none of the bike's state", "2 3 1",
                bike.mode + " " + bike.assist + " " + bike.light);
    }

    @Test
    public void controlPlayWhileDisconnectedScansForTheBoundBike() throws Exception {
        StubBike other = new StubBike("KUPPER-8888", "00:11:22:33:88:88");
        StubBike bike = new StubBike("KUPPER-4001", "00:11:22:33:40:01");
        bound("4001");
        home.findViewById(R.id.buttom_layout_control).performClick();
        host.settle(300);
        View control = tab("1");
        // While disconnected, play connects straight to the bound bike: HomeActivity stays on top
        // and the other bike is not chosen.
        control.findViewById(R.id.btn_play).performClick();
        host.settle(3000);
        assertTrue(host.top() instanceof HomeActivity);
        assertTrue(bike.isConnected());
        assertFalse(other.isConnected());
        assertEquals("80", text(control, R.id.tv_battery));
    }

    @Test
    public void gearStartsConnectingThenIsWrittenKeptOverAReconnectButNotWithoutLink() throws Exception {
        StubBike bike = new StubBike("KUPPER-5001", "00:11:22:33:50:01");
        bound("5001");
        // While unlinked, the first tap on the gear control opens the device list instead of the
        // gear choices.
        bikeTab(R.id.iv_bike_regulate).performClick();
        pick("KUPPER-5001");
        again(bikeTab(R.id.iv_bike_regulate));
        // In this list, position 2 sets bike mode 2. The tab shows the mode that was written.
        choose(choiceList(home), 2);
        assertEquals(2, bike.mode);
        assertEquals("2", text(tab("0"), R.id.tv_bike_md));
        // Turning the stub bike off drops the link, and the connect button goes back to
        // bicycle_disconnected.
        bike.turnOff();
        host.settle(500);
        assertEquals(home.getString(R.string.bicycle_disconnected), text(tab("0"), R.id.btn_bike_connect_tip));
        bike.turnOn();
        again(bikeTab(R.id.btn_bike_connect_tip));
        pick("KUPPER-5001");
        assertTrue(bike.isConnected());
        assertEquals("the chosen gear stays the bike's", 2, bike.mode);
        again(bikeTab(R.id.iv_bike_regulate));
        // Records how many frames the bike has received, while the gear choices are open and the
        // link is still up.
        int written = bike.received.size();
        bike.turnOff();
        host.settle(500);
        // The choice is made after the link has dropped, so neither the frame count nor the mode
        // may change.
        choose(choiceList(home), 3);
        assertEquals("nothing is written without a link", written, bike.received.size());
        assertEquals(2, bike.mode);
    }

    @Test
    public void settingsBindsByScanThenConnectsAndWritesDriveMode() throws Exception {
        server.addBike("KP-6001", "KP01001", "KUPPER-6001");
        StubBike bike = new StubBike("KUPPER-6001", "00:11:22:33:60:01");
        startLoggedIn("mode@example.com");
        home.findViewById(R.id.buttom_layout_me).performClick();
        host.settle(500);
        // The settings button is on the me tab, which is tagged "2".
        tab("2").findViewById(R.id.btn_setting).performClick();
        SettingActivity setting = host.waitFor(SettingActivity.class, 2000);
        host.settle(500);
        // The bike number row in settings starts the same scanner, and its text shows the bound
        // number.
        setting.findViewById(R.id.layout_bike_num).performClick();
        scan("KP-6001");
        assertEquals("KP-6001", text(setting.getWindow().getDecorView(), R.id.tv_setting_bike_num));
        // The drive mode row with no link first connects through the device list, then returns to
        // SettingActivity.
        setting.findViewById(R.id.layout_drive_model).performClick();
        pick("KUPPER-6001");
        assertTrue(host.top() == setting && bike.isConnected());
        again(setting.findViewById(R.id.layout_drive_model));
        // Position 1 writes mode 1 to the bike, saves "1" as the mode code and labels the row
        // setting_quick_model.
        choose(choiceList(setting), 1);
        assertEquals(1, bike.mode);
        assertEquals("1", CarPreferences.getMdCode(setting));
        assertEquals(setting.getString(R.string.setting_quick_model), text(setting.getWindow().getDecorView(), R.id.tv_setting_drive_model));
    }

    @Test
    public void bikeThatDoesNotAnswerFailsTheConnect() throws Exception {
        StubBike bike = new StubBike("KUPPER-7001", "00:11:22:33:70:01");
        // The bike is discoverable but does not accept the connection.
        bike.accepting = false;
        bound("7001");
        bikeTab(R.id.btn_bike_connect_tip).performClick();
        pick("KUPPER-7001");
        // A progress dialog shows while the connect is pending. After the long settle it is closed
        // and the app reports no link.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.settle(15000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ActivityHelper.getInstance(home).isConnected());
        assertEquals(home.getString(R.string.bicycle_disconnected), text(tab("0"), R.id.btn_bike_connect_tip));
    }

    @Test
    public void bikeParametersListGroupsThenItems() throws Exception {
        bound("8001");
        bikeTab(R.id.layout_bike_param).performClick();
        BikeInfoFirstListActivity groups = host.waitFor(BikeInfoFirstListActivity.class, 1000);
        host.settle(1000);
        ListView list = (ListView) groups.findViewById(R.id.lv_bike_info);
        // Five groups; the one at position 2 is titled "Motor" and opens a list of three items.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Motor", text(list.getAdapter().getView(2, null, list), R.id.tv_title));
        choose(list, 2);
        BikeInfoSecendListActivity items = host.waitFor(BikeInfoSecendListActivity.class, 1000);
        list = (ListView) items.findViewById(R.id.lv_bike_info);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Rated power", text(row, R.id.tv_title));
        assertEquals("250 W", text(row, R.id.tv_content));

        // Closes the item list, so the next tap has to start a new one.
        items.finish();
        host.settle(300);
        // The server stops answering only for this tap. It answers again before the assertions.
        AppHost.server().setAnswering(false);
        choose((ListView) groups.findViewById(R.id.lv_bike_info), 2);
        AppHost.server().setAnswering(true);
        // The item list opens even with no reply, and the failed request shows
        // network_connect_fail.
        assertTrue(host.top() instanceof BikeInfoSecendListActivity);
        assertEquals(home.getString(R.string.network_connect_fail), ShadowToast.getTextOfLatestToast());
    }
}
