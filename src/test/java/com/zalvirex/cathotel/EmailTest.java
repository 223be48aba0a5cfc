/*
 * Robolectric tests that drive the email login, registration, reset and change-password dialogs
 * through the Sdk helper's type, tap and waitFor calls against the local GameServer. The static
 * helpers build on each other: register opens the email dialog, fills the captcha from
 * CaptchaGenerator and a code fetched by sendCode, then blocks until OnLoginSuccess, so later
 * steps start from a logged-in account. Each test then checks the results in the server's request
 * counts, the session's guest map, PrefsStore values read by key index, and the latest toast.
 */
package com.zalvirex.cathotel;

import android.view.View;

import app.dialog.DialogHelper;
import app.ui.CaptchaGenerator;
import com.app.cache.OverlayManager;
import com.app.cache.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Email accounts and password change (issue 4). */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineStandIn.App.class)
public class EmailTest {
    /**
     * The nanoTime suffix makes each call return an address the server has not seen, so a
     * registration never collides with an account from an earlier test in the same run.
     */
    static String newEmail() {
        return "ann" + System.nanoTime() + "@test.io";
    }

    /**
     * Preference keys are named by position: the index picks a name from the session's key list,
     * and that name is looked up in PrefsStore.
     */
    static String pref(Sdk sdk, int key) {
        return PrefsStore.getInstance().getString(sdk.session.getKeyNames().get(key));
    }

    /**
     * Polls until the latest toast equals the text; on failure the message shows the toast
     * actually seen, which may be null if none appeared.
     */
    static void toast(Sdk sdk, String text) throws InterruptedException {
        assertTrue("toast " + text + ", saw " + ShadowToast.getTextOfLatestToast(),
                sdk.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * The label is first resolved through sdk.text, then matched against hints or preceding labels
     * in the window on top.
     */
    static String field(Sdk sdk, String key) {
        return EngineStandIn.field(EngineStandIn.topWindow(), sdk.text(key)).getText().toString();
    }

    /** Asks for the code of the email typed in the dialog on top; returns the code the player was mailed. */
    static String sendCode(Sdk sdk, String email) throws InterruptedException {
        // Dropping any old code for this address makes the wait below pass only on a code issued
        // by this tap, not one left over from an earlier request.
        GameServer.codes.remove(email);
        sdk.type(sdk.text("28"), email);
        sdk.tap(sdk.text("44"));
        assertTrue(sdk.waitFor(() -> GameServer.codes.containsKey(email)));
        // The button's text followed by a full-width parenthesis shows that the resend countdown
        // has started.
        assertTrue("counts down", sdk.waitFor(() -> sdk.showing(sdk.text("44") + "（")));
        return GameServer.codes.get(email);
    }

    /** Registers through the email dialog's Register link; the account is then logged in. */
    static void register(Sdk sdk, String email, String password) throws InterruptedException {
        sdk.bridge.login();
        sdk.tap(sdk.text("4"));
        sdk.tap(sdk.text("32"));
        // Reading the generator's current captcha text makes the captcha check pass; sendCode in
        // the next line runs before that field is typed.
        sdk.type(sdk.text("39"), CaptchaGenerator.Companion.getInstance().getCaptchaText());
        sdk.type(sdk.text("38"), sendCode(sdk, email));
        sdk.type(sdk.text("29"), password);
        sdk.tap(sdk.text("36"));
        sdk.await("OnLoginSuccess");
    }

    static void openAccountCentre(Sdk sdk) {
        DialogHelper.Companion.getInstance().showAccountCentre(sdk.bridge);
    }

    @Test
    public void registrationByEmailCodeLogsTheNewAccountIn() throws Exception {
        Sdk sdk = Sdk.start(true);
        String email = newEmail();
        register(sdk, email, "pw1");
        // A single registration must produce exactly one request counted under 247.
        assertEquals(1, sdk.requests(247));
        assertEquals("email", sdk.session.getGuestMap().get(sdk.session.getKeyNames().get(67)));
        assertEquals(email, sdk.session.getGuestMap().get(sdk.session.getKeyNames().get(64)));
        // The password is kept because the remember option is on by default; the unchecked test
        // below turns it off.
        assertEquals("pw1", pref(sdk, 30));
        assertTrue(sdk.session.isLoggedIn());
    }

    @Test
    public void emailLoginShowsSavedAccountAndFinishesLikeGuest() throws Exception {
        Sdk sdk = Sdk.start(true);
        String email = newEmail();
        register(sdk, email, "pw1");
        sdk.bridge.logout();
        sdk.bridge.login();
        sdk.tap(sdk.text("4"));
        // After logout, the email dialog is prefilled from the saved preferences, so the login tap
        // below needs no typing.
        assertEquals(email, field(sdk, "28"));
        assertEquals("pw1", field(sdk, "29"));
        sdk.tap(sdk.text("31"));
        // The count is 2 because register already produced the first OnLoginSuccess.
        assertTrue(sdk.waitFor(() -> sdk.count("OnLoginSuccess") == 2));
        assertEquals("email", pref(sdk, 39));
        assertTrue(sdk.waitFor(() -> OverlayManager.getInstance().getOverlayView().getVisibility() == View.VISIBLE));
    }

    @Test
    public void uncheckedRememberPasswordKeepsOnlyTheEmail() throws Exception {
        Sdk sdk = Sdk.start(true);
        String email = newEmail();
        register(sdk, email, "pw1");
        sdk.bridge.logout();
        sdk.bridge.login();
        sdk.tap(sdk.text("4"));
        // Tapping this toggle before login clears the remembered password but keeps the email, as
        // checked below.
        sdk.tap(sdk.text("30"));
        sdk.tap(sdk.text("31"));
        assertTrue(sdk.waitFor(() -> sdk.count("OnLoginSuccess") == 2));
        assertEquals(email, pref(sdk, 29));
        assertEquals("", pref(sdk, 30));
    }

    @Test
    public void resetByEmailCodeReplacesThePassword() throws Exception {
        Sdk sdk = Sdk.start(true);
        String email = newEmail();
        register(sdk, email, "old1");
        sdk.bridge.logout();
        sdk.bridge.login();
        sdk.tap(sdk.text("4"));
        sdk.tap(sdk.text("33"));
        sdk.type(sdk.text("38"), sendCode(sdk, email));
        sdk.type(sdk.text("47"), "new1");
        sdk.type(sdk.text("48"), "new1");
        sdk.tap(sdk.text("36"));
        // The loading dialog is on top while the reset is sent; the email login comes back after it.
        assertTrue(sdk.waitFor(() -> !sdk.showing(sdk.text("48")) && sdk.showing(sdk.text("31"))));
        assertEquals(email, field(sdk, "28"));
        // After a reset, only the email is prefilled; the new password must be typed.
        assertEquals("", field(sdk, "29"));
        sdk.type(sdk.text("29"), "old1");
        sdk.tap(sdk.text("31"));
        // The old password must now be refused by the server.
        toast(sdk, "wrong account or password");
        sdk.type(sdk.text("29"), "new1");
        sdk.tap(sdk.text("31"));
        assertTrue(sdk.waitFor(() -> sdk.count("OnLoginSuccess") == 2));
    }

    @Test
    public void changePasswordChecksEachFieldThenChangesAndLogsOut() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.tap(sdk.text("21"));
        register(sdk, newEmail(), "old1");
        openAccountCentre(sdk);
        sdk.tap(sdk.text("24"));
        // Each local check runs in turn: empty current, new and confirm fields each give their own
        // toast, and a mismatched confirm ("new2" against "new1") gives the text under 49.
        sdk.tap(sdk.text("36"));
        toast(sdk, sdk.text("60"));
        sdk.type(sdk.text("60"), "bad1");
        sdk.tap(sdk.text("36"));
        toast(sdk, sdk.text("47"));
        sdk.type(sdk.text("47"), "new1");
        sdk.tap(sdk.text("36"));
        toast(sdk, sdk.text("48"));
        sdk.type(sdk.text("48"), "new2");
        sdk.tap(sdk.text("36"));
        toast(sdk, sdk.text("49"));
        // None of those failures reached the server: zero requests under 45.
        assertEquals(0, sdk.requests(45));
        // Now every local check passes, but "bad1" is the wrong current password, so the server
        // refuses it and the session stays logged in.
        sdk.type(sdk.text("48"), "new1");
        sdk.tap(sdk.text("36"));
        toast(sdk, "wrong password");
        assertTrue(sdk.session.isLoggedIn());
        sdk.type(sdk.text("60"), "old1");
        // With the correct old password the change succeeds and logs out, leaving no SDK dialog on
        // top and no saved password; the count is 2 because the refused attempt also reached the
        // server.
        sdk.tap(sdk.text("36"));
        sdk.await("OnLogout");
        assertSame("no SDK dialog left", sdk.bridge.getWindow().getDecorView(), EngineStandIn.topWindow());
        assertEquals("", pref(sdk, 30));
        assertFalse(sdk.session.isLoggedIn());
        assertEquals(2, sdk.requests(45));
    }

    @Test
    public void emailMistakesShowTheirMessageAndLogNobodyIn() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        sdk.tap(sdk.text("4"));
        // Empty fields, a malformed address ("ann@"), a missing password and an unknown account
        // each give a different message.
        sdk.type(sdk.text("28"), "");
        sdk.type(sdk.text("29"), "");
        sdk.tap(sdk.text("31"));
        toast(sdk, sdk.text("34"));
        sdk.type(sdk.text("28"), "ann@");
        sdk.tap(sdk.text("31"));
        toast(sdk, sdk.text("35"));
        sdk.type(sdk.text("28"), newEmail());
        sdk.tap(sdk.text("31"));
        toast(sdk, sdk.text("37"));
        sdk.type(sdk.text("29"), "nope");
        sdk.tap(sdk.text("31"));
        toast(sdk, "wrong account or password");

        sdk.tap(sdk.text("32"));
        sdk.type(sdk.text("28"), newEmail());
        // A wrong captcha is caught before any code is requested, so no request is counted under
        // 248.
        sdk.type(sdk.text("39"), "?");
        sdk.tap(sdk.text("44"));
        toast(sdk, sdk.text("41"));
        assertEquals(0, sdk.requests(248));
        sdk.type(sdk.text("39"), CaptchaGenerator.Companion.getInstance().getCaptchaText());
        // A code the server never issued is refused with "wrong code", so nobody is logged in.
        sdk.type(sdk.text("38"), "000000");
        sdk.type(sdk.text("29"), "pw1");
        sdk.tap(sdk.text("36"));
        toast(sdk, "wrong code");
        assertEquals(0, sdk.count("OnLoginSuccess"));
        assertFalse(sdk.session.isLoggedIn());
    }
}
