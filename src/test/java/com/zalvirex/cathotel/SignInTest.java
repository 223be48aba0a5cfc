package com.zalvirex.cathotel;

import android.app.Activity;
import android.content.Intent;

import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;

import app.auth.FacebookLoginManager;
import app.auth.LineLoginManager;
import app.auth.PaymentManager;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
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
    private static Object key(Sdk sdk, Map<String, Object> map, int n) {
        return map.get(sdk.session.getKeyNames().get(n));
    }

    private static void toastStarts(Sdk sdk, String prefix) throws InterruptedException {
        assertTrue("toast " + prefix + ", saw " + ShadowToast.getTextOfLatestToast(), sdk.waitFor(() ->
                ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix)));
    }

    /** What the credential manager returns once a Google account is picked. */
    private static GetCredentialResponse google(String id) {
        GoogleIdTokenCredential picked = new GoogleIdTokenCredential.Builder().setId(id).setIdToken("id-token-" + id).build();
        return new GetCredentialResponse(new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, picked.getData()));
    }

    /** The login page the app started for a result: the Facebook activity, answered here with its own result. */
    private static void facebookPage(Sdk sdk, String userId) {
        ShadowActivity.IntentForResult page = shadowOf(sdk.bridge).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), page.intent.getComponent().getClassName());
        if (userId == null) {
            sdk.bridge.onActivityResult(page.requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        LoginClient.Request request = page.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("fb-token-" + userId, FacebookSdk.getApplicationId(), userId, request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        sdk.bridge.onActivityResult(page.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.Companion.createTokenResult(request, token)));
    }

    /** Runs the LINE login screen the app started (the stand-in) and hands its result back to the bridge. */
    private static void linePage(Sdk sdk, boolean verifies) {
        ShadowActivity.IntentForResult page = shadowOf(sdk.bridge).getNextStartedActivityForResult();
        assertEquals(524163, page.requestCode);
        Activity line = Robolectric.buildActivity(LineAuthenticationActivity.class, page.intent).create().get();
        if (!verifies) LineLoginManager.Companion.getInstance().getApiClient().logout();
        sdk.bridge.onActivityResult(page.requestCode, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
    }

    @Test
    public void googleLoginFailsWithoutPlayServicesThenLogsInWithIdToken() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        sdk.tap(sdk.text("3"));
        toastStarts(sdk, "google login failure");
        assertTrue(sdk.waitFor(() -> !sdk.session.getLoggingIn()));
        assertTrue(sdk.showing(sdk.text("3")));
        String id = "ann" + System.nanoTime() + "@gmail.com";
        new PaymentManager.GoogleLoginCallback(false, PaymentManager.Companion.getInstance()).onResult(google(id));
        sdk.await("OnLoginSuccess");
        assertEquals("google", key(sdk, sdk.session.getGuestMap(), 67));
        assertEquals(id, key(sdk, sdk.session.getGuestMap(), 66));
        assertEquals(1, sdk.requests(234));
    }

    @Test
    public void facebookLoginCancelsThenLogsInWithoutProfile() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        sdk.tap(sdk.text("2"));
        facebookPage(sdk, null);
        toastStarts(sdk, "cancel login");
        sdk.tap(sdk.text("2"));
        String userId = "fb" + System.nanoTime();
        facebookPage(sdk, userId);
        sdk.await("OnLoginSuccess");
        assertEquals("facebook", key(sdk, sdk.session.getGuestMap(), 67));
        assertEquals(userId, key(sdk, sdk.session.getGuestMap(), 66));
        assertNull("no profile here", key(sdk, sdk.session.getGuestMap(), 62));
        assertTrue(key(sdk, sdk.session.getGuestMap(), 65).toString().contains("fb-token-" + userId));
    }

    @Test
    public void facebookProfileFieldsGoIntoTheLoginMap() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        AccessToken token = new AccessToken("t", FacebookSdk.getApplicationId(), "fb" + System.nanoTime(), null, null, null, null, null, null, null);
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
        assertEquals(0, sdk.requests(234));
        assertEquals(0, sdk.count("OnLoginSuccess"));
    }

    @Test
    public void bindFromAccountCentreMergesMapsAndRefusedBindClearsSession() throws Exception {
        Sdk sdk = Sdk.start(true);
        String openid = GuestLoginTest.firstGuestLogin(sdk).getString("openid");
        EmailTest.openAccountCentre(sdk);
        sdk.tap(sdk.text("25"));
        assertTrue(sdk.waitFor(() -> sdk.showing(sdk.text("2")) && sdk.showing(sdk.text("8"))));
        sdk.tap(sdk.text("3"));
        toastStarts(sdk, "bind error");
        String id = "bob" + System.nanoTime() + "@gmail.com";
        new PaymentManager.GoogleLoginCallback(true, PaymentManager.Companion.getInstance()).onResult(google(id));
        toastStarts(sdk, "success");
        assertTrue("bind dialog and account centre close", sdk.waitFor(() -> !sdk.showing(sdk.text("25"))));
        assertEquals("google", key(sdk, sdk.session.getGuestMap(), 67));
        assertEquals(id, key(sdk, sdk.session.getGuestMap(), 66));
        assertEquals(openid, sdk.session.getGameData().getJSONObject("userentity").getString("openid"));
        assertEquals("", EmailTest.pref(sdk, 42));

        sdk.bridge.logout();
        GuestLoginTest.firstGuestLogin(sdk);
        EmailTest.openAccountCentre(sdk);
        sdk.tap(sdk.text("25"));
        sdk.tap(sdk.text("3"));
        new PaymentManager.GoogleLoginCallback(true, PaymentManager.Companion.getInstance()).onResult(google(id));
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
        assertEquals(1, sdk.requests(236));
        assertEquals(0, sdk.requests(234));
        assertEquals("line", key(sdk, sdk.session.getGuestMap(), 67));
    }

    @Test
    public void guestSignUpGoesToAppsFlyer() throws Exception {
        AppsFlyerLib.getInstance().setDebugLog(true);
        Sdk sdk = Sdk.start(true);
        GuestLoginTest.firstGuestLogin(sdk);
        assertTrue(sdk.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("AppsFlyer") && l.msg != null
                && l.msg.contains("sendTrackingWithEvent: af_complete_registration"))));
    }
}
