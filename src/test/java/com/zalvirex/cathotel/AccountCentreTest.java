package com.zalvirex.cathotel;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.app.cache.PrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Date;

import app.dialog.DialogHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account centre, web pages, contact and help. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineStandIn.App.class)
public class AccountCentreTest {
    private static String key(Sdk sdk, int n) {
        return sdk.session.getKeyNames().get(n);
    }

    private static WebView page(Sdk sdk) throws InterruptedException {
        assertTrue(sdk.waitFor(() -> webView() != null));
        return webView();
    }

    private static WebView webView() {
        for (View v : EngineStandIn.views(EngineStandIn.topWindow(), new ArrayList<>())) if (v instanceof WebView) return (WebView) v;
        return null;
    }

    /** What the page sends through its "sdk" interface, as the start's page step sends it. */
    private static void command(Sdk sdk, WebView page, int code, String text) throws Exception {
        EngineStandIn.page(page, code, text);
        sdk.pause(50);
    }

    @Test
    public void guestCentreListsItsOptionsAndRedirectOpensConfiguredUrlWithPayload() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.tap(sdk.text("21"));
        GuestLoginTest.firstGuestLogin(sdk);
        DialogHelper.Companion.getInstance().showAccountCentre(sdk.bridge);
        for (String n : new String[] {"25", "26", "68", "27"}) assertTrue(n, sdk.waitFor(() -> sdk.showing(sdk.text(n))));
        assertFalse("change password is for email accounts", sdk.showing(sdk.text("24")));
        sdk.tap(sdk.text("26"));
        Intent opened = shadowOf(sdk.bridge).getNextStartedActivity();
        assertTrue(opened.getDataString().startsWith(sdk.session.getUrlConfig().getString(key(sdk, 100)) + "?"));
        assertTrue(opened.getDataString().contains(key(sdk, 252) + "="));
        JSONObject user = sdk.session.getGameData().getJSONObject(key(sdk, 79));
        user.remove(key(sdk, 95));
        user.remove(key(sdk, 138));
        DialogHelper.Companion.getInstance().showAccountCentre(sdk.bridge);
        assertTrue("game info without bind state or id still opens the centre", sdk.waitFor(() -> sdk.showing(sdk.text("27"))));
        assertFalse(sdk.showing(sdk.text("25")));
        sdk.tap(sdk.text("27"));
        assertTrue(sdk.waitFor(() -> sdk.count("OnLogout") > 0));
        assertFalse(sdk.session.isLoggedIn());
        assertSame("no SDK dialog left", sdk.bridge.getWindow().getDecorView(), EngineStandIn.topWindow());
        sdk.bridge.login();
        assertTrue(sdk.waitFor(() -> sdk.showing(sdk.text("5"))));
    }

    @Test
    public void vipPageLoadsWithPayloadAndObeysPageCommands() throws Exception {
        Sdk sdk = Sdk.start(true);
        GuestLoginTest.firstGuestLogin(sdk);
        DialogHelper.Companion.getInstance().showAccountCentre(sdk.bridge);
        sdk.tap(sdk.text("68"));
        WebView page = page(sdk);
        ShadowWebView shadow = shadowOf(page);
        assertTrue(shadow.getLastLoadedUrl().startsWith(sdk.session.getUrlConfig().getString(key(sdk, 217)) + "?"));
        shadow.setCanGoBack(true);
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) page.getParent()).getChildAt(1);
        toolbar.getChildAt(0).performClick();
        assertEquals(1, shadow.getGoBackInvocations());

        command(sdk, page, 2, "{\"product_id\":\"gem_a\"}");
        assertTrue("a pay from the page", sdk.waitFor(() -> sdk.requests(240) == 1));
        command(sdk, page, 5, "");
        assertTrue("the last pay again", sdk.waitFor(() -> sdk.requests(240) == 2));
        command(sdk, page, 3, "intent:#Intent;action=android.intent.action.VIEW;end");
        assertEquals(3, shadowOf(sdk.bridge).getNextStartedActivityForResult().requestCode);
        command(sdk, page, 1, "");
        assertTrue(webView() == null);

        DialogHelper.Companion.getInstance().showAccountCentre(sdk.bridge);
        sdk.tap(sdk.text("68"));
        command(sdk, page(sdk), 4, "");
        assertEquals("", PrefsStore.getInstance().getString(key(sdk, 42)));
        assertEquals("", PrefsStore.getInstance().getString(key(sdk, 39)));
        assertTrue(sdk.waitFor(() -> sdk.count("OnLogout") > 0));
    }

    @Test
    public void contactRowMailsWhenLoggedInAndRedirectsOtherwise() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.login();
        sdk.tap(sdk.text("6"));
        assertEquals(sdk.session.getUrlConfig().getString(key(sdk, 98)), shadowOf(sdk.bridge).getNextStartedActivity().getDataString());

        GuestLoginTest.firstGuestLogin(sdk);
        sdk.bridge.login();
        sdk.tap(sdk.text("6"));
        String email = sdk.session.getUrlConfig().getString(key(sdk, 210));
        assertTrue(sdk.waitFor(() -> sdk.showing(email)));
        sdk.tap(sdk.text("76"));
        Intent mail = shadowOf(sdk.bridge).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith(key(sdk, 211) + email));
        assertTrue(mail.getData().getQuery().contains(sdk.bridge.getString(R.string.app_name)));
    }

    @Test
    public void customerServiceBackKeyAndForumDoWhatTheCodeImplies() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.OpenCustomerSys();
        assertTrue(shadowOf(page(sdk)).getLastLoadedUrl().startsWith(
                sdk.session.getUrlConfig().getJSONObject(key(sdk, 166)).getJSONObject(key(sdk, 169)).getString(key(sdk, 170))));
        sdk.bridge.onBackPressed();
        assertTrue(sdk.waitFor(() -> sdk.showing(sdk.text("61"))));
        sdk.bridge.OpenForum();
        assertFalse(sdk.await("OnForumSuccess").isEmpty());
    }

    @Test
    public void sslPromptAnswersThePageOnceEachWay() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.OpenCustomerSys();
        WebView page = page(sdk);
        int[] answers = new int[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers[0]++;
            }

            @Override
            public void cancel() {
                answers[1]++;
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("x.test", "ca", new Date(), new Date()), "https://x.test");
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, error);
        sdk.tap(sdk.text("12"));
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, error);
        sdk.tap(sdk.text("11"));
        assertEquals(1, answers[0]);
        assertEquals(1, answers[1]);
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, error);
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, error);
        assertEquals("a prompt replaced while open is cancelled", 2, answers[1]);
        sdk.tap(sdk.text("12"));
        assertEquals(2, answers[0]);
        assertFalse(sdk.showing(sdk.text("65")));
    }
}
