/* Stand-in for Google Play Billing 3 (not served here): only what FBNBillingClient calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
