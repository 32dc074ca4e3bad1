/*
 * Robolectric tests of the account and app-update flows that drive the real screens through an
 * AppHost harness. Each test configures the harness's server with users or a latest app version
 * first. A test starts the app, moves between screens by clicking views on the top activity and
 * waiting for the expected next activity, then checks toasts, dialogs, saved preferences and the
 * login state. Waiting is done by polling: 20-step settles are repeated until a condition holds or
 * a round limit runs out, and an assertion follows.
 */
package com.evtelio.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evtelio.bike.activity.ForgotPwdActivity;
import com.evtelio.bike.activity.HomeActivity;
import com.evtelio.bike.activity.LoginActivity;
import com.evtelio.bike.activity.RegisterActivity;
import com.evtelio.bike.activity.SettingActivity;
import com.evtelio.bike.activity.StartActivity;
import com.evtelio.bike.activity.WebViewActivity;
import com.evtelio.bike.fragment.MeFragment;
import com.evtelio.bike.manager.PrefsStore;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.util.CarPreferences;
import com.evtelio.bike.util.CipherUtil;
import com.evtelio.bike.util.FileUtil;
import com.evtelio.bike.view.CustomDialog;
import com.evtelio.bike.view.DownloadDialog;
import com.evtelio.host.AppHost;
import com.evtelio.kupper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A fresh harness per test; setUp also calls StartTest.guideSeen before any test starts the
     * app.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        StartTest.guideSeen();
    }

    private HomeActivity start() {
        host.startApp();
        return host.waitFor(HomeActivity.class, 30000);
    }

    /**
     * Clicks a view on the current top activity, lets the app settle for 100, then waits for an
     * activity of class next and returns it. Tests pass the screen's own class when the screen
     * should stay.
     */
    private <T extends Activity> T click(int id, Class<T> next) {
        host.top().findViewById(id).performClick();
        host.settle(100);
        return host.waitFor(next, 20000);
    }

    private void type(int id, String text) {
        ((TextView) host.top().findViewById(id)).setText(text);
    }

    private String field(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /**
     * Expected texts come from resources, so the checks follow the app's strings rather than fixed
     * copies.
     */
    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private void expectToast(String expected) {
        // Polls in steps of 20 until the latest toast matches, at most 1000 rounds; on timeout the
        // final assert reports the last toast seen.
        for (int t = 0; t < 20000 && !expected.equals(ShadowToast.getTextOfLatestToast()); t += 20)
            host.settle(20);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    private static String saved(String key) {
        // Reads the app's default preference file; an absent key reads as empty, which the logout
        // and failed-login checks compare against.
        return new PrefsStore(RuntimeEnvironment.getApplication(), "com.evtelio.bike_preferences").getString(key, "");
    }

    private void loginFromMeTab() {
        assertNotNull(click(R.id.buttom_layout_me, LoginActivity.class));
    }

    private void logIn(String email, String password) {
        type(R.id.et_email, email);
        type(R.id.et_password, password);
        host.top().findViewById(R.id.btn_login).performClick();
    }

    /** Per step: a field id (or null) and its text, then the toast the button must show. */
    private void checks(int button, Object... steps) {
        // Steps come in threes: a field id or null, the text to type, and the expected toast. A
        // null id clicks with the fields as they are. Typed text stays in its field for later
        // steps, so the triples build the form up one error at a time.
        for (int i = 0; i < steps.length; i += 3) {
            if (steps[i] != null) {
                type((Integer) steps[i], (String) steps[i + 1]);
            }
            host.top().findViewById(button).performClick();
            expectToast((String) steps[i + 2]);
        }
    }

    private static int updateDialogs() {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only CustomDialogs are counted, so other dialogs shown during a test do not count as
            // update dialogs.
            n += dialog instanceof CustomDialog ? 1 : 0;
        }
        return n;
    }

    private Dialog updateDialog() {
        // Waits up to 1500 rounds of 20 for the first CustomDialog, then checks that the latest
        // dialog is showing with the update title.
        for (int t = 0; t < 30000 && updateDialogs() == 0; t += 20)
            host.settle(20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.soft_update_title), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        return dialog;
    }

    @Test
    public void registerCreatesTheAccountAndTheAgreementShowsItsHtml() {
        start();
        loginFromMeTab();
        click(R.id.btn_reg, RegisterActivity.class);
        WebViewActivity web = click(R.id.tv_agreement, WebViewActivity.class);
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.wv_about));
        // The agreement arrives through loadDataWithBaseURL, so the test polls the shadow until
        // that call has been recorded.
        for (int t = 0; t < 20000 && page.getLastLoadDataWithBaseURL() == null; t += 20)
            host.settle(20);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<h2>User Agreement</h2>"));
        // Back on the agreement returns to the same registration screen before the form is filled
        // in.
        click(R.id.tv_back, RegisterActivity.class);
        type(R.id.et_email, "new@example.com");
        type(R.id.et_username, "Newbie");
        type(R.id.et_password, "secret1");
        type(R.id.et_confirm_password, "secret1");
        // A successful registration lands on the login screen, where the success toast appears.
        assertNotNull(click(R.id.btn_register, LoginActivity.class));
        expectToast("Registration successful. Please log in.");
        logIn("new@example.com", "secret1");
        assertNotNull(host.waitFor(HomeActivity.class, 20000));
        // Logging in with the new account must reach home and mark AppParams as logged in.
        assertTrue(AppParams.getInstance().isLogin());
    }

    @Test
    public void registerChecksTheFormInOrderAndRefusesATakenEmail() {
        AppHost.server().addUser("taken@example.com", "secret1", "Taken");
        start();
        loginFromMeTab();
        click(R.id.btn_reg, RegisterActivity.class);
        // Traces the validation order. An empty email fails first, then an empty username while
        // the email is still malformed, then an empty password, then an empty confirmation. Next
        // come the malformed email, the password rule on abc, and the mismatch of secret1 against
        // abc. Only the fully valid form reaches the server, which refuses the taken address.
        checks(R.id.btn_register,
                null, null, text(R.string.tips_erro_email_null),
                R.id.et_email, "taken@", text(R.string.tips_erro_username_null),
                R.id.et_username, "Taken", text(R.string.tips_erro_pwd_null),
                R.id.et_password, "abc", text(R.string.position_nosurepwd),
                R.id.et_confirm_password, "abc", text(R.string.tips_erro_email_false),
                R.id.et_email, "taken@example.com", text(R.string.tips_erro_pwd_false),
                R.id.et_password, "secret1", text(R.string.position_nomatch),
                R.id.et_confirm_password, "secret1", "This email is already registered.");
        // A refused registration stays on the form.
        assertTrue(host.top() instanceof RegisterActivity);
        assertNotNull("the back button closes the form", click(R.id.btn_back, LoginActivity.class));
        assertNotNull("and the login's", click(R.id.btn_back, HomeActivity.class));
    }

    @Test
    public void loginSavesTheAccountAndOpensTheTabsThatNeedIt() {
        AppHost.server().addUser("login@example.com", "secret1", "Login");
        HomeActivity home = start();
        loginFromMeTab();
        logIn("login@example.com", "secret1");
        expectToast(text(R.string.tips_sussecc_login));
        assertEquals(home, host.waitFor(HomeActivity.class, 20000));
        // Both saved values are stored encrypted and must decrypt to what was typed.
        assertEquals("login@example.com", CipherUtil.decrypt(saved("username")));
        assertEquals("secret1", CipherUtil.decrypt(saved("password")));
        click(R.id.buttom_layout_control, HomeActivity.class);
        // The control tab must be selected after its click, on the same home activity.
        assertTrue(home.findViewById(R.id.buttom_layout_control).isSelected());
        host.settle(5000); // the bar ignores a second tap on a tab within 500 ms
        click(R.id.buttom_layout_me, HomeActivity.class);
        // The me tab shows a MeFragment under tag 2.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("2") instanceof MeFragment);

        // After AppParams is released and the server is set not to answer, the login form must
        // still come up filled with the saved account.
        AppParams.getInstance().release();
        AppHost.server().setAnswering(false);
        start();
        loginFromMeTab();
        assertEquals("login@example.com", field(R.id.et_email));
        assertEquals("secret1", field(R.id.et_password));
    }

    @Test
    public void loginRefusesBadInputAndAWrongPassword() {
        AppHost.server().addUser("pw@example.com", "secret1", "Pw");
        start();
        loginFromMeTab();
        // Traces login validation. An empty form fails first, then a missing password while the
        // email is malformed, then the malformed email itself. Last, a wrong password on a known
        // email, which the server refuses.
        checks(R.id.btn_login,
                null, null, text(R.string.login_erro_username_null),
                R.id.et_email, "pw@example", text(R.string.login_erro_pwd_null),
                R.id.et_password, "other99", text(R.string.tips_erro_email_false),
                R.id.et_email, "pw@example.com", "Incorrect email or password.");
        assertTrue(host.top() instanceof LoginActivity);
        // A refused login leaves the user logged out and saves no account.
        assertFalse(AppParams.getInstance().isLogin());
        assertEquals("", saved("username"));
    }

    @Test
    public void resetPasswordRefusesAnUnknownEmailAndTipsAKnownOne() {
        AppHost.server().addUser("forgot@example.com", "secret1", "Forgot");
        start();
        loginFromMeTab();
        // The success tip is looked up once and checked after each submit.
        View tip = click(R.id.tv_forget, ForgotPwdActivity.class).findViewById(R.id.layout_success_tip);
        checks(R.id.btn_submit,
                null, null, text(R.string.position_noemail),
                R.id.et_email, "nobody@example.com", "No account is registered with this email.");
        // An unknown email keeps the tip hidden.
        assertEquals(View.GONE, tip.getVisibility());
        type(R.id.et_email, "forgot@example.com");
        host.top().findViewById(R.id.btn_submit).performClick();
        // For a known email the tip becomes visible; the loop polls for at most 1000 rounds.
        for (int t = 0; t < 20000 && tip.getVisibility() != View.VISIBLE; t += 20)
            host.settle(20);
        assertEquals(View.VISIBLE, tip.getVisibility());
    }

    @Test
    public void logOutClearsAccountAndBikeAndTheTabsAskForLoginAgain() {
        AppHost.server().addUser("out@example.com", "secret1", "Out");
        // The account and a bike are saved before start, and the assert below confirms the app
        // comes up logged in.
        StartTest.saveAccount("out@example.com", "secret1");
        CarPreferences.saveCarInfo(RuntimeEnvironment.getApplication(), "BIKE-OUT", "KP-OUT", "KP01001");
        HomeActivity home = start();
        assertTrue(AppParams.getInstance().isLogin());
        click(R.id.buttom_layout_me, HomeActivity.class);
        click(R.id.btn_setting, SettingActivity.class).findViewById(R.id.btn_exit).performClick();
        host.settle(200);
        HomeActivity after = host.waitFor(HomeActivity.class, 20000);
        // Logging out destroys the old home and opens a new HomeActivity.
        assertTrue(home.isDestroyed() && after != home);
        expectToast(text(R.string.login_sign_out_success));
        assertFalse(AppParams.getInstance().isLogin());
        assertEquals("", saved("username"));
        // The saved bike's number is cleared along with the account.
        assertEquals("", CarPreferences.getCarNumber(after));
        loginFromMeTab();
        // The login form opens empty, showing that the saved credentials were removed.
        assertEquals("", field(R.id.et_email));
    }

    @Test
    public void newerVersionAtStartDownloadsTheApkAndOpensTheInstaller() throws Exception {
        // External storage is marked as mounted before start; the apk is expected in the download
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.server().setLatestApp("1.1", "Faster maps", false);
        host.startApp();
        Dialog dialog = updateDialog();
        assertEquals("Faster maps", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // A non-forced update offers the negative button.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_negative).getVisibility());
        dialog.findViewById(R.id.btn_positive).performClick();
        // Waits until the harness has recorded an implicit intent, the installer launch checked
        // below.
        for (int t = 0; t < 30000 && host.implicit.isEmpty(); t += 20)
            host.settle(20);
        // The download dialog is now the latest dialog, with its ok button visible.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).getVisibility());
        // The apk is expected in the download directory under a name carrying version 1.1, and its
        // content is compared as UTF-8 text.
        File apk = new File(FileUtil.getDownloadDirectory(), "Kupper_1.1.apk");
        assertEquals("Stand-in package of version 1.1", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        Intent install = host.implicit.get(0);
        // The installer is opened with ACTION_VIEW, the package-archive MIME type and the
        // downloaded file's path.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void forcedUpdateOffersNoLaterAndBackOnlyWarns() {
        AppHost.server().setLatestApp("2.0", "Required", true);
        host.startApp();
        Dialog dialog = updateDialog();
        // A forced update hides the negative button.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_negative).getVisibility());
        // Back on the dialog only toasts the exit hint; the dialog keeps showing, the start screen
        // stays on top and the process lives.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        expectToast(text(R.string.back_exit));
        assertTrue(dialog.isShowing());
        assertTrue(host.top() instanceof StartActivity);
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void laterAndTheSameVersionGoOnToHome() {
        AppHost.server().setLatestApp("1.0.1", "Optional", false);
        host.startApp();
        // The update dialog for 1.0.1 appears, and its negative button goes on to home.
        updateDialog().findViewById(R.id.btn_negative).performClick();
        HomeActivity first = host.waitFor(HomeActivity.class, 20000);
        AppHost.server().setLatestApp("1.0", "Same", false);
        host.startApp();
        // With latest set to 1.0, the second start reaches a new home.
        assertTrue(first != null && host.waitFor(HomeActivity.class, 30000) != first);
        // The count stays at 1, the first start's dialog, so the second start showed no update
        // dialog.
        assertEquals(1, updateDialogs());
    }

    @Test
    public void softwareVersionRowSaysWhenThereIsNoNewerVersion() {
        AppHost.server().addUser("soft@example.com", "secret1", "Soft");
        StartTest.saveAccount("soft@example.com", "secret1");
        start();
        // Set after start, so the check from the settings row sees version 1.0.
        AppHost.server().setLatestApp("1.0", "Same", false);
        click(R.id.buttom_layout_me, HomeActivity.class);
        click(R.id.btn_setting, SettingActivity.class);
        click(R.id.layout_soft_version, SettingActivity.class);
        expectToast(text(R.string.soft_update_no));
        // The settings check gives only a toast and opens no update dialog.
        assertEquals(0, updateDialogs());
    }

    @Test
    public void homeExitsOnTwoBackPressesWithinTwoSeconds() {
        HomeActivity home = start();
        home.onBackPressed();
        // The first back press only toasts the exit hint and keeps the process.
        assertEquals(text(R.string.back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        home.onBackPressed();
        // A second press right after kills the process and finishes home.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(home.isFinishing());
    }
}
