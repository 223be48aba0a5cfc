/*
 * Tests that call LoginSession's facade methods directly and check their effects through
 * GameServer request counts, Robolectric logs and toasts, shared preferences, the config manager
 * and the billing client. The tests share static singletons (ApiClient, PaymentManager,
 * PrefsStore), so the @After hook clears the app key, and oneBilling reinstalls the session's own
 * PaymentManager before billing calls. Assertions mostly poll with sdk.waitFor, because the facade
 * calls answer asynchronously.
 */
package com.zalvirex.cathotel;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.app.cache.ApiClient;
import com.app.cache.PrefsStore;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.sdk.core.ConfigManager;
import com.sdk.core.LoginSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import app.auth.PaymentManager;
import kotlin.Unit;
import server.GameServer;

import static com.zalvirex.cathotel.PayTest.k;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LoginSession.kt's facade calls (issue 9). */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineStandIn.App.class)
public class FacadeTest {
    @After
    public void appKeyOff() {
        // initSdkSession sets the app key ("key-7") on the static ApiClient; clearing it keeps
        // that key out of later tests' requests.
        ApiClient.instance.setApiAppKey("");
    }

    private static boolean logged(String text) {
        // Searches every log line Robolectric has captured so far, so a match may come from
        // earlier in the same test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.contains(text)) return true;
        return false;
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so equals and startsWith never hit a
        // null.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionStartsThroughTheFacade() throws Exception {
        Sdk sdk = Sdk.start(true);
        // The baseline is needed because Sdk.start may already have fetched the config; later
        // checks count only the new fetches.
        int configs = sdk.requests(231);
        // A one-element array lets the callback lambda set the flag.
        boolean[] done = {false};
        sdk.session.initSdkSession("main", sdk.bridge, "key-7", "sn-7", () -> {
            done[0] = true;
            return Unit.INSTANCE;
        });
        assertTrue("billing answered, then the callback", sdk.waitFor(() -> done[0]));
        assertEquals(k(301), sdk.bridge.getSharedPreferences(k(299), Context.MODE_PRIVATE).getString(k(300), null));
        assertTrue("login dialog", sdk.waitFor(() -> sdk.showing(sdk.text("5"))));
        assertTrue(sdk.waitFor(() -> sdk.requests(231) == configs + 1));
        assertTrue("app key in the config fetch", GameServer.requests.toString().contains("\"" + k(251) + "\":\"key-7\""));

        sdk.session.initServiceConfig(sdk.bridge, "{\"service\":1}", "sid");
        assertEquals("{\"service\":1}", ConfigManager.Companion.getInstance().getConfig().toString());
        assertNotNull(PrefsStore.getInstance().getString(k(501)));
        sdk.session.initializeSdkConfiguration(sdk.bridge);
        // Between the previous check and this one, the two calls above add two more config fetches
        // in total.
        assertTrue(sdk.waitFor(() -> sdk.requests(231) == configs + 3));
    }

    @Test
    public void tokenEventIsPostedAndItsErrorsHandled() throws Exception {
        Sdk sdk = Sdk.start(true);
        // Before any login there is no token, so the call only logs and sends nothing under 502.
        sdk.session.updateTokenWithLightweightRequest();
        sdk.pause(200);
        assertTrue(logged(k(498)));
        assertEquals(0, sdk.requests(502));

        GuestLoginTest.firstGuestLogin(sdk);
        String token = PrefsStore.getInstance().getString(k(500));
        // A stale token makes the server answer 401, which is shown as a toast.
        PrefsStore.getInstance().putString(k(500), "stale");
        sdk.session.updateTokenWithLightweightRequest();
        assertTrue(sdk.waitFor(() -> toast().equals("token 401" + k(508))));

        PrefsStore.getInstance().putString(k(500), token);
        // Two quick calls with the real token: the second is answered 429, which is logged rather
        // than toasted, giving three requests in all with the stale one.
        sdk.session.updateTokenWithLightweightRequest();
        sdk.session.updateTokenWithLightweightRequest();
        assertTrue(sdk.waitFor(() -> logged("token 429" + k(508))));
        assertEquals(3, sdk.requests(502));

        // With the server stopped, the failure is logged.
        GameServer.stop();
        sdk.session.updateTokenWithLightweightRequest();
        assertTrue(sdk.waitFor(() -> logged(k(512))));
    }

    @Test
    public void feedbackIsReportedOrShownOrDropped() throws Exception {
        Sdk sdk = Sdk.start(true);
        // Only "crash.log" is reported; the pause confirms that "photo.png" sends no late second
        // request.
        sdk.session.sendFeedbackRequest("crash.log");
        sdk.session.sendFeedbackRequest("photo.png");
        assertTrue(sdk.waitFor(() -> sdk.requests(250) == 1));
        sdk.pause(200);
        assertEquals(1, sdk.requests(250));
        assertTrue(GameServer.requests.toString().contains("\"" + k(388) + "\":\"crash.log\""));

        sdk.session.sendFeedbackRequest(k(385));
        assertTrue(sdk.showing(k(390)));
        // idleFor advances the main looper clock by 2.5 s, so the shown message is removed by its
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(sdk.showing(k(390)));
    }

    /** The app has one PaymentManager; Sdk.start drops it between tests, so the session's own is put back. */
    private static void oneBilling(LoginSession s) throws Exception {
        // Reflection copies the session's private billing field into PaymentManager's static
        // instance, so Companion.getInstance returns the same object the session uses.
        Field billing = LoginSession.class.getDeclaredField("billing");
        Field instance = PaymentManager.class.getDeclaredField("instance");
        billing.setAccessible(true);
        instance.setAccessible(true);
        instance.set(null, billing.get(s));
    }

    @Test
    public void googleAndBillingCallsWorkThroughTheirClasses() throws Exception {
        Sdk sdk = Sdk.start(true);
        LoginSession s = sdk.session;
        // An intent without a sign-in result yields null.
        assertNull(s.onGoogleLoginResult(new Intent()));
        Intent signedIn = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account("ann@example.test", "com.google")));
        assertEquals("ann@example.test", s.onGoogleLoginResult(signedIn).getAccount().name);
        // handleGooglePlayLogin turns bind mode off while asking for a credential, and the device
        // has no Google account, so a failure toast follows.
        PaymentManager.Companion.getInstance().setBindMode(true);
        s.handleGooglePlayLogin(sdk.bridge, "", "{}");
        assertFalse("a sign-in credential is asked for", PaymentManager.Companion.getInstance().getBindMode());
        assertTrue("no Google account here", sdk.waitFor(() -> toast().startsWith("google login failure")));

        oneBilling(s);
        PayTest.ReadyClient client = PayTest.ReadyClient.install();
        s.setIAPKeyNames(s.getKeyNames().toArray(new String[0]));
        s.startPurchase(sdk.bridge, "gem_a", s.getKeyNames().toArray(new String[0]));
        // Answering the details query with code 0 and the product lets the purchase flow reach
        // launch.
        client.details.onProductDetailsResponse(PayTest.result(0), java.util.Arrays.asList(PayTest.details("gem_a")));
        assertTrue(sdk.waitFor(() -> client.launched != null));
        s.queryPurchases(sdk.bridge);
        assertNotNull(client.owned);
        // Releasing ends the client and clears it; refreshBilling then builds a new one.
        s.getReleaseBilling();
        assertTrue(client.ended);
        assertNull(PaymentManager.Companion.getInstance().getBillingClient());
        s.refreshBilling(sdk.bridge);
        assertNotNull(PaymentManager.Companion.getInstance().getBillingClient());
    }

    @Test
    public void replyHandlersShowWhatTheReplyAsks() throws Exception {
        Sdk sdk = Sdk.start(true);
        JSONObject reply = new JSONObject().put(k(159), "Closed for cleaning").put(k(160), 0);
        new LoginSession.RewardResponseHandler(sdk.session).invoke(reply.toString(), true);
        assertTrue(sdk.waitFor(() -> sdk.showing("Closed for cleaning")));
        // Tapping the text keyed 12 closes the dialog; the second reply must still show its own
        // text.
        sdk.tap(sdk.text("12"));
        assertFalse(sdk.showing("Closed for cleaning"));
        new LoginSession.RewardResponseHandler(sdk.session).invoke(reply.put(k(159), "Open again").toString(), true);
        assertTrue("the next reply shows its own text", sdk.waitFor(() -> sdk.showing("Open again")));

        // The latest toast stays "refused": the failure reporter called with false shows a toast,
        // and the alternate one called with true adds none after it.
        new LoginSession.FailureReporter().invoke("refused", false);
        new LoginSession.FailureReporterAlt().invoke("fine", true);
        sdk.pause(100);
        assertEquals("refused", toast());
    }
}
