/*
 * Tests navigation started from a ride. ride() saves a bike for a new user, starts the app and
 * begins riding. openNav() opens the navigation screen from the ride control page:
 * NavigateMapActivity under the class's zh locale, NavigateGoogleMapActivity under en. It also
 * hooks the shadow text-to-speech engine so spoken prompts can be read back. at() feeds GPS fixes
 * through the shadow LocationManager, and type, pick, press and rows drive the search box, the
 * result list and its buttons. The tests check spoken texts, toasts, the ride page's direction
 * icon and whether the navigation controller is still navigating.
 */
package com.evtelio.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.base.EvtelioApplication;
import com.evtelio.bike.database.DatabaseManager;
import com.evtelio.bike.database.contract.LocationHistory;
import com.evtelio.bike.manager.ActivityHelper;
import com.evtelio.bike.map.NavigateGoogleMapActivity;
import com.evtelio.bike.map.NavigateMapActivity;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.bike.util.nav.NavController;
import com.evtelio.host.AppHost;
import com.evtelio.host.StubBike;
import com.evtelio.kupper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Navigation from a ride: the AMap screen under a Chinese locale, Google's under English. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class NavigationTest {
    /**
     * The application object; setUp replaces its dataManager, and the tests ask it for the
     * navigation controller.
     */
    private EvtelioApplication app;
    private LocationManager gps;
    private AppHost host;
    private HomeActivity home;
    /**
     * Root view of the ride control fragment, tag "1", which holds the navigate button and the
     * direction icon.
     */
    private View control;
    private StubBike bike;
    /**
     * The navigation screen opened last; null until the first openNav, and that null decides the
     * settle before the next tap.
     */
    private Activity nav;
    /**
     * Set on the first openNav that reaches NavigateMapActivity and reused for the rest of the
     * test.
     */
    private ShadowTextToSpeech speech;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        StartTest.guideSeen();
        app = (EvtelioApplication) RuntimeEnvironment.getApplication();
        // The current manager is closed before getInstance is asked for the one this test uses.
        app.dataManager.close();
        app.dataManager = DatabaseManager.getInstance(app);
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Bluetooth on and fine location granted; the Google map test takes the location grant
        // away again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The phone's GPS gives a fix, heading bearing degrees. */
    private void at(double lat, double lng, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setBearing(bearing);
        // The fix carries the current wall-clock time, and 100 ms of settling lets the app handle
        // it.
        shadowOf(gps).simulateLocation(fix);
        host.settle(100);
    }

    /** A user whose bike KP-n was bound on an earlier run starts the app and rides it. */
    private void ride(String n, boolean located) {
        if (located) {
            // A starting fix is given before the app starts, so a position is known when
            // navigation opens.
            at(31.2300, 121.4700, 0);
        }
        String email = "nav" + n + "@example.com";
        AppHost.server().addUser(email, "secret1", "Rider");
        AppHost.server().addBike("KP-" + n, "KP01001", "KUPPER-" + n);
        StartTest.saveAccount(email, "secret1");
        CarPreferences.saveCarInfo(app, "KP-" + n, "KUPPER-" + n, "KP01001");
        // The last four characters of n fill the last two address bytes, so "1201" gives
        // 00:11:22:33:12:01; every call passes four digits.
        bike = new StubBike("KUPPER-" + n, "00:11:22:33:" + n.substring(0, 2) + ":" + n.substring(2));
        host.startApp();
        home = host.waitFor(HomeActivity.class, 8000);
        tap(home.getWindow().getDecorView(), R.id.buttom_layout_control, 300);
        control = home.getSupportFragmentManager().findFragmentByTag("1").getView();
        // Navigate is tapped before the ride starts, and Home must still be on top, so navigation
        // does not open without a ride.
        tap(control, R.id.btn_navigate, 100);
        assertTrue(host.top() == home);
        // Two play taps with 6000 and 2000 ms settles, after which the helper checks that a ride
        // is running.
        tap(control, R.id.btn_play, 6000);
        tap(control, R.id.btn_play, 2000);
        assertTrue(ActivityHelper.getInstance(home).isRiding());
    }

    private void openNav() {
        // past the half-second fast-click guard (real time)
        host.settle(nav == null ? 0 : 6000);
        tap(control, R.id.btn_navigate, 1200);
        nav = host.top();
        // Only the first NavigateMapActivity of a test hooks the speech engine; later calls reuse
        // it.
        if (speech == null && nav instanceof NavigateMapActivity) {
            // the phone's speech engine comes up
            speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    private EditText input() {
        return (EditText) nav.findViewById(R.id.edit_search_content);
    }

    private void type(String text) {
        input().setText(text);
        host.settle(300);
    }

    private void searchKey() {
        input().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle(500);
    }

    private ListView list() {
        return (ListView) nav.findViewById(R.id.list_search_result);
    }

    /** The list's rows as shown, then the footer's text while it shows. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Rows are built fresh with getView(i, null, ...) for every adapter position, so entries
        // outside the visible area count too.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            View clear = row.findViewById(R.id.btn_clear);
            // Rows without a clear button are places and give their title; the footer gives its
            // button's text, and only while that button shows, such as the no-result or
            // clear-history text.
            if (clear == null || clear.getVisibility() == View.VISIBLE) {
                rows.add(text(row, clear == null ? R.id.nav_show_title : R.id.btn_clear));
            }
        }
        return rows;
    }

    private void pick(int i) {
        // The click passes a freshly built row view, with i as both position and id.
        list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
        host.settle(500);
    }

    /** Taps the list's footer row at its left edge, away from its button. */
    private void tapFooter() {
        // y is 5 px below the top of the last child, the footer, and x is 5 px from the left, away
        // from its clear button.
        int y = list().getChildAt(list().getChildCount() - 1).getTop() + 5;
        list().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        host.settle(300);
    }

    private void tap(View root, int id, int ms) {
        root.findViewById(id).performClick();
        host.settle(ms);
    }

    private void press(int id) {
        tap(nav.getWindow().getDecorView(), id, 500);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(nav.getWindow().getDecorView(), id);
    }

    private View dialog() {
        return getLatestDialog().getWindow().getDecorView();
    }

    private String str(int id) {
        return nav.getString(id);
    }

    private String lastSpoken() {
        return speech.getLastSpokenText();
    }

    /** Rides to Lotus Bay Cycle Park (3.4 km east) from a fix in Shanghai, guided. */
    private void guided(String n) {
        ride(n, true);
        openNav();
        type("lotus bay");
        pick(0);
        press(R.id.btn_ok);
        // The first OK shows the route and the second starts guiding; the test below then finds
        // Home on top with navigation running.
        press(R.id.btn_ok);
    }

    /** The ride screen's direction icon: its drawable, 0 while hidden. */
    private void assertIcon(int drawable) {
        ImageView tip = (ImageView) control.findViewById(R.id.tv_control_nav_tip);
        // getCreatedFromResId names the resource the drawable came from, so the check is by
        // resource id, not by pixels.
        assertEquals(drawable, tip.getVisibility() == View.VISIBLE ? shadowOf(tip.getDrawable()).getCreatedFromResId() : 0);
    }

    @Test
    public void searchMarksAndKeepsPlacesAndTellsWhatIsMissing() {
        ride("1201", true);
        openNav();
        assertTrue(nav instanceof NavigateMapActivity);
        // An empty search box gives the no-place toast.
        searchKey();
        assertEquals(str(R.string.navigation_noplace), getTextOfLatestToast());
        type("lotus");
        assertEquals(Arrays.asList("Lotus Bay Cycle Park", "Lotus Garden Cafe", "Lotus Court Hotel"), rows());
        tapFooter(); // the row under the places picks nothing
        type("lotuszz");
        // Three places come first and then the footer, so the no-result text is at index 3.
        assertEquals(str(R.string.navigation_noresult), rows().get(3));
        type("lotus");
        pick(1);
        assertEquals("Lotus Garden Cafe", text(R.id.show_title));
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // With no active network, the search fails with the network toast; the saved network is
        // then put back.
        shadowOf(net).setActiveNetworkInfo(null);
        type("harbour");
        searchKey();
        assertEquals(str(R.string.network_connect_fail), getTextOfLatestToast());
        shadowOf(net).setActiveNetworkInfo(online);
        type("harbour");
        searchKey();
        assertEquals("Old Harbour Market", text(R.id.show_title));
        press(R.id.btn_cancel);
        // A touch on the input brings back the history list: the two picked places, then the clear
        // footer at index 2.
        input().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.settle(100);
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(str(R.string.navigation_clearhistory), rows().get(2));
        tap(list().getAdapter().getView(2, null, list()), R.id.btn_clear, 0);
        // Confirming the clear dialog hides the list and empties the stored history.
        tap(dialog(), R.id.btn_positive, 100);
        assertEquals(View.GONE, list().getVisibility());
        assertTrue(LocationHistory.getAllHistory().isEmpty());
    }

    @Test
    public void routeIsShownThenStartGuidesFromTheRideAndEndStopsIt() {
        guided("1203");
        assertTrue(host.top() == home);
        NavController navigator = app.getNaviManager();
        assertTrue(navigator.isNavigating());
        assertEquals("开始导航，全程3399米，约13分钟", lastSpoken());
        openNav();
        assertFalse(input().isEnabled());
        // While guiding, the input is locked and the route panel shows 3399 m as 3.3km, with one
        // decimal kept and the rest dropped, and 13 minutes.
        assertEquals("3.3km", text(R.id.route_length_text));
        assertEquals(str(R.string.navigation_estimatetime) + "  13" + str(R.string.navigation_minutes),
                text(R.id.route_time_text));
        assertEquals(str(R.string.control_end), text(R.id.btn_ok));
        press(R.id.btn_ok);
        assertFalse(navigator.isNavigating());
        assertEquals("导航已结束", lastSpoken());
    }

    @Test
    public void promptsShowIconsForFiveSecondsLeavingRecalculatesAndArrivalEnds() {
        guided("1204");
        // A fix at the start heading 0 gives the right-turn prompt and the right arrow, which
        // hides after 5000 ms.
        at(31.2300, 121.4700, 0);
        assertEquals("右转，然后直行3399米", lastSpoken());
        assertIcon(R.drawable.nav_right);
        host.settle(5000);
        assertIcon(0);
        // At the same spot, heading 180 turns the icon to left, and heading 83 turns it to
        // straight with its own prompt.
        at(31.2300, 121.4700, 180);
        assertIcon(R.drawable.nav_left);
        at(31.2300, 121.4700, 83);
        assertEquals("前方直行3399米", lastSpoken());
        assertIcon(R.drawable.nav_stright);
        // Moving 0.0003 degrees further north brings the warning prompt and icon.
        at(31.2303, 121.4700, 83);
        assertTrue(lastSpoken().startsWith("请留意"));
        assertIcon(R.drawable.nav_warring);
        // A fix 0.001 north and 0.005 east of the start is off the route: recalculation is
        // announced, and the new route starts from this fix.
        at(31.2310, 121.4750, 0);
        assertEquals("您已偏离,路线重新计算中", lastSpoken());
        assertEquals(31.2310, app.getNaviManager().getNaviPath().getStartPoint().getLatitude(), 1e-9);
        host.settle(3000);
        // After 3000 ms the new route is announced with its shorter length, 2914 m.
        assertTrue(lastSpoken().startsWith("开始导航，全程2914米"));
        // At the destination the arrival is spoken and the icon hides, and guiding stops within
        // 2000 ms.
        at(31.2336, 121.5055, 83);
        assertEquals("您已到达目的地", lastSpoken());
        assertIcon(0);
        host.settle(2000);
        assertFalse(app.getNaviManager().isNavigating());
    }

    @Test
    public void routeNeedsAPositionFailsWhenTooFarAndGpsOffLeadsToSettings() {
        ride("1206", false);
        openNav();
        type("riverside");
        pick(0);
        // With no fix yet, OK gives the no-place toast.
        press(R.id.btn_ok);
        assertEquals(str(R.string.navigation_noplace), getTextOfLatestToast());
        at(31.2300, 121.4700, 0);
        type("riverside");
        pick(1);
        press(R.id.btn_ok);
        // Place 1 is too far from the fix, and route planning fails with error 6 in the toast.
        assertEquals("路径规划出错6", getTextOfLatestToast());
        type("riverside");
        pick(0);
        press(R.id.btn_ok);
        // With place 0's route shown, GPS is switched off before the second OK, which then brings
        // the no-GPS dialog instead of guiding.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        press(R.id.btn_ok);
        assertEquals(str(R.string.navigation_no_gps_note), text(dialog(), R.id.title));
        tap(dialog(), R.id.btn_positive, 100);
        // The dialog's positive button sends an implicit intent for the location settings; guiding
        // does not start and the map stays on top.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.implicit.get(0).getAction());
        assertFalse(app.getNaviManager().isNavigating());
        assertTrue(host.top() == nav);
    }

    @Test
    public void bikeDroppingForGoodClosesTheMapWithBikeDisconnect() {
        ride("1207", true);
        openNav();
        bike.turnOff();
        // 31000 ms with the bike off; the map closes without a tap, and its result marks the
        // disconnect.
        host.settle(31000);
        assertTrue(nav.isDestroyed());
        assertTrue(shadowOf(nav).getResultIntent().getBooleanExtra(NavigateMapActivity.BIKE_DISCONNECT_KEY, false));
    }

    @Test
    @Config(qualifiers = "en")
    public void googleMapAsksForLocationAndGeocodesThePickedPrediction() throws Exception {
        // Location is denied again, so the Google screen has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ride("1208", false);
        openNav();
        assertTrue(nav instanceof NavigateGoogleMapActivity);
        // A refused request shows the permission-denied dialog, and dismissing it closes the map
        // and returns to Home.
        host.answerPermissions(false);
        assertEquals(str(R.string.util_permission_denied), text(dialog(), android.R.id.message));
        getLatestDialog().dismiss();
        host.settle(100);
        assertTrue(host.top() == home);
        // Second try, with a fix near London and the permission granted.
        at(51.5000, -0.1200, 0);
        openNav();
        host.answerPermissions(true);
        type("riverside");
        String hub = "14 Tidewalk Lane, Southwark, London Riverside Bike Hub";
        // A prediction row joins the address and the place name, and the hub is row 1.
        assertEquals(hub, rows().get(1));
        pick(1);
        assertEquals(hub, text(R.id.show_title));
        assertEquals("the start and the place", 2, ((List<?>) RideTest.field(RideTest.field(nav, "googleMap"), "markers")).size());
        // The picked place is stored in history, with its latitude as the string "51.5055".
        assertEquals("51.5055", LocationHistory.getAllHistory().get(0).latitude);
        type("harbour");
        searchKey();
        // The search key geocodes the typed text and shows the address and name of the place it
        // finds.
        assertEquals("220 Ferry Quay Road, Huangpu, Shanghai Old Harbour Market", text(R.id.show_title));
    }
}
