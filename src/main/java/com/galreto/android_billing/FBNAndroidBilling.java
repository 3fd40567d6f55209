package com.galreto.android_billing;

import android.app.Activity;

import com.galreto.android_billing_v3.FBNBillingClient;
import com.galreto.logging.FbnLogger;

/**
 * Billing start, reached by reflection from FbnNativeActivity.androidBillingInitialize. Play
 * Billing 3 needs no public key, so apiKey is only logged.
 */
public class FBNAndroidBilling {

    private static final String TAG = "five-bn:Billing";

    public static void initialize(Activity activity, String apiKey, boolean isDebugEnabled) {
        FbnLogger.i(TAG, "initialize apiKey=" + apiKey + " debug=" + isDebugEnabled);
        FBNBillingClient.setMainActivity(activity);
        FBNBillingClient.getInstance(activity.getApplication()).create();
    }
}
