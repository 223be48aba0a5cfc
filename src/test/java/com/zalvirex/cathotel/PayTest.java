package com.zalvirex.cathotel;

import android.app.Activity;

import com.android.billingclient.api.*;
import com.app.cache.PrefsStore;
import com.google.gson.Gson;
import com.sdk.core.LoginSession;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.auth.PaymentManager;
import server.GameServer;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Pay, product query and pending orders (issue 7). The Play billing service is absent: its results are handed to PaymentManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineStandIn.App.class)
public class PayTest {
    static final String PAY = "1,S1,r9,Ann,12,0,5:gem_a,cb,url";

    @After
    public void settingsOff() {
        System.clearProperty("server.refuse");
    }

    static String k(int n) {
        return LoginSession.getInstance().getKeyNames().get(n);
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static List<Purchase> purchase(String product, String order) throws Exception {
        return new ArrayList<>(Arrays.asList(new Purchase("{\"productId\":\"" + product + "\",\"purchaseToken\":\"t-" + order
                + "\",\"obfuscatedProfileId\":\"" + order + "\"}", "sig")));
    }

    static ProductDetails details(String id) throws Exception {
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"Gems\",\"name\":\"Gems\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\"}}");
    }

    static String stored() {
        return PrefsStore.getInstance().getString(k(164));
    }

    /** Logged in, the pay sent; returns the order number the server gave. */
    static String pay(Sdk sdk) throws Exception {
        PaymentManager.Companion.getInstance().setProfileId("");
        sdk.bridge.pay(PAY);
        assertTrue(sdk.waitFor(() -> !PaymentManager.Companion.getInstance().getProfileId().isEmpty()));
        return PaymentManager.Companion.getInstance().getProfileId();
    }

    static Sdk loggedIn() throws Exception {
        Sdk sdk = Sdk.start(true);
        GuestLoginTest.firstGuestLogin(sdk);
        return sdk;
    }

    @Test
    public void payCreatesOrderAndPurchaseIsConsumedCheckedTrackedAndSucceeds() throws Exception {
        Sdk sdk = loggedIn();
        String order = pay(sdk);
        String create = GameServer.requests.get(GameServer.requests.size() - 1);
        assertTrue(create, create.contains("\"role_id\":\"r9\"") && create.contains("\"product_id\":\"gem_a\""));
        PaymentManager pm = PaymentManager.Companion.getInstance();
        sdk.pause(300);
        assertFalse("no billing service here", pm.getBillingClient().isReady());
        assertEquals(0, sdk.count("OnPaySuccess") + sdk.count("OnPayFailed"));

        pm.getPurchaseListener().onPurchasesUpdated(result(OK), purchase("gem_a", order));
        assertTrue(stored().contains(order));
        pm.getConsumeListener().onConsumeResponse(result(OK), "t-" + order);
        assertEquals("pay success", sdk.await("OnPaySuccess"));
        assertTrue(sdk.waitFor(() -> "{}".equals(stored())));
        assertTrue(sdk.requests(238) >= 1);
        assertEquals(1, sdk.requests(239));
    }

    @Test
    public void payFailuresReachTheEngine() throws Exception {
        Sdk sdk = loggedIn();
        sdk.bridge.pay("gem_a");
        assertTrue(sdk.await("OnPayError").contains("out of bounds"));

        ReadyClient client = ReadyClient.install();
        pay(sdk);
        assertTrue(sdk.waitFor(() -> client.details != null));
        client.details.onProductDetailsResponse(result(OK), new ArrayList<>());
        assertEquals("pay failure：query product is empty", sdk.await("OnPayFailed"));

        PurchasesUpdatedListener listener = PaymentManager.Companion.getInstance().getPurchaseListener();
        listener.onPurchasesUpdated(result(USER_CANCELED), null);
        assertTrue(sdk.waitFor(() -> "pay cancel".equals(lastFailure())));
        listener.onPurchasesUpdated(result(OK), new ArrayList<>());
        assertTrue(sdk.waitFor(() -> "pay info isEmpty".equals(lastFailure())));

        System.setProperty("server.refuse", "240");
        sdk.bridge.pay(PAY);
        assertTrue(sdk.waitFor(() -> "refused".equals(lastFailure())));
    }

    private static String lastFailure() {
        String data = null;
        for (String[] m : UnityPlayer.messages) if (m[1].equals("OnPayFailed")) data = m[2];
        return data;
    }

    @Test
    public void refusedOrderStateAndUnknownOrderFailThePay() throws Exception {
        Sdk sdk = loggedIn();
        String order = pay(sdk);
        PaymentManager pm = PaymentManager.Companion.getInstance();
        System.setProperty("server.refuse", "239");
        pm.getPurchaseListener().onPurchasesUpdated(result(OK), purchase("gem_a", order));
        pm.getConsumeListener().onConsumeResponse(result(OK), "t");
        assertEquals("pay query failure：refused", sdk.await("OnPayFailed"));

        pm.setProfileId("o-lost");
        pm.getPurchaseListener().onPurchasesUpdated(result(OK), purchase("gem_a", "o-lost"));
        pm.getConsumeListener().onConsumeResponse(result(OK), "t");
        assertTrue(sdk.waitFor(() -> sdk.messages().contains("OnPayFailed unknown order")));
        assertTrue("kept for a later check", stored().contains("o-lost"));
    }

    @Test
    public void ownedItemIsRestoredAndConsumedThroughTheOrderPath() throws Exception {
        Sdk sdk = loggedIn();
        ReadyClient client = ReadyClient.install();
        String order = pay(sdk);
        PaymentManager.Companion.getInstance().getPurchaseListener().onPurchasesUpdated(result(ITEM_ALREADY_OWNED), null);
        assertNotNull(client.owned);
        client.owned.onQueryPurchasesResponse(result(OK), purchase("gem_a", order));
        assertTrue(stored().contains(order));
        PaymentManager.Companion.getInstance().getConsumeListener().onConsumeResponse(result(OK), "t-" + order);
        assertEquals("pay success", sdk.await("OnPaySuccess"));
    }

    @Test
    public void productQueryAnswersWithDetailsOrFailure() throws Exception {
        Sdk sdk = Sdk.start(true);
        sdk.bridge.queryProducts("gem_a#gem_b");
        sdk.pause(200);
        assertFalse("no billing service here", PaymentManager.Companion.getInstance().getBillingClient().isReady());

        ReadyClient client = ReadyClient.install();
        sdk.bridge.queryProducts("gem_a # gem_b");
        client.details.onProductDetailsResponse(result(OK), Arrays.asList(details("gem_a"), details("gem_b")));
        assertTrue(sdk.await("OnQueryProductsSuccess").contains("gem_b"));
        client.details.onProductDetailsResponse(result(ERROR), new ArrayList<>());
        assertTrue(sdk.await("OnQueryProductsFailed").startsWith("query product detailList failure code：6"));
    }

    @Test
    public void storedOrdersAreCheckedAtStartUp() throws Exception {
        Sdk sdk = loggedIn();
        String order = pay(sdk);
        HashMap<String, Object> fields = new HashMap<>();
        fields.put(k(163), "{}");
        fields.put(k(144), order);
        fields.put(k(165), true);
        PaymentManager.Companion.getInstance().saveOrder(order, new Gson().toJson(fields));

        Sdk again = Sdk.start(true);
        assertTrue(again.waitFor(() -> again.requests(239) == 1));
        assertTrue(again.waitFor(() -> "{}".equals(stored())));
        assertEquals(1, again.requests(238));
    }

    @Test
    public void priceAndSubscriptionReachTheServer() throws Exception {
        Sdk sdk = loggedIn();
        ReadyClient client = ReadyClient.install();
        String order = pay(sdk);
        assertTrue(sdk.waitFor(() -> client.details != null));
        client.details.onProductDetailsResponse(result(OK), Arrays.asList(details("gem_a")));
        assertTrue(sdk.waitFor(() -> sdk.requests(246) == 1));
        assertTrue(sdk.waitFor(() -> client.launched != null));
        assertTrue(lastRequest(246).contains("\"0\":\"1990000\"") && lastRequest(246).contains("\"1\":\"USD\"") && lastRequest(246).contains("\"2\":\"" + order + "\""));

        PaymentManager.Companion.getInstance().setProductType(BillingClient.ProductType.SUBS);
        PaymentManager.Companion.getInstance().getPurchaseListener().onPurchasesUpdated(result(OK), purchase("vip_month_3", order));
        assertEquals("pay success", sdk.await("OnPaySuccess"));
        assertTrue(lastRequest(245).contains("\"0\":\"vip_month_3\"") && lastRequest(245).contains("\"1\":\"3\""));
    }

    private static String lastRequest(int path) {
        String prefix = k(path) + " ", found = null;
        synchronized (GameServer.requests) {
            for (String r : GameServer.requests) if (r.startsWith(prefix)) found = r;
        }
        return found;
    }

    /** The edge of the absent Play billing service: a connected client that keeps the listeners PaymentManager hands it. */
    static class ReadyClient extends BillingClient {
        volatile ProductDetailsResponseListener details;
        volatile PurchasesResponseListener owned;
        volatile BillingFlowParams launched;
        volatile boolean ended;

        static ReadyClient install() {
            ReadyClient client = new ReadyClient();
            PaymentManager.Companion.getInstance().setBillingClient(client);
            return client;
        }

        @Override public boolean isReady() { return true; }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { details = l; }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { owned = l; }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { launched = p; return result(OK); }
        @Override public void endConnection() { ended = true; }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {}
        @Override public void startConnection(BillingClientStateListener l) {}
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public BillingResult isFeatureSupported(String f) { return result(OK); }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return null; }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return null; }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {}
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {}
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {}
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {}
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {}
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {}
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) {}
        @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) {}
        @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) {}
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {}
    }
}
