/*
 * Robolectric tests of how the app starts and which home tab it lands on. Each test gets a fresh
 * AppHost and a seen guide, may register a user on the stub backend and store that user's encoded
 * login, and then launches from the launcher intent. The shared start() path requires the splash
 * to give way to HomeActivity within 8000 ms of simulated time. Login state is read from
 * AppParams, which the AppHost constructor releases, so no test sees another test's login.
 */
package com.evtelio.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.activity.LoginActivity;
import com.evtelio.bike.activity.StartActivity;
import com.evtelio.bike.fragment.BikeFragment;
import com.evtelio.bike.fragment.ControlFragment;
import com.evtelio.bike.fragment.MeFragment;
import com.evtelio.bike.manager.PrefsStore;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.util.CipherUtil;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.host.AppHost;
import com.evtelio.kupper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost host;

    @Before
    public void setUp() {
        // The host has to be built first: its constructor resets the backend to answering with no
        // newer app, so server settings a test makes afterwards last for that test only.
        host = new AppHost();
        guideSeen();
    }

    /** Marks the guide of this version as gone through, as StartActivity and the guide store it. */
    static void guideSeen() {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication(), "com.evtelio.bike_preferences");
        // The version code of the running build plus a nonzero count both go into the app's
        // default preferences file.
        prefs.putInt("nowVersion", LogUtil.getVersionCode(RuntimeEnvironment.getApplication()));
        prefs.putInt("count", 1);
    }

    static void saveAccount(String email, String password) {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication(), "com.evtelio.bike_preferences");
        // The keys hold CipherUtil-encoded text, so a test that calls this before start() gets an
        // automatic login against the stub backend.
        prefs.putString("username", CipherUtil.encode(email));
        prefs.putString("password", CipherUtil.encode(password));
    }

    private HomeActivity start() {
        host.startApp();
        HomeActivity home = host.waitFor(HomeActivity.class, 8000);
        assertNotNull("HomeActivity opens", home);
        // The list keeps every activity in launch order, so index 0 is the launcher activity,
        // which must be the splash and already destroyed.
        assertTrue(host.shown.get(0) instanceof StartActivity);
        assertTrue("the splash closes", host.shown.get(0).isDestroyed());
        // These extra 200 ms let the work queued by HomeActivity's creation run before the checks.
        host.settle(200);
        return home;
    }

    /**
     * The tab in view is the first fragment that is added and not hidden; with none, this returns
     * null, so the callers' instanceof checks fail instead of throwing.
     */
    private static Fragment shownTab(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void startWithoutAccountOpensTheBikeTab() {
        HomeActivity home = start();
        assertFalse(AppParams.getInstance().isLogin());
        Fragment tab = shownTab(home);
        assertTrue(tab instanceof BikeFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewstub_bind_btn).getVisibility());
    }

    @Test
    public void startWithSavedAccountLogsInOnTheControlTab() {
        AppHost.server().addUser("rider@example.com", "secret1", "Rider");
        saveAccount("rider@example.com", "secret1");
        HomeActivity home = start();
        assertTrue(AppParams.getInstance().isLogin());
        assertTrue(shownTab(home) instanceof ControlFragment);
    }

    @Test
    public void wrongSavedPasswordOpensHomeLoggedOut() {
        AppHost.server().addUser("wrong@example.com", "secret1", "Wrong");
        // The stored password differs from the registered one, so the login is refused and the
        // bike tab shows, as with no account.
        saveAccount("wrong@example.com", "other99");
        HomeActivity home = start();
        assertFalse(AppParams.getInstance().isLogin());
        assertTrue(shownTab(home) instanceof BikeFragment);
    }

    @Test
    public void serverNotAnsweringStillOpensHome() {
        AppHost.server().addUser("down@example.com", "secret1", "Down");
        saveAccount("down@example.com", "secret1");
        // This is set after setUp built the host, so it holds for this start only.
        AppHost.server().setAnswering(false);
        HomeActivity home = start();
        assertFalse(AppParams.getInstance().isLogin());
        assertTrue(shownTab(home) instanceof BikeFragment);
    }

    @Test
    public void backAtTheSplashEndsTheStart() {
        // Back is pressed on the splash before the main looper has run at all.
        host.startApp().onBackPressed();
        host.settle(5000);
        assertEquals("no hint and no update check after leaving", 0, ShadowDialog.getShownDialogs().size());
        // Only the splash may ever have been shown, so its move to HomeActivity must not happen
        // after back.
        assertEquals(1, host.shown.size());
    }

    @Test
    public void tabsThatNeedLoginOpenLoginActivity() {
        HomeActivity home = start();
        home.findViewById(R.id.buttom_layout_me).performClick();
        host.settle(200);
        assertTrue(host.top() instanceof LoginActivity);
        // The login screen is finished so that the second click is made from HomeActivity again.
        host.top().finish();
        host.settle(200);
        home.findViewById(R.id.buttom_layout_control).performClick();
        host.settle(200);
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void bottomBarSwitchesTabsWhenLoggedIn() {
        AppHost.server().addUser("tabs@example.com", "secret1", "Tabs");
        saveAccount("tabs@example.com", "secret1");
        HomeActivity home = start();
        home.findViewById(R.id.buttom_layout_me).performClick();
        host.settle(500);
        assertTrue(shownTab(home) instanceof MeFragment);
        home.findViewById(R.id.buttom_layout_bike).performClick();
        host.settle(200);
        assertTrue(shownTab(home) instanceof BikeFragment);
        assertTrue(home.findViewById(R.id.buttom_layout_bike).isSelected());

        // rotate saves the state, destroys HomeActivity and builds it again. The new one must hold
        // exactly one fragment, and the test expects the control tab to show, not the bike tab
        // that was selected before.
        home = (HomeActivity) host.rotate();
        assertEquals("the tabs are not restored beside new ones", 1, home.getSupportFragmentManager().getFragments().size());
        assertTrue(shownTab(home) instanceof ControlFragment);
    }
}
