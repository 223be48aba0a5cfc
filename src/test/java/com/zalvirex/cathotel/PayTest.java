/*
 * Covers the pay, product query and pending-order paths of PaymentManager by giving it
 * PlayBillingService subclasses through setBillingClient. Tests start from a logged-in guest
 * through loggedIn, send a comma-separated pay string through the bridge, then read the outcome
 * from UnityPlayer.messages and the requests recorded in GameServer.requests. The catalogue is set
 * before each test through billing.products, and settingsOff clears it and server.refuse
 * afterwards. pay resets the profile id first, so waiting for it to change yields the order number
 * the server gave for that pay.
 */
package com.zalvirex.cathotel;

import android.app.Activity;

import com.android.billingclient.api.*;
import com.app.cache.PrefsStore;
import com.google.gson.Gson;
import com.sdk.core.LoginSession;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.auth.PaymentManager;
import server.GameServer;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Pay, product query and pending orders (issues 7, 13, 15), through the Play billing service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngineStandIn.App.class)
public class PayTest {
    /**
     * Role id r9 and product gem_a from this string appear in the requests checked below.
     * Replacing gem_a swaps the product while keeping the field count.
     */
    static final String PAY = "1,S1,r9,Ann,12,0,5:gem_a,cb,url";

    @Before
    public void catalogue() {
        // Two products with their prices, set before each test so every billing service built in
        // it lists them.
        System.setProperty("billing.products", "gem_a:1.99,gem_b:4.99");
    }

    @After
    public void settingsOff() {
        System.clearProperty("server.refuse");
        System.clearProperty("billing.products");
    }

    /**
     * Maps a key-table index to its key name; requests and preferences are keyed by these names.
     */
    static String k(int n) {
        return LoginSession.getInstance().getKeyNames().get(n);
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** The stand-in in place of the client PaymentManager would build; the buyer pays only if asked. */
    static void billing(boolean pays) {
        PurchasesUpdatedListener listener = PaymentManager.Companion.getInstance().getPurchaseListener();
        // The listener is taken from PaymentManager and handed to the new service, so purchase
        // results still reach PaymentManager. The plain service makes the buyer cancel, which the
        // tests see as "pay cancel".
        PaymentManager.Companion.getInstance().setBillingClient(!pays ? new PlayBillingService(listener) : new PlayBillingService(listener) {
            @Override protected boolean pays() { return true; }
        });
    }

    /** A purchase's JSON as Play gives it: product, the player's openid and the order number. */
    static String purchaseData(String product, String order) throws Exception {
        return new JSONObject().put("productId", product).put("purchaseToken", "t-" + order).put("obfuscatedProfileId", order)
                .put("obfuscatedAccountId", LoginSession.getInstance().getGameData().getJSONObject(k(79)).getString(k(138))).toString();
    }

    static ProductDetails details(String id) throws Exception {
        // ProductDetails has a non-public constructor taking JSON, so reflection builds one.
        // 1990000 micros is 1.99 USD.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"Gems\",\"name\":\"Gems\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\"}}");
    }

    static String stored() {
        // The pending-order store under entry 164. The tests treat "{}" as having no orders left.
        return PrefsStore.getInstance().getString(k(164));
    }

    /** Logged in, the pay sent; returns the order number the server gave. */
    static String pay(Sdk sdk, String pay) throws Exception {
        // The profile id is reset to "" so the wait below ends only when this pay sets a new order
        // number, not on one left from an earlier pay.
        PaymentManager.Companion.getInstance().setProfileId("");
        sdk.bridge.pay(pay);
        assertTrue(sdk.waitFor(() -> !PaymentManager.Companion.getInstance().getProfileId().isEmpty()));
        return PaymentManager.Companion.getInstance().getProfileId();
    }

    static Sdk loggedIn() throws Exception {
        Sdk sdk = Sdk.start(true);
        GuestLoginTest.firstGuestLogin(sdk);
        return sdk;
    }

    @Test
    public void paidPurchaseIsPricedConsumedCheckedAndSucceeds() throws Exception {
        Sdk sdk = loggedIn();
        billing(true);
        String order = pay(sdk, PAY);
        assertEquals("pay success", sdk.await("OnPaySuccess"));
        assertTrue(lastRequest(240).contains("\"role_id\":\"r9\"") && lastRequest(240).contains("\"product_id\":\"gem_a\""));
        // Request 246 carries the price in micros, the currency and the order number under the
        // keys "0", "1" and "2".
        assertTrue(lastRequest(246).contains("\"0\":\"1990000\"") && lastRequest(246).contains("\"1\":\"USD\"") && lastRequest(246).contains("\"2\":\"" + order + "\""));
        assertTrue(lastRequest(238).contains("obfuscatedAccountId"));
        // Once the purchase is consumed and checked, the pending store is empty again, and one
        // check request has gone to path 239.
        assertTrue(sdk.waitFor(() -> "{}".equals(stored())));
        assertEquals(1, sdk.requests(239));
    }

    @Test
    public void payFailuresReachTheEngine() throws Exception {
        Sdk sdk = loggedIn();
        // A pay string with a single field makes reading the later fields fail, which reaches the
        // engine as OnPayError.
        sdk.bridge.pay("gem_a");
        assertTrue(sdk.await("OnPayError").contains("out of bounds"));

        billing(false);
        pay(sdk, PAY);
        assertTrue(sdk.waitFor(() -> "pay cancel".equals(lastFailure())));
        pay(sdk, PAY.replace("gem_a", "gem_x"));
        // gem_x is not in the catalogue, so the product query comes back empty and the pay fails.
        assertTrue(sdk.waitFor(() -> "pay failure：query product is empty".equals(lastFailure())));
        // An OK result carrying no purchases counts as a failure, not a success.
        PaymentManager.Companion.getInstance().getPurchaseListener().onPurchasesUpdated(result(OK), new ArrayList<>());
        assertTrue(sdk.waitFor(() -> "pay info isEmpty".equals(lastFailure())));

        // With path 240 refused, the pay fails before billing is reached, with the server's
        // "refused".
        System.setProperty("server.refuse", "240");
        sdk.bridge.pay(PAY);
        assertTrue(sdk.waitFor(() -> "refused".equals(lastFailure())));
    }

    private static String lastFailure() {
        String data = null;
        // Keeps the data of the last OnPayFailed in the message list, or null if there is none.
        // Element 1 of a message is the event and element 2 its data.
        for (String[] m : UnityPlayer.messages) if (m[1].equals("OnPayFailed")) data = m[2];
        return data;
    }

    @Test
    public void refusedOrderStateAndPurchaseOfAnotherProductFailThePay() throws Exception {
        Sdk sdk = loggedIn();
        billing(true);
        // Path 239 is refused, so the paid purchase fails its order check, yet the order is still
        // removed from the pending store.
        System.setProperty("server.refuse", "239");
        String order = pay(sdk, PAY);
        assertEquals("pay query failure：refused", sdk.await("OnPayFailed"));
        assertTrue(sdk.waitFor(() -> "{}".equals(stored())));

        PaymentManager pm = PaymentManager.Companion.getInstance();
        // The stored order now holds a purchase of gem_b under an order placed for gem_a. The
        // forced pending check must reject it and leave it stored.
        pm.saveOrder(order, new Gson().toJson(storedOrder(order, purchaseData("gem_b", order))));
        pm.queryPendingOrders(true);
        assertTrue(sdk.waitFor(() -> "the purchase is not this order's".equals(lastFailure())));
        assertTrue("kept for a later check", stored().contains(order));
    }

    @Test
    public void ownedItemIsRestoredAndConsumedThroughTheOrderPath() throws Exception {
        Sdk sdk = loggedIn();
        // A one-element array lets the anonymous client change the flag it captured from the test.
        boolean[] stopped = {true};
        PaymentManager.Companion.getInstance().setBillingClient(new PlayBillingService(PaymentManager.Companion.getInstance().getPurchaseListener()) {
            @Override protected boolean pays() { return true; }
            // The app stops before its first consume: that item stays owned.
            @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
                // Only the first consume is dropped. Afterwards the flag is false and every later
                // consume reaches the service.
                if (!stopped[0]) super.consumeAsync(p, l);
                stopped[0] = false;
            }
        });
        String first = pay(sdk, PAY);
        assertTrue(sdk.waitFor(() -> sdk.requests(238) >= 1 && "{}".equals(stored())));
        pay(sdk, PAY);
        assertEquals("pay success", sdk.await("OnPaySuccess"));
        // The second pay finds the first item still owned, so it completes through the first
        // order: the last check request names that order.
        assertTrue(lastRequest(239).contains(first));
    }

    @Test
    public void productQueryAnswersWithDetailsOrFailure() throws Exception {
        Sdk sdk = loggedIn();
        billing(false);
        pay(sdk, PAY);
        assertTrue(sdk.waitFor(() -> "pay cancel".equals(lastFailure())));
        sdk.bridge.queryProducts("nope");
        sdk.bridge.queryProducts("gem_a # gem_b");
        assertTrue(sdk.await("OnQueryProductsSuccess").contains("gem_b"));
        assertEquals("no failed pay for an empty query", "pay cancel", lastFailure());

        ReadyClient client = ReadyClient.install();
        sdk.bridge.queryProducts("gem_a");
        // ReadyClient kept the listener, so the test answers it here with ERROR, response code 6.
        client.details.onProductDetailsResponse(result(ERROR), new ArrayList<>());
        assertTrue(sdk.await("OnQueryProductsFailed").startsWith("query product detailList failure code：6"));
    }

    @Test
    public void storedOrdersAreCheckedAtStartUp() throws Exception {
        Sdk sdk = loggedIn();
        billing(false);
        String order = pay(sdk, PAY);
        // The buyer cancelled, so only request 246 went out. The saved order below is then the one
        // left for the next start-up to find.
        assertTrue(sdk.waitFor(() -> sdk.requests(246) == 1));
        PaymentManager.Companion.getInstance().saveOrder(order, new Gson().toJson(storedOrder(order, purchaseData("gem_a", order))));

        // Starting again clears the request log but not the preferences, so the stored order
        // survives and is checked and consumed once at start-up.
        Sdk again = Sdk.start(true);
        assertTrue(again.waitFor(() -> again.requests(239) == 1));
        assertTrue(again.waitFor(() -> "{}".equals(stored())));
        assertEquals(1, again.requests(238));
    }

    /**
     * Builds the stored order from entries 163 (the purchase JSON), 144 (the order) and 165
     * (true). Gson serialises the map for saveOrder.
     */
    private static HashMap<String, Object> storedOrder(String order, String purchase) {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put(k(163), purchase);
        fields.put(k(144), order);
        fields.put(k(165), true);
        return fields;
    }

    @Test
    public void subscriptionIsReportedForKnownOrdersOnly() throws Exception {
        Sdk sdk = loggedIn();
        billing(false);
        String order = pay(sdk, PAY);
        assertTrue(sdk.waitFor(() -> "pay cancel".equals(lastFailure())));
        PaymentManager pm = PaymentManager.Companion.getInstance();
        // With the product type set to SUBS, a purchase whose profile id matches the current order
        // succeeds and is reported on path 245.
        pm.setProductType(BillingClient.ProductType.SUBS);
        pm.getPurchaseListener().onPurchasesUpdated(result(OK), Arrays.asList(new Purchase(purchaseData("vip_month_3", order), "")));
        assertEquals("pay success", sdk.await("OnPaySuccess"));
        assertTrue(lastRequest(245).contains("\"0\":\"vip_month_3\"") && lastRequest(245).contains("\"1\":\"3\""));
        // The current order becomes "o-lost", and the purchase carries the same id, so the lookup
        // of a known order fails.
        pm.setProfileId("o-lost");
        pm.getPurchaseListener().onPurchasesUpdated(result(OK), Arrays.asList(new Purchase(purchaseData("vip_month_3", "o-lost"), "")));
        assertTrue(sdk.waitFor(() -> "unknown order".equals(lastFailure())));
    }

    private static String lastRequest(int path) {
        // Keeps the latest request whose text starts with the key name and a space. It locks the
        // same list that Sdk.requests locks while counting.
        String prefix = k(path) + " ", found = null;
        synchronized (GameServer.requests) {
            for (String r : GameServer.requests) if (r.startsWith(prefix)) found = r;
        }
        return found;
    }

    /** A connected client that keeps the listeners PaymentManager hands it, for answers the service gives only on faults. */
    static class ReadyClient extends PlayBillingService {
        /**
         * Volatile because PaymentManager may store these from another thread while the test
         * thread reads them.
         */
        volatile ProductDetailsResponseListener details;
        volatile PurchasesResponseListener owned;
        volatile BillingFlowParams launched;
        volatile boolean ended;

        ReadyClient() {
            super(PaymentManager.Companion.getInstance().getPurchaseListener());
        }

        static ReadyClient install() {
            ReadyClient client = new ReadyClient();
            PaymentManager.Companion.getInstance().setBillingClient(client);
            return client;
        }

        @Override public boolean isReady() { return true; }
        /**
         * Each override stores its argument and gives no answer, so the test can reply later
         * through the saved listener with a result of its choosing.
         */
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { details = l; }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { owned = l; }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { launched = p; return result(OK); }
        @Override public void endConnection() { ended = true; }
    }
}
