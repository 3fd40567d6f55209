package com.android.billingclient.api;

/** Test code alone makes the store stand-in take payment, and empties it between tests. */
public final class PayingStore {

    public static void reset(boolean pays) {
        BillingClient.pays = pays;
        synchronized (BillingClient.owned) {
            BillingClient.owned.clear();
        }
    }
}
