/*
 * Tests FBNBillingClient against the test BillingClient, where PayingStore decides whether
 * purchases are paid and holds owned purchases. Native callbacks are read back from Engine's
 * record. Each test drops the client singleton, connects a new client and asks for details of
 * three skus. Helper methods run restore or purchase and pull the arrays native code would
 * receive. The callbacks are read right after each call, so the tests expect them to arrive
 * synchronously.
 */
package com.galreto.android_billing_v3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.PayingStore;
import com.android.billingclient.api.Purchase;
import com.galreto.android_billing_v3.util.PurchaseItem;
import com.galreto.android_billing_v3.util.Sku;
import com.galreto.standin.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private FBNBillingClient client;

    @Before
    public void setUp() {
        // Clears the native-call record and sets up a store that does not pay and owns nothing.
        // Nulling INSTANCE makes getInstance build a new client for this test's activity.
        Engine.clear();
        PayingStore.reset(false);
        ReflectionHelpers.setStaticField(FBNBillingClient.class, "INSTANCE", null);
        FBNBillingClient.setMainActivity(Robolectric.buildActivity(Activity.class).get());
        client = FBNBillingClient.getInstance(RuntimeEnvironment.getApplication());
        client.create();
        // "unknown" is not sold by the test store, so the details callback lists only the other
        // two.
        FBNBillingClient.requestPurchasesInfo(new String[]{"gems_100", "no_ads", "unknown"});
    }

    /**
     * Runs a restore and returns the owned purchases: the first argument of the latest restore
     * callback.
     */
    private static PurchaseItem[] restored() {
        FBNBillingClient.restoreRequest();
        return (PurchaseItem[]) Engine.last("cppRequestRestoreCallback")[0];
    }

    /**
     * Starts a purchase and returns the first item of the latest purchase callback's second
     * argument. The first argument is the result code.
     */
    private static PurchaseItem bought(String sku) {
        FBNBillingClient.startPurchase(sku);
        return ((PurchaseItem[]) Engine.last("cppPurchaseCallback")[1])[0];
    }

    @Test
    public void connectsAndCloses() {
        // setUp's connection must already have reported success.
        assertArrayEquals(new Object[]{true}, Engine.last("cppInitializedCallback"));
        PayingStore.reset(true);
        bought("gems_100");
        // Once the client is destroyed, consume fails with code 2 and no consume callback arrives.
        client.destroy();
        FBNBillingClient.consumePurchase("gems_100");
        assertArrayEquals(new Object[]{2}, Engine.last("cppPurchaseFailedCallback"));
        assertNull(Engine.last("cppConsumeCallback"));
    }

    @Test
    public void productInfoHasWhatTheStoreSells() {
        // Details come back in request order, with title, description and formatted price filled
        // in.
        Sku[] skus = (Sku[]) Engine.last("cppRequestDetailsCallback")[0];
        assertEquals(2, skus.length);
        assertEquals("gems_100", skus[0].sku);
        assertEquals("100 Gems", skus[0].title);
        assertEquals("A bag of 100 gems", skus[0].description);
        assertEquals("$0.99", skus[0].price);
        assertEquals("no_ads", skus[1].sku);
    }

    @Test
    public void purchaseFailsUnpaidSucceedsPaidAndRestoresWhenOwned() throws Exception {
        FBNBillingClient.startPurchase("gems_100");
        // An unpaid purchase reports failure code 1 and no purchase callback.
        assertArrayEquals(new Object[]{1}, Engine.last("cppPurchaseFailedCallback"));
        assertNull(Engine.last("cppPurchaseCallback"));

        PayingStore.reset(true);
        PurchaseItem item = bought("gems_100");
        // Code 0 marks success. originalJson must carry the same token and order id as the item's
        // fields.
        assertEquals(0, Engine.last("cppPurchaseCallback")[0]);
        assertEquals("gems_100", item.sku);
        assertNotNull(item.orderId);
        JSONObject json = new JSONObject(item.originalJson);
        assertEquals(item.token, json.getString("purchaseToken"));
        assertEquals(item.orderId, json.getString("orderId"));

        // Buying an sku that is already owned makes no new purchase. Instead, the owned purchase
        // arrives through the restore callback with the same token.
        Engine.clear();
        FBNBillingClient.startPurchase("gems_100");
        assertNull(Engine.last("cppPurchaseCallback"));
        assertEquals(item.token, ((PurchaseItem[]) Engine.last("cppRequestRestoreCallback")[0])[0].token);
    }

    @Test
    public void purchaseNeedsProductInfoAndAMainActivity() {
        PayingStore.reset(true);
        // An sku with no details, and a purchase with no main activity, both end silently. There
        // is no purchase or failure callback, and nothing is owned.
        FBNBillingClient.startPurchase("unknown");
        FBNBillingClient.setMainActivity(null);
        FBNBillingClient.startPurchase("gems_100");
        assertNull(Engine.last("cppPurchaseCallback"));
        assertNull(Engine.last("cppPurchaseFailedCallback"));
        assertEquals(0, restored().length);
    }

    @Test
    public void restoreGivesTheOwnedPurchases() {
        assertEquals(0, restored().length);
        PayingStore.reset(true);
        PurchaseItem item = bought("no_ads");
        PurchaseItem[] owned = restored();
        assertEquals(1, owned.length);
        assertEquals("no_ads", owned[0].sku);
        assertEquals(item.token, owned[0].token);
    }

    @Test
    public void consumeRemovesPurchasesFromTheStore() {
        PayingStore.reset(true);
        PurchaseItem item = bought("gems_100");
        // Consume reports code 0 with the consumed purchase. After that nothing is owned.
        FBNBillingClient.consumePurchase("gems_100");
        Object[] consumed = Engine.last("cppConsumeCallback");
        assertEquals(0, consumed[0]);
        assertEquals(item.token, ((PurchaseItem) consumed[1]).token);
        assertEquals(0, restored().length);

        bought("gems_100");
        bought("no_ads");
        Engine.clear();
        // consumeAll consumes each owned purchase, giving one callback per purchase: two here.
        FBNBillingClient.consumeAll();
        assertEquals(2, Engine.calls("cppConsumeCallback").size());
        assertEquals(0, restored().length);
    }

    @Test
    public void acknowledgeMarksThePurchaseInTheStore() throws Exception {
        PayingStore.reset(true);
        PurchaseItem item = bought("no_ads");
        // A new purchase reads unacknowledged in its JSON until Acknowledge is called with its
        // token.
        assertFalse(new JSONObject(restored()[0].originalJson).getBoolean("acknowledged"));
        FBNBillingClient.Acknowledge(item.token);
        assertTrue(new JSONObject(restored()[0].originalJson).getBoolean("acknowledged"));
    }

    @Test
    public void utilitiesFindTheFirstPurchaseOfASku() throws Exception {
        // getPurchaseForSku returns the first purchase whose productId matches ("a" with orderId
        // 1, not 2). It gives null for a missing sku or a null list.
        // deviceHasGooglePlaySubscription is true when any purchase matches the sku.
        Purchase first = new Purchase("{\"productId\":\"a\",\"orderId\":\"1\"}");
        List<Purchase> purchases = Arrays.asList(new Purchase("{\"productId\":\"b\"}"), first,
                new Purchase("{\"productId\":\"a\",\"orderId\":\"2\"}"));
        assertSame(first, FBNBillingUtilities.getPurchaseForSku(purchases, "a"));
        assertNull(FBNBillingUtilities.getPurchaseForSku(purchases, "c"));
        assertNull(FBNBillingUtilities.getPurchaseForSku(null, "a"));
        assertTrue(FBNBillingUtilities.deviceHasGooglePlaySubscription(purchases, "b"));
        assertFalse(FBNBillingUtilities.deviceHasGooglePlaySubscription(purchases, "c"));
    }
}
