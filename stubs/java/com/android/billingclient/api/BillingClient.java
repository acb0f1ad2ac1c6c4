/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing). There is no
 * Play Store here: the connection succeeds, product queries answer with the SKUs asked for (no
 * price is known for them) and a purchase flow ends unpaid, as cancelled by the user. Only a test
 * (same package) can make a flow end paid, by setting sPaidKey to sign the purchase it then holds.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Set by tests only: a flow then ends paid, its purchase signed SHA1withRSA with this key. */
    static PrivateKey sPaidKey;

    private static final Handler sMain = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;
    private boolean ready;
    /** Purchases owned by the user, by purchase token, with their product type. */
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    /**
     * Both maps belong to this client alone, so a new client owns nothing, while Play keeps a
     * user's purchases across clients.
     */
    private final Map<String, String> ownedTypes = new LinkedHashMap<>();

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with a null listener and without enablePendingPurchases, where Play Billing's
         * build throws IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        sMain.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /**
     * A client ended here can connect again, whereas in Play Billing a closed client cannot be
     * reused and its startConnection reports SERVICE_DISCONNECTED.
     */
    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        if (!ready) {
            sMain.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        if (params.getSkusList() != null) {
            for (String sku : params.getSkusList()) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", params.getSkuType());
                    json.put("title", sku);
                    json.put("description", "");
                    json.put("price", "");
                    json.put("price_amount_micros", 0);
                    json.put("price_currency_code", "");
                    details.add(new SkuDetails(json.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        sMain.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public void queryPurchasesAsync(String productType, final PurchasesResponseListener responseListener) {
        final List<Purchase> result = new ArrayList<>();
        for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
            if (productType.equals(ownedTypes.get(entry.getKey()))) {
                result.add(entry.getValue());
            }
        }
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        sMain.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(code, ""), result));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        queryPurchasesAsync(params.getProductType(), responseListener);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        final SkuDetails details = params.getSkuDetails();
        for (Purchase purchase : owned.values()) {
            if (purchase.getProducts().contains(details.getSku())) {
                return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
            }
        }
        if (sPaidKey == null) {
            sMain.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User cancelled"), null));
            return new BillingResult(BillingResponseCode.OK, "");
        }
        final Purchase purchase = sign(details.getSku(), UUID.randomUUID().toString(), "GPA." + UUID.randomUUID(), System.currentTimeMillis(), false);
        owned.put(purchase.getPurchaseToken(), purchase);
        ownedTypes.put(purchase.getPurchaseToken(), details.getType());
        final List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        sMain.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Runs even when not connected, unlike Play Billing, whose acknowledgePurchase and
     * consumeAsync then answer SERVICE_DISCONNECTED.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = owned.get(params.getPurchaseToken());
        final int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        if (purchase != null) {
            owned.put(purchase.getPurchaseToken(), sign(purchase.getProducts().get(0), purchase.getPurchaseToken(),
                    purchase.getOrderId(), purchase.getPurchaseTime(), true));
        }
        sMain.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code, "")));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        final int code = owned.remove(token) == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        ownedTypes.remove(token);
        sMain.post(() -> responseListener.onConsumeResponse(new BillingResult(code, ""), token));
    }

    private static Purchase sign(String sku, String token, String orderId, long time, boolean acknowledged) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("productId", sku);
            json.put("purchaseTime", time);
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("acknowledged", acknowledged);
            String data = json.toString();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(sPaidKey);
            signature.update(data.getBytes());
            return new Purchase(data, Base64.getEncoder().encodeToString(signature.sign()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
