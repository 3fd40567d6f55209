/*
 * Stand-in for Google Play Billing 3 (not served here): only what FBNBillingClient calls. It is
 * also the store: it sells the products listed in billing_store.csv (sku,title,description,price)
 * and keeps the purchases it owns in memory for the process. It answers unpaid: every purchase
 * flow ends in USER_CANCELED. Listeners are called before the call returns.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** What the store owns, by purchase token. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int orders;
    /** The store takes no payment unless test code says otherwise. */
    static boolean pays = false;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, and build() then accepts a missing listener, which Play
     * Billing's build() rejects with an IllegalArgumentException.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, whereas Play Billing 3's build() throws unless pending purchases were
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready at once with no service to bind, so onBillingServiceDisconnected is never called;
        // in the library, setup finishes asynchronously and the connection can drop later.
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        // A closed client can be started again here; the library keeps it closed and answers a
        // later startConnection with SERVICE_DISCONNECTED.
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        if (!ready) {
            detailsListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String[] product : products()) {
                if (params.skus.contains(product[0])) {
                    details.add(new SkuDetails(new JSONObject().put("productId", product[0])
                            .put("title", product[1]).put("description", product[2])
                            .put("price", product[3]).put("type", params.skuType).toString()));
                }
            }
        } catch (IOException | JSONException e) {
            detailsListener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, e.toString()), null);
            return;
        }
        detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            // The sku type is ignored, so every owned purchase comes back whatever its type, while
            // the library filters by type.
            return new Purchase.PurchasesResult(ready ? new ArrayList<>(owned.values()) : null);
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String sku = params.getSku();
        List<Purchase> ofSku = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned.values()) {
                if (purchase.getSku().equals(sku)) ofSku.add(purchase);
            }
        }
        if (!ofSku.isEmpty()) {
            listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), ofSku);
        } else if (!pays) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "no payment"), null);
        } else {
            Purchase purchase;
            try {
                purchase = new Purchase(new JSONObject().put("orderId", "GPA.0000-" + (++orders))
                        .put("packageName", activity.getPackageName()).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("acknowledged", false).toString());
            } catch (JSONException e) {
                return result(BillingResponseCode.ERROR, e.toString());
            }
            synchronized (owned) {
                owned.put(purchase.getPurchaseToken(), purchase);
            }
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
        }
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        consumeListener.onConsumeResponse(result(take(params.purchaseToken, true)), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        ackListener.onAcknowledgePurchaseResponse(result(take(params.purchaseToken, false)));
    }

    /** Consumes (removes) or acknowledges (marks) an owned purchase. */
    private int take(String token, boolean consume) {
        if (!ready) {
            return BillingResponseCode.SERVICE_DISCONNECTED;
        }
        synchronized (owned) {
            Purchase purchase = owned.get(token);
            if (purchase == null) {
                return BillingResponseCode.ITEM_NOT_OWNED;
            }
            if (consume) {
                owned.remove(token);
                return BillingResponseCode.OK;
            }
            try {
                owned.put(token, new Purchase(new JSONObject(purchase.getOriginalJson())
                        .put("acknowledged", true).toString()));
            } catch (JSONException e) {
                return BillingResponseCode.ERROR;
            }
        }
        return BillingResponseCode.OK;
    }

    private static List<String[]> products() throws IOException {
        List<String[]> products = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("/billing_store.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] product = line.split(",", 4);
                if (product.length == 4) products.add(product);
            }
        }
        return products;
    }

    private static BillingResult result(int code) {
        return result(code, "");
    }

    private static BillingResult result(int code, String debugMessage) {
        return new BillingResult(code, debugMessage);
    }
}
