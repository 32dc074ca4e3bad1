/*
 * Robolectric tests of the firmware update: the app checks the server's latest firmware when
 * tapped, offers it in a dialog and streams its frames to a connected StubBike. connected sets up
 * a user whose bike is already saved in CarPreferences, builds the StubBike and connects it
 * through the device list. Tests judge the outcome by what the bike received (bike.received), the
 * firmware version shown, AppParams.getVe(), the latest toast and ShadowDialog's list of shown
 * dialogs. Versions are integers that the app shows with a decimal point, so 25 appears as "2.5".
 */
package com.evtelio.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.activity.SettingActivity;
import com.evtelio.bike.bluetooth.BikeBlueToothListActivity;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.bike.view.DownloadDialog;
import com.evtelio.host.AppHost;
import com.evtelio.host.StubBike;
import com.evtelio.stub.StubServer;
import com.evtelio.kupper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private final StubServer server = AppHost.server();
    private AppHost host;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        StartTest.guideSeen();
        // These tests never scan, so only Bluetooth is faked, with no camera.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A user who bound bike KP-n (Bluetooth name KUPPER-n) earlier starts the app and connects it on the bike tab. */
    private StubBike connected(String n) {
        server.addBike("KP-" + n, "KP01001", "KUPPER-" + n);
        server.addUser("fw" + n + "@example.com", "secret1", "Rider");
        StartTest.saveAccount("fw" + n + "@example.com", "secret1");
        // Saves the binding directly, so the app starts with the bike already bound and needs no
        // scan.
        CarPreferences.saveCarInfo(RuntimeEnvironment.getApplication(), "KP-" + n, "KUPPER-" + n, "KP01001");
        // The address is built from n: "4101" gives "00:11:22:33:41:01". n needs at least two
        // characters for substring to work.
        StubBike bike = new StubBike("KUPPER-" + n, "00:11:22:33:" + n.substring(0, 2) + ":" + n.substring(2));
        host.startApp();
        home = host.waitFor(HomeActivity.class, 8000);
        host.settle(300);
        home.findViewById(R.id.buttom_layout_bike).performClick();
        host.settle(300);
        connect();
        assertTrue(bike.isConnected());
        return bike;
    }

    private void connect() {
        bikeTab(R.id.btn_bike_connect_tip).performClick();
        ListView list = (ListView) host.waitFor(BikeBlueToothListActivity.class, 1000).findViewById(R.id.lv_bike);
        host.settle(1500);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Takes the first device whose name has this prefix, rather than an exact name. Each
            // test here creates just one stub bike.
            if (((BluetoothDevice) list.getAdapter().getItem(i)).getName().startsWith("KUPPER-")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.settle(1500);
                return;
            }
        }
        throw new AssertionError("bike not listed");
    }

    private View bikeTab(int id) {
        return home.getSupportFragmentManager().findFragmentByTag("0").getView().findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Taps the view (past the app's half-second fast-click guard, real time), then lets the check and download run. */
    private void tap(View v) {
        // The first settle passes the fast-click guard. The second lets the version check, and any
        // download after it, finish.
        host.settle(6000);
        v.performClick();
        host.settle(6000);
    }

    /** The dialog offering the update, with its version; taps upgrade (yes) or cancel. */
    private void answerOffer(String version, boolean yes) {
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The offer must be the newest dialog, with the offered version in its title_2 text.
        assertEquals(version, text(offer.findViewById(R.id.title_2)));
        offer.findViewById(yes ? R.id.btn_positive : R.id.btn_negative).performClick();
        host.settle(2000);
    }

    private String toast(int id) {
        return home.getString(id);
    }

    @Test
    public void newerFirmwareIsStreamedAndTheBikeReportsItAfterReconnect() {
        // The server offers version 26 with three frames. The bike reports 2.5, so 26 counts as
        // newer.
        server.setLatestFirmware(26, "0A1B", "2C3D", "4E5F");
        StubBike bike = connected("4101");
        // Matches the number of frames the server holds.
        bike.updateFrames = 3;
        assertEquals("2.5", text(bikeTab(R.id.tv_firmware_version)));
        // The index of the first thing written after this point. That entry must be the update
        // request carrying "ve":"26".
        int written = bike.received.size();
        tap(bikeTab(R.id.layout_firmware_version));
        answerOffer("2.6", true);
        assertFalse("the progress dialog was shown and is done", lastDownloadDialog().isShowing());
        assertEquals(toast(R.string.firmware_update_toast_tip_success), ShadowToast.getTextOfLatestToast());
        // The last four writes are the "<f>" marker followed by the three frames, in the order the
        // server gave them.
        assertEquals(Arrays.asList("<f>", "0A1B", "2C3D", "4E5F"),
                bike.received.subList(bike.received.size() - 4, bike.received.size()));
        assertTrue(bike.received.get(written).contains("\"ve\":\"26\""));
        assertEquals(26, bike.firmware);
        assertEquals("26", AppParams.getInstance().getVe());
        // The bike restarts on its new firmware: the app lets go of it, and on the next link it reports 2.6.
        assertFalse(bike.isConnected());
        // The link drops after the update, and "--" is shown while there is no link.
        assertEquals("--", text(bikeTab(R.id.tv_firmware_version)));
        host.settle(2000);
        connect();
        host.settle(2000);
        assertEquals("2.6", text(bikeTab(R.id.tv_firmware_version)));
    }

    private DownloadDialog lastDownloadDialog() {
        // Searches from the newest shown dialog backwards. It returns null if there is none, so
        // callers would then throw.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            if (ShadowDialog.getShownDialogs().get(i) instanceof DownloadDialog) {
                return (DownloadDialog) ShadowDialog.getShownDialogs().get(i);
            }
        }
        return null;
    }

    @Test
    public void settingsSaysLatestForTheSameVersionAndDecliningChangesNothing() {
        // The latest version equals the bike's 25, so tapping shows
        // setting_toast_tip_firmware_latest and makes no offer.
        server.setLatestFirmware(25, "0A1B");
        StubBike bike = connected("4201");
        home.findViewById(R.id.buttom_layout_me).performClick();
        host.settle(500);
        home.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.btn_setting).performClick();
        SettingActivity setting = host.waitFor(SettingActivity.class, 2000);
        host.settle(500);
        TextView shown = (TextView) setting.findViewById(R.id.tv_setting_firmware_version);
        assertEquals("2.5", shown.getText().toString());
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(setting.findViewById(R.id.layout_firmware_version));
        assertEquals(toast(R.string.setting_toast_tip_firmware_latest), ShadowToast.getTextOfLatestToast());
        server.setLatestFirmware(27, "0A1B");
        int written = bike.received.size();
        tap(setting.findViewById(R.id.layout_firmware_version));
        answerOffer("2.7", false);
        // Two taps each showed a loading dialog, plus one offer: 2 + 1 = 3 new dialogs.
        assertEquals("only the loading dialogs and the one offer", dialogs + 3, ShadowDialog.getShownDialogs().size());
        assertEquals("nothing was written to the bike", written, bike.received.size());
        assertTrue(bike.isConnected());
        assertEquals(25, bike.firmware);
        assertEquals("25", AppParams.getInstance().getVe());
        assertEquals("2.5", shown.getText().toString());
    }

    @Test
    public void fileWithoutHeaderThenBikeThatStopsAnsweringFail() {
        // A file with no header makes the check fail with get_firmware_fail. Only the loading
        // dialog is added.
        server.setLatestFirmwareFile(28, "0A1B 2C3D");
        StubBike bike = connected("4301");
        bike.updateFrames = 2;
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(bikeTab(R.id.layout_firmware_version));
        assertEquals(toast(R.string.firmware_update_toast_tip_get_firmware_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("no update is offered", dialogs + 1, ShadowDialog.getShownDialogs().size());
        server.setLatestFirmware(28, "0A1B", "2C3D");
        tap(bikeTab(R.id.layout_firmware_version));
        // Set after the check but before accepting the offer, so the update starts and then gets
        // no reply. The download dialog stays open until the long settle and then closes with
        // firmware_update_toast_tip_fail.
        bike.answeringUpdate = false;
        answerOffer("2.8", true);
        assertTrue(lastDownloadDialog().isShowing());
        host.settle(9000);
        assertFalse(lastDownloadDialog().isShowing());
        assertEquals(toast(R.string.firmware_update_toast_tip_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(25, bike.firmware);
        assertEquals("25", AppParams.getInstance().getVe());
        assertFalse(bike.received.contains("<f>"));

        bike.answeringUpdate = true;
        // The bike now answers but refuses the second frame. That frame ends the update with the
        // same failure toast, and the version stays "25".
        bike.refusing = "2C3D";
        tap(bikeTab(R.id.layout_firmware_version));
        answerOffer("2.8", true);
        assertFalse("a frame the bike never got ends the update", lastDownloadDialog().isShowing());
        assertEquals(toast(R.string.firmware_update_toast_tip_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("25", AppParams.getInstance().getVe());
    }
}
