/*
 * Robolectric tests that drive sign-in and account binding through the bridge activity. Each test
 * starts an Sdk, calls login or opens the account centre, and taps texts by id. It then waits for
 * the "OnLoginSuccess" callback, a toast or a change in the session. Map entries are read through
 * key, which takes each name from the session's key-name table by its index. facebookPage and
 * linePage each take the next activity the bridge started for a result and answer it, so each must
 * follow the tap that opened its page.
 */
package com.zalvirex.cathotel;

import android.app.Activity;

import app.auth.FacebookLoginManager;
import app.auth.LineLoginManager;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.linecorp.linesdk.api.NoProfileClient;
import com.linecorp.linesdk.auth.LineAuthenticationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in with Google, Facebook and LINE, and account binding (issue 5). */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineStandIn.App.class)
public class SignInTest {
    /**
     * Reads a map entry by the name at index n of the session's key-name table, so the tests never
     * spell out the names; a map without that name gives null.
     */
    private static Object key(Sdk sdk, Map<String, Object> map, int n) {
        return map.get(sdk.session.getKeyNames().get(n));
    }

    private static void toastStarts(Sdk sdk, String prefix) throws InterruptedException {
        // The null check is needed because no toast may have been shown yet when polling starts.
        assertTrue("toast " + prefix + ", saw " + ShadowToast.getTextOfLatestToast(), sdk.waitFor(() ->
                ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix)));
    }

    /** The login page the app started for a result: the Facebook activity, answered as the start answers it. */
    private static void facebookPage(Sdk sdk, boolean cancel) {
        // Robolectric removes the intent it returns from the started list, so each call uses up
        // one start; a second page in a test needs another tap first.
        ShadowActivity.IntentForResult page = shadowOf(sdk.bridge).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), page.intent.getComponent().getClassName());
        EngineStandIn.facebookPage(sdk.bridge, page, cancel);
    }

    /** Runs the LINE login screen the app started (the stand-in) and hands its result back to the bridge. */
    private static void linePage(Sdk sdk, boolean verifies) {
        ShadowActivity.IntentForResult page = shadowOf(sdk.bridge).getNextStartedActivityForResult();
        // The LINE page must be started with this request code, which is handed back unchanged to
        // onActivityResult below.
        assertEquals(524163, page.requestCode);
        // create() runs onCreate, which stores a new token for the channel and finishes with
        // RESULT_OK before the result is read.
        Activity line = Robolectric.buildActivity(LineAuthenticationActivity.class, page.intent).create().get();
        // For a failing case the token the screen just stored is removed through the client's
        // logout, so the result still says RESULT_OK but a later token check finds no token.
        if (!verifies) LineLoginManager.Companion.getInstance().getApiClient().logout();
        // Robolectric does not return the result to the starting activity by itself, so result
        // code and intent are taken from the finished screen's shadow and passed on by hand.
        sdk.bridge.onActivityResult(page.requestCode, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
    }

    @Test
    public void googleLoginFailsWithoutPlayServicesThenLogsInWithIdToken() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        sdk.tap(sdk.text("3"));
        // Before EngineStandIn.googleAccounts is called, the tap only yields this failure toast,
        // and the attempt ends with text "3" still shown for a retry.
        toastStarts(sdk, "google login failure");
        assertTrue(sdk.waitFor(() -> !sdk.session.getLoggingIn()));
        assertTrue(sdk.showing(sdk.text("3")));
        EngineStandIn.googleAccounts(sdk.bridge);
        sdk.tap(sdk.text("3"));
        sdk.await("OnLoginSuccess");
        assertEquals("google", key(sdk, sdk.session.getGuestMap(), 67));
        // One request with id 234 overall shows that the failed first attempt sent none.
        assertEquals(1, sdk.requests(234));
    }

    @Test
    public void facebookLoginCancelsThenLogsInWithoutProfile() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        sdk.tap(sdk.text("2"));
        facebookPage(sdk, true);
        // The cancelled page gives a toast and no login, so the same text is tapped again for the
        // second, answered page.
        toastStarts(sdk, "cancel login");
        sdk.tap(sdk.text("2"));
        facebookPage(sdk, false);
        sdk.await("OnLoginSuccess");
        // The answered page leaves the current AccessToken set; its user id and token are compared
        // with the guest map below.
        AccessToken token = AccessToken.getCurrentAccessToken();
        assertEquals("facebook", key(sdk, sdk.session.getGuestMap(), 67));
        assertEquals(token.getUserId(), key(sdk, sdk.session.getGuestMap(), 66));
        assertNull("no profile here", key(sdk, sdk.session.getGuestMap(), 62));
        assertTrue(key(sdk, sdk.session.getGuestMap(), 65).toString().contains(token.getToken()));
    }

    @Test
    public void facebookProfileFieldsGoIntoTheLoginMap() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        // A user id built from System.nanoTime gives each run its own Facebook user.
        AccessToken token = new AccessToken("t", FacebookSdk.getApplicationId(), "fb" + System.nanoTime(), null, null, null, null, null, null, null);
        // The private profile handler is invoked by reflection so that a Graph profile can be fed
        // in without a login page; login() above has already started an attempt for it to finish.
        Method handler = FacebookLoginManager.class.getDeclaredMethod("handleProfileResponse", AccessToken.class, JSONObject.class, GraphResponse.class);
        handler.setAccessible(true);
        handler.invoke(FacebookLoginManager.Companion.getInstance(), token, new JSONObject().put("name", "Ann").put("email", "ann@fb.test"), null);
        sdk.await("OnLoginSuccess");
        assertEquals("Ann", key(sdk, sdk.session.getGuestMap(), 62));
        assertEquals("ann@fb.test", key(sdk, sdk.session.getGuestMap(), 64));
    }

    @Test
    public void lineLoginThroughItsLoginScreenLogsIn() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        sdk.tap(sdk.text("5"));
        sdk.tap(sdk.text("8"));
        linePage(sdk, true);
        sdk.await("OnLoginSuccess");
        assertEquals("line", key(sdk, sdk.session.getGuestMap(), 67));
        // The id starts with "U" because the LINE client's getProfile prefixes the token's account
        // part with it.
        assertTrue(key(sdk, sdk.session.getGuestMap(), 66).toString().startsWith("U"));
    }

    @Test
    public void lineTokenFailingVerificationLogsNobodyIn() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        sdk.tap(sdk.text("5"));
        sdk.tap(sdk.text("8"));
        linePage(sdk, false);
        assertTrue(sdk.waitFor(() -> !sdk.session.getLoggingIn()));
        // The failed verification ends the attempt without request 234 and without a success
        // callback.
        assertEquals(0, sdk.requests(234));
        assertEquals(0, sdk.count("OnLoginSuccess"));

        // The manager's client is swapped for a NoProfileClient built with the key name at index
        // 26, so the second attempt passes verification and then fails on the profile.
        LineLoginManager.Companion.getInstance().setApiClient(new NoProfileClient(sdk.bridge, sdk.session.getKeyNames().get(26)));
        sdk.bridge.login();
        sdk.tap(sdk.text("5"));
        sdk.tap(sdk.text("8"));
        linePage(sdk, true);
        assertTrue("a failed profile request ends the attempt", sdk.waitFor(() -> !sdk.session.getLoggingIn()));
        assertEquals(0, sdk.count("OnLoginSuccess"));
    }

    @Test
    public void bindFromAccountCentreMergesMapsAndRefusedBindClearsSession() throws Exception {
        Sdk sdk = Sdk.start(true);
        String openid = GuestLoginTest.firstGuestLogin(sdk).getString("openid");
        EmailTest.openAccountCentre(sdk);
        sdk.tap(sdk.text("25"));
        // Binding shows texts "2" and "8" before any bind option is tapped.
        assertTrue(sdk.waitFor(() -> sdk.showing(sdk.text("2")) && sdk.showing(sdk.text("8"))));
        sdk.tap(sdk.text("3"));
        // Without Google accounts the bind fails with a toast; the same text is tapped again after
        // googleAccounts.
        toastStarts(sdk, "bind error");
        EngineStandIn.googleAccounts(sdk.bridge);
        sdk.tap(sdk.text("3"));
        toastStarts(sdk, "success");
        assertTrue("bind dialog and account centre close", sdk.waitFor(() -> !sdk.showing(sdk.text("25"))));
        assertEquals("google", key(sdk, sdk.session.getGuestMap(), 67));
        // The openid from the first guest login is still in the game data, so binding keeps the
        // same user entity.
        assertEquals(openid, sdk.session.getGameData().getJSONObject("userentity").getString("openid"));
        assertEquals("", EmailTest.pref(sdk, 42));

        // A second guest binding the Google account already bound above is refused, which logs the
        // session out and drops its game data.
        sdk.bridge.logout();
        GuestLoginTest.firstGuestLogin(sdk);
        EmailTest.openAccountCentre(sdk);
        sdk.tap(sdk.text("25"));
        sdk.tap(sdk.text("3"));
        toastStarts(sdk, "this account is already in use");
        assertFalse(sdk.session.isLoggedIn());
        assertNull(sdk.session.getGameData());
    }

    @Test
    public void guestCardBindButtonBindsLineBeforeTheLoginFinishes() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        sdk.tap(sdk.text("5"));
        sdk.tap(sdk.text("7"));
        sdk.tap(sdk.text("12"));
        sdk.tap(sdk.text("16"));
        sdk.tap(sdk.text("8"));
        linePage(sdk, true);
        sdk.await("OnLoginSuccess");
        // Binding through these taps sends request 236 once and request 234 never.
        assertEquals(1, sdk.requests(236));
        assertEquals(0, sdk.requests(234));
        assertEquals("line", key(sdk, sdk.session.getGuestMap(), 67));
    }

    @Test
    public void guestSignUpGoesToAppsFlyer() throws Exception {
        // Debug logging is turned on before start so that AppsFlyer writes the event line that
        // ShadowLog is searched for.
        AppsFlyerLib.getInstance().setDebugLog(true);
        Sdk sdk = Sdk.start(true);
        GuestLoginTest.firstGuestLogin(sdk);
        assertTrue(sdk.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("AppsFlyer") && l.msg != null
                && l.msg.contains("sendTrackingWithEvent: af_complete_registration"))));
    }
}
