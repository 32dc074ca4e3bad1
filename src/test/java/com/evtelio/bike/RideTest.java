/*
 * Robolectric tests for a ride on the control tab, the save screen that follows it, and the
 * find-my-bike map. start registers a user and a bound bike on the stub server, saves the login
 * and car info, and opens the app on the control tab, whose view the helpers then click. A
 * StubBike plays the Bluetooth bike: tests read its power, battery and assist fields, and turn it
 * off and on. Simulated GPS fixes feed the track, and private fields of views and the map are read
 * by reflection to check values not shown as text. Bluetooth, fine location and the GPS provider
 * are enabled in setUp before each test.
 */
package com.evtelio.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.evtelio.bike.activity.HistoryInfoActivity;
import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.map.LocationActivity;
import com.evtelio.bike.pojo.BikeHistoryDetailInfo;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.host.AppHost;
import com.evtelio.host.StubBike;
import com.evtelio.kupper.R;
import com.evtelio.stub.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RideTest {
    /**
     * The stub server comes from AppHost.server() when the test object is built.
     */
    private final StubServer server = AppHost.server();
    private AppHost host;
    private HomeActivity home;
    private View control;
    private StubBike bike;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        StartTest.guideSeen();
        // Bluetooth on, location permission granted and GPS enabled, so both the scan and the
        // fixes below reach the app.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static LocationManager locations() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    /** The phone's GPS reports this position. */
    private static void fix(double lat, double lng) {
        // Stamped with the current wall and elapsed time, so each fix reads as fresh.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations()).simulateLocation(l);
    }

    /** User n, logged in, whose bike KP-n was bound before and is on; the app opens on tab 1. */
    private void start(String n) {
        String email = "ride" + n + "@example.com";
        server.addUser(email, "secret1", "Rider");
        server.addBike("KP-" + n, "KP01001", "KUPPER-" + n, email);
        bike = new StubBike("KUPPER-" + n, "00:11:22:33:" + n.substring(0, 2) + ":" + n.substring(2));
        StartTest.saveAccount(email, "secret1");
        // The car info saved on the phone matches the server's bike, so the app treats it as
        // already bound.
        CarPreferences.saveCarInfo(RuntimeEnvironment.getApplication(), "KP-" + n, "KUPPER-" + n, "KP01001");
        host.startApp();
        home = host.waitFor(HomeActivity.class, 8000);
        host.settle(300);
        // The control tab is the fragment tagged "1".
        control = home.getSupportFragmentManager().findFragmentByTag("1").getView();
    }

    /** Taps a control tab view past the app's half-second fast-click guard (real time). */
    private void tap(int id) {
        // 6 s pass before each click, more than the guard needs even after the previous tap.
        host.settle(6000);
        control.findViewById(id).performClick();
        host.settle(1500);
    }

    /** Connects by play (which scans, and starts no ride), then starts the ride. */
    private void ride() {
        // This first click has no wait in front of it; it only connects, which the asserts check:
        // bike power still 0 and the label still reads start.
        control.findViewById(R.id.btn_play).performClick();
        host.settle(3000);
        assertTrue(bike.isConnected());
        assertEquals(0, bike.power);
        assertEquals(home.getString(R.string.control_start), text(control, R.id.btn_play));
        tap(R.id.btn_play);
    }

    /** Ends the ride; returns the screen that offers to save it. */
    private HistoryInfoActivity end() {
        // The same play button ends the ride; the save screen must appear within 2 s.
        tap(R.id.btn_play);
        return host.waitFor(HistoryInfoActivity.class, 2000);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class, not inherited
        // ones; setAccessible allows reading private fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private boolean bottomBarShown() {
        return home.findViewById(R.id.main_bottom_bar_layout).getVisibility() == View.VISIBLE;
    }

    private boolean screenKeptOn() {
        return (home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static BikeHistoryDetailInfo detail(HistoryInfoActivity save) {
        return (BikeHistoryDetailInfo) save.getIntent().getSerializableExtra(HistoryInfoActivity.HISTORY_DETAIL_INFO_KEY_NAME);
    }

    /** A vertical swipe over the control screen, dy pixels down (negative: up). */
    private void swipe(int dy) {
        int[] at = new int[2];
        // Touches land 10 px inside tv_km, so the gesture starts over the control screen.
        control.findViewById(R.id.tv_km).getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // DOWN, two MOVEs, then UP, 20 ms apart; for dy = -300 the y offsets are 0, -100, -200
            // and -300.
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, at[0] + 10, at[1] + 10 + dy * i / 3f, 0));
        }
        host.settle(1500);
    }

    private int meRides() {
        home.findViewById(R.id.buttom_layout_me).performClick();
        host.settle(1500);
        // Unwraps the grid's header and footer adapter; only non-null items are counted, so a slot
        // without a ride adds nothing.
        ListAdapter cells = ((WrapperListAdapter) ((GridView) home.findViewById(R.id.grid_history)).getAdapter())
                .getWrappedAdapter();
        int rides = 0;
        for (int i = 0; i < cells.getCount(); i++) {
            rides += cells.getItem(i) != null ? 1 : 0;
        }
        return rides;
    }

    @Test
    public void rideShowsLiveValuesAndRecordsTheTrack() throws Exception {
        start("6101");
        // A position is known before the ride starts, so it becomes the first track point.
        fix(31.2300, 121.4700);
        ride();
        // Starting the ride turns the bike's power on.
        assertEquals(1, bike.power);
        assertEquals(home.getString(R.string.control_end), text(control, R.id.btn_play));
        assertFalse(bottomBarShown());
        assertTrue(screenKeptOn());
        host.settle(9000);
        fix(31.2310, 121.4710);
        host.settle(11000);
        fix(31.2320, 121.4720);
        bike.battery = 64;
        host.settle(2000);
        // The gauge field holds 180 while the text reads 18.00.
        assertEquals("18.00", text(control, R.id.tv_speed));
        assertEquals("64", text(control, R.id.tv_battery));
        assertEquals(180f, (float) field(control.findViewById(R.id.speedProgressbar), "currentValue"), 0.01);
        // Strips the " km" unit; the distance over three fixes must lie within 0.021 of 0.11.
        assertEquals(0.11, Double.parseDouble(text(control, R.id.tv_km).replace(" km", "")), 0.021);

        // Two swipes up and one down leave assist at level 1, easy mode.
        swipe(-300);
        swipe(-300);
        swipe(300);
        assertEquals(1, bike.assist);
        assertEquals("1", text(control, R.id.tv_assit));
        assertEquals(home.getString(R.string.control_easymode), text(control, R.id.tv_assit_tip));
        assertEquals(1f, (float) field(control.findViewById(R.id.roundProgressbar), "currentValues"), 0.01);
        // A change made on the bike shows up on the screen: level 3 reads "S".
        bike.assist = 3; // set on the bike itself
        host.settle(2500);
        assertEquals("S", text(control, R.id.tv_assit));

        // Back during a ride only shows a toast and does not finish the activity.
        home.onBackPressed();
        assertEquals(home.getString(R.string.main_toast_tips_stop_can_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        HistoryInfoActivity save = end();
        assertEquals(0, bike.power);
        assertTrue(bottomBarShown());
        assertFalse(screenKeptOn());
        BikeHistoryDetailInfo info = detail(save);
        // Points are stored as longitude,latitude, each followed by ';', one per fix.
        assertEquals("121.47,31.23;121.471,31.231;121.472,31.232;", info.getRide_locations());
        assertTrue(info.getRide_pic().matches("assets://kupper_default_pic_share_[0-4]\\.jpg"));
        // The settles from the start tap to the end tap add up to about 36.5 s: 1.5 + 9 + 11 + 2 +
        // 3 × 1.5 + 2.5 + 6.
        assertTrue(info.getRide_time() >= 30 && info.getRide_time() <= 40);
        View shown = save.findViewById(R.id.layout_content);
        // The save screen shows the distance rounded to two decimals with "km".
        assertEquals(String.format("%.2fkm", Double.parseDouble(info.getRide_distance())), text(shown, R.id.tv_id_distance));
        assertTrue(info.getRide_text().length() > 0 && info.getRide_text().equals(text(shown, R.id.edit_info_text)));
    }

    @Test
    public void savedRideIsUploadedAndListed() throws Exception {
        start("6201");
        fix(31.2300, 121.4700);
        ride();
        host.settle(5000);
        HistoryInfoActivity save = end();
        // Rounded the same way as the list row, which must start with this text.
        String km = String.format("%.2f", Double.parseDouble(detail(save).getRide_distance()));
        save.findViewById(R.id.btn_save_history).performClick();
        host.settle(2000);
        assertTrue(save.isFinishing());
        // After saving, the home activity is on top again and the Me tab lists one ride.
        assertTrue(host.top() == home);
        assertEquals(1, meRides());
        home.findViewById(R.id.layout_btn_ride_history).performClick();
        host.settle(2000);
        // Child 1 of the history list is taken as the saved ride's row.
        View row = ((PullToRefreshListView) host.top().findViewById(R.id.lv_history_info)).getRefreshableView().getChildAt(1);
        assertTrue(text(row, R.id.tv_id_distance).startsWith(km));
    }

    @Test
    public void refusedSaveStaysOpenAndDiscardSavesNothing() throws Exception {
        start("6301");
        // without the location permission every fix fails, and the track stays empty
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ride();
        HistoryInfoActivity save = end();
        // With no fixes, the track is null rather than an empty string.
        assertEquals(null, detail(save).getRide_locations());
        // The login session has run out for the save: the server refuses the upload.
        CookieStore cookies = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
        List<HttpCookie> session = cookies.getCookies();
        cookies.removeAll();
        save.findViewById(R.id.btn_save_history).performClick();
        host.settle(2000);
        // A refused upload keeps the save screen open.
        assertFalse(save.isFinishing());
        // The session is restored before discarding, so the Me tab can load afterwards.
        for (HttpCookie cookie : session) {
            cookies.add(null, cookie);
        }
        save.findViewById(R.id.btn_give_history).performClick();
        host.settle(500);
        assertTrue(save.isFinishing());
        // Discarding uploads nothing, so the Me tab shows no rides.
        assertEquals(0, meRides());
        assertEquals("the Me tab loaded", home.getString(R.string.set_freedom), text(home.getWindow().getDecorView(), R.id.text_user_profile));
    }

    @Test
    public void droppedBikeReconnectsAndResumesOrEndsTheRideOnTimeout() throws Exception {
        start("6401");
        ride();
        host.settle(3000);
        // Losing the bike shows a dialog, brings back the bottom bar and stops the timer.
        bike.turnOff();
        host.settle(1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(bottomBarShown());
        String paused = text(control, R.id.timer);
        host.settle(3000);
        assertEquals(paused, text(control, R.id.timer));
        // Once the bike is back, the dialog closes, power is on again and the timer runs on.
        bike.turnOn();
        host.settle(3000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(bottomBarShown());
        assertEquals(1, bike.power);
        assertFalse(paused.equals(text(control, R.id.timer)));
        bike.turnOff();
        // 31 s without the bike ends the ride on its own: the save screen opens and the control
        // tab is reset.
        host.settle(31000);
        assertTrue(host.top() instanceof HistoryInfoActivity);
        assertEquals(home.getString(R.string.control_start), text(control, R.id.btn_play));
        assertTrue(bottomBarShown());
    }

    private LocationActivity findBike(String n) {
        start(n);
        fix(31.2000, 121.4000);
        // The rider's fix is set before the map opens, so both positions can be shown.
        tap(R.id.btn_find_bike);
        LocationActivity map = host.waitFor(LocationActivity.class, 2000);
        host.settle(1000);
        assertEquals(map.getString(R.string.control_findbicycle), text(map.getWindow().getDecorView(), R.id.tv_header_title));
        return map;
    }

    @Test
    public void findMyBikeShowsBikeAndRiderAndRecentresOnEach() throws Exception {
        // The stored track ends at longitude 121.48, latitude 31.24.
        server.addRide("ride6501@example.com", "KP-6501", "2024-05-01 10:00", "1.2", 600, "a",
                "121.47,31.23;121.48,31.24;", new byte[]{1});
        LocationActivity screen = findBike("6501");
        AMap map = ((MapView) screen.findViewById(R.id.map)).getMap();
        List<?> markers = (List<?>) field(map, "markers");
        assertEquals(1, markers.size());
        LatLng bikeAt = (LatLng) field(markers.get(0), "position");
        // The bike marker sits on the last point of that track, read as latitude,longitude.
        assertEquals("31.24,121.48", bikeAt.latitude + "," + bikeAt.longitude);
        // The rider's own position comes from the fix at 31.2, 121.4.
        assertEquals(31.2, ((Location) field(map, "myLocation")).getLatitude(), 1e-9);
        screen.findViewById(R.id.btn_location_me).performClick();
        host.settle(600);
        // Each button recentres the camera: on the rider at 121.4, then on the bike at 121.48.
        assertEquals(121.4, ((LatLng) field(map, "cameraTarget")).longitude, 1e-9);
        screen.findViewById(R.id.btn_location_bike).performClick();
        host.settle(600);
        assertEquals(121.48, ((LatLng) field(map, "cameraTarget")).longitude, 1e-9);
    }

    @Test
    public void noBikePositionIsTipped() throws Exception {
        // A bike with no rides has no position: a toast, no markers, and the same toast again from
        // the bike button.
        LocationActivity screen = findBike("6601");
        String tip = screen.getString(R.string.tips_bike_loaction_false);
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
        assertTrue(((List<?>) field(((MapView) screen.findViewById(R.id.map)).getMap(), "markers")).isEmpty());
        ShadowToast.reset();
        screen.findViewById(R.id.btn_location_bike).performClick();
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
        // no car number stored and no location permission: the map comes up, and the failed fix
        // closes the dialog without framing a position
        screen.finish();
        CarPreferences.saveCarInfo(RuntimeEnvironment.getApplication(), "", "KUPPER-6601", "KP01001");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(R.id.btn_find_bike);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Without a fix the camera still has a target with non-zero latitude.
        assertTrue(((LatLng) field(((MapView) host.top().findViewById(R.id.map)).getMap(), "cameraTarget")).latitude != 0);
    }
}
