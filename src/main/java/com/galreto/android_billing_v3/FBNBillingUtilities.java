/*
 * Finds the first purchase whose SKU equals the given id, treating a null list as no match; the
 * subscription check is just that lookup tested for non-null.
 */
package com.galreto.android_billing_v3;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class FBNBillingUtilities {

  public static Purchase getPurchaseForSku(List<Purchase> purchaseList, String sku) {
    if (purchaseList == null) return null;
     for (Purchase purchase : purchaseList) {
          if (sku.equals(purchase.getSku())) return purchase;
    }
    return null;
  }

  public static boolean deviceHasGooglePlaySubscription(
      List<Purchase> purchaseList, String subscription) {
    return getPurchaseForSku(purchaseList, subscription) != null;
  }
}
