// Stand-in for the device's Play billing service (the Play Store app), which these machines lack. It is a
// BillingClient that the start puts in place of the one PaymentManager would build, and does the work of
// the calls the project makes: it connects, answers product details from its catalogue (the setting
// billing.products, e.g. gem_a:0.99,gem_b:4.99: one-time products priced in USD), opens the purchase
// sheet, keeps the purchases made until they are consumed and consumes only tokens it issued. The buyer
// leaves the sheet (USER_CANCELED); only a test may make the buyer pay, by overriding pays().
// It sits in the library's package because ProductDetails is built from its JSON by a package-private
// constructor; BillingFlowParams and the query params show their values only through the library's
// short-named accessors (7.1.1: BillingFlowParams zzc() account id, zzd() profile id, zzh() products;
// the query params' zza() their products or type; a queried product's zza() id, zzb() type).
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayBillingService extends BillingClient {
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** product id -> price text, from the setting. */
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    /** purchase token -> a purchase not consumed yet. */
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private volatile boolean connected;

    public PlayBillingService(PurchasesUpdatedListener listener) {
        this.listener = listener;
        for (String item : System.getProperty("billing.products", "").split(",")) {
            String[] p = item.split(":");
            if (p.length == 2) catalogue.put(p[0].trim(), p[1].trim());
        }
    }

    /** Whether the buyer pays on the purchase sheet rather than leaving it. */
    protected boolean pays() {
        return false;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Override public void startConnection(BillingClientStateListener l) {
        connected = true;
        main.post(() -> l.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override public void endConnection() { connected = false; }

    @Override public boolean isReady() { return connected; }

    @Override public int getConnectionState() { return connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED; }

    @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        try {
            for (Object o : params.zza()) {
                if (!connected) break;
                QueryProductDetailsParams.Product p = (QueryProductDetailsParams.Product) o;
                String price = catalogue.get(p.zza());
                if (price == null || !ProductType.INAPP.equals(p.zzb())) continue;
                found.add(new ProductDetails(new JSONObject().put("productId", p.zza()).put("type", ProductType.INAPP)
                        .put("title", p.zza()).put("name", p.zza()).put("description", "")
                        .put("oneTimePurchaseOfferDetails", new JSONObject().put("formattedPrice", "$" + price)
                                .put("priceAmountMicros", new BigDecimal(price).movePointRight(6).longValue())
                                .put("priceCurrencyCode", "USD")).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        BillingResult r = result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> l.onProductDetailsResponse(r, found));
    }

    @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        String product = ((BillingFlowParams.ProductDetailsParams) params.zzh().get(0)).zza().getProductId();
        int code = pays() ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED;
        List<Purchase> bought = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned.values()) if (p.getProducts().contains(product)) code = BillingResponseCode.ITEM_ALREADY_OWNED;
            if (code == BillingResponseCode.OK) {
                String token = UUID.randomUUID().toString();
                try {
                    bought.add(new Purchase(new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", activity.getPackageName())
                            .put("productId", product).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                            .put("purchaseToken", token).put("quantity", 1).put("acknowledged", false)
                            .put("obfuscatedAccountId", params.zzc()).put("obfuscatedProfileId", params.zzd()).toString(), ""));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                owned.put(token, bought.get(0));
            }
        }
        BillingResult r = result(code);
        main.post(() -> listener.onPurchasesUpdated(r, bought.isEmpty() ? null : bought));
        return result(BillingResponseCode.OK);
    }

    @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> held = new ArrayList<>();
        synchronized (owned) {
            if (connected && ProductType.INAPP.equals(params.zza())) held.addAll(owned.values());
        }
        BillingResult r = result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> l.onQueryPurchasesResponse(r, held));
    }

    @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        synchronized (owned) {
            if (connected) code = owned.remove(params.getPurchaseToken()) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        BillingResult r = result(code);
        main.post(() -> l.onConsumeResponse(r, params.getPurchaseToken()));
    }

    // Not offered here: nothing in the project calls these.
    @Override public BillingResult isFeatureSupported(String f) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
    @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return isFeatureSupported(""); }
    @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return isFeatureSupported(""); }
    @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return isFeatureSupported(""); }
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
