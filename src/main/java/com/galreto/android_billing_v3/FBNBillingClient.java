/*
 * Connects the Play Billing library to native code. A single instance wraps one BillingClient, and
 * the library's asynchronous results are passed on as calls to the native callbacks declared at
 * the end. create() must run before any call that uses billingClient. requestPurchasesInfo stores
 * the SKU ids and queries their details; the reply fills the details map that startPurchase needs.
 * Purchase updates and consumeAll store purchases in LIST_OF_PURCHASE, where consumePurchase finds
 * tokens by SKU and onConsumeResponse matches them back. The static entry points do nothing while
 * no instance exists.
 */
package com.galreto.android_billing_v3;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galreto.android_billing_v3.util.PurchaseItem;
import com.galreto.android_billing_v3.util.Sku;
import com.galreto.logging.FbnLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class FBNBillingClient  implements
        PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener,
        ConsumeResponseListener
{

    private static final String TAG = "five-bn:Billing";
    /**
     * Set only by getInstance. While it is null, every static entry point (requestPurchasesInfo,
     * restoreRequest, consumePurchase, consumeAll, startPurchase, Acknowledge) returns without
     * acting.
     */
    private static FBNBillingClient INSTANCE;

    private BillingClient billingClient;

    /**
     * Keyed by SKU id and replaced as a whole by each OK details reply. startPurchase only
     * launches a flow for SKUs found here, so a SKU can be bought only after its details have
     * arrived.
     */
    private Map<String, SkuDetails> skusWithSkuDetails;
    /**
     * Holds the list from the last processPurchases or consumeAll call. consumePurchase looks up
     * purchase tokens here by SKU, and onConsumeResponse looks up the consumed token here to build
     * the item it reports.
     */
    private List<Purchase> LIST_OF_PURCHASE;
    /**
     * Static so that requestPurchasesInfo can store it before any instance exists. querySkuDetails
     * sends it in the query, and onSkuDetailsResponse reads its size for a log message.
     */
    private  static List<String> LIST_OF_SKUS;

    private Application app;
    /**
     * startPurchase does nothing while this is null, so setMainActivity must run before any
     * purchase can start.
     */
    private static Activity mActivity = null;


    /**
     * Builds no BillingClient; create() must be called before any method that touches
     * billingClient, or those calls fail on a null field.
     */
    private FBNBillingClient(Application app) throws JSONException {
        this.app = app;
        LIST_OF_PURCHASE = new ArrayList<>();
        skusWithSkuDetails = new HashMap<>();
    }

    /**
     * The application is used only when the instance is first built, and later arguments are
     * ignored. If the constructor throws, the exception is printed, null is returned, and the next
     * call tries again.
     */
    public static FBNBillingClient getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (FBNBillingClient.class) {
                if (INSTANCE == null) {
                    try {
                        INSTANCE = new FBNBillingClient(app);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return INSTANCE;
    }

     public static void setMainActivity(Activity self)
     {
         mActivity = self;
     }

    public void create() {
        FbnLogger.i(TAG, "ON_CREATE");
        // Create a new BillingClient in onCreate().
        // Since the BillingClient can only be used once, we need to create a new instance
        // after e.g. calling BillingClient.endConnection().
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // A newly built client is not ready yet. The outcome of the connection arrives later in
        // onBillingSetupFinished, because this object is passed as the state listener.
        if (!billingClient.isReady()) {
            FbnLogger.i(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    /**
     * Uses billingClient without a null check, so create() must have run first. After this,
     * create() has to run again before further billing calls.
     */
    public void destroy() {
        FbnLogger.i(TAG, "ON_DESTROY");
        // BillingClient can only be used once.
        // After calling endConnection(), we must create a new BillingClient.
        if (billingClient.isReady()) {
            FbnLogger.i(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }




    // BillingClientStateListener

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only an OK result reaches native code. cppInitializedCallback is never called with
        // false, so on failure the native side gets no answer.
        int response = billingResult.getResponseCode();
        FbnLogger.i(TAG, "onBillingSetupFinished: " + response + " " + billingResult.getDebugMessage());
        if (response == BillingResponseCode.OK) {
            cppInitializedCallback(true);
            /*
             The billing client is ready. You can query purchases here.
             This doesn't mean that your app is set up correctly in the Google Play Console.
              It only checks whether the Google Play Billing API is available on the device.
             */
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logged. The native side is not told, and nothing here restarts the connection.
        FbnLogger.i(TAG, "onBillingServiceDisconnected");
    }

    // Request of InApps

    public static void requestPurchasesInfo(String[] skus) {
        FbnLogger.i(TAG, "Starting requesting products info." );
        // Arrays.asList returns a fixed-size list backed by the given array. If there is no
        // instance yet, the list is kept, and a later querySkuDetails call will send it.
        LIST_OF_SKUS = Arrays.asList(skus);
        if(INSTANCE!= null)INSTANCE.querySkuDetails();
    }


    // SkuDetailsResponseListener


    /*
       When we call
       billingClient.querySkudetails(skuParams, SkuDetailsResponseLisener(){*code...*})
       SkuDetailsResponseLisener(){ } its realized method
       so that onSkuDetailsResponse invoke
        only when skuParams querySkuDetailsAsync method
       so that  onSkuDetailsResponse(
        BillingResult billingResult,
        List<SkuDetails> skuDetailsList) invoke when we need  skuDetails
       so moreover it is async. For more details look querySkuDetails method below
     */

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int response = billingResult.getResponseCode();
        String message = billingResult.getDebugMessage();
        switch (response) {
            case BillingResponseCode.OK:
                FbnLogger.i(TAG,"onSkuDetailsResponse: " + response + " " + message);
                // Used only in the null-list log below. It reads LIST_OF_SKUS, so
                // requestPurchasesInfo must have set it.
                int expectedSkuDetailsCount = LIST_OF_SKUS.size();

                if (skuDetailsList == null) {
                    FbnLogger.e(
                            TAG,"onSkuDetailsResponse: " +
                                    "Expected " + expectedSkuDetailsCount + ", " +
                                    "Found null SkuDetails. " +
                                    "Check to see if the SKUs you requested are " +
                                    "correctly published in the Google Play Console."
                    );
                } else {
                    // Each detail is copied into a Sku for native code, and the full SkuDetails is
                    // kept by id for the purchase flow. For example, a reply with "a" and "b"
                    // gives two Sku objects and a map {a, b}. A requested SKU missing from the
                    // reply is absent from both.
                    List<Sku> details = new ArrayList<>();
                    Map<String, SkuDetails> SkuDetails = new HashMap<>();
                    for (SkuDetails skuDetails: skuDetailsList) {
                        Sku sku = new Sku();
                        sku.SetSku(skuDetails.getSku());
                        sku.SetDescription(skuDetails.getDescription());
                        sku.SetPrice(skuDetails.getPrice());
                        sku.SetTitle(skuDetails.getTitle());
                        details.add(sku);

                        SkuDetails.put(skuDetails.getSku(),skuDetails);

                    }
                    // Replacing the whole map drops SKUs from earlier queries that are not in this
                    // reply.
                    skusWithSkuDetails = SkuDetails;

                    // Native code hears about details only here. A null list in an OK reply, and
                    // every non-OK code below, produce no native callback.
                    cppRequestDetailsCallback(details.toArray(new Sku[details.size()]));
                }
                break;
            // These failure codes are only logged, with no retry and no native callback.
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingResponseCode.DEVELOPER_ERROR:
            case BillingResponseCode.ERROR:
                FbnLogger.e(TAG,"onSkuDetailsResponse: " + response + " " + message);
                break;
            case BillingResponseCode.USER_CANCELED:
                FbnLogger.i(TAG,"onSkuDetailsResponse: " + response + " " + message);
                break;
            // FEATURE_NOT_SUPPORTED shares this branch. Both only log the SKU ids of any details
            // returned.
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                FbnLogger.i(TAG,"ITEM_ALREDY_OWNED");
                if (skuDetailsList != null)
                {
                    for (SkuDetails skuD : skuDetailsList )
                    {
                        FbnLogger.i(TAG,"" +  skuD.getSku());
                    }
                }
                break;
            default:

                Log.wtf(TAG,"onSkuDetailsResponse: " + response + " " + message);

        }
    }

    /**
     * Queries in-app products only. The reply arrives asynchronously in onSkuDetailsResponse
     * because this object is the listener. It needs create() to have run and LIST_OF_SKUS to be
     * set.
     */
    public void querySkuDetails() {
        FbnLogger.i(TAG ,"querySkuDetails");
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(SkuType.INAPP)
                .setSkusList(LIST_OF_SKUS)
                .build();

        FbnLogger.i(TAG ,"querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params, this);
        // callback  void onSkuDetailsResponse(...){...}
    }

    // PurchasesUpdatedListener


    public static void restoreRequest()
    {
        // The restore result reaches native code through cppRequestRestoreCallback.
        if(INSTANCE!= null)INSTANCE.queryPurchases();
    }


    /**
     * Reads the purchases the client already holds and returns them synchronously. It reports them
     * as a restore and does not update LIST_OF_PURCHASE. A client that is not ready is only
     * logged, and the query still runs.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            FbnLogger.e(TAG ,"queryPurchases: BillingClient is not ready");
        }
        FbnLogger.i(TAG ,"queryPurchases: INAPP");
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(SkuType.INAPP);
        if (purchasesResult == null) {
            FbnLogger.i(TAG ,"queryPurchases: null purchase result");
            // A null result and a null list are both reported as an empty array, so native code
            // still gets exactly one restore callback.
            restorePurchases(null);
        } else {
            List<Purchase> purchasesList = purchasesResult.getPurchasesList();
            if (purchasesList == null) {
                FbnLogger.i(TAG ,"queryPurchases: null purchase list");
                restorePurchases(null);
            } else {
                restorePurchases(purchasesList);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        BillingResult result = billingResult;
        if (result == null) {
            Log.wtf(TAG,"onPurchasesUpdated: null BillingResult");
            return;
        }

        int response = result.getResponseCode();
        String debugMessage = result.getDebugMessage();
        FbnLogger.i( TAG, "onPurchasesUpdated: " + response + " " + debugMessage);
        switch (response) {
            // OK goes to processPurchases, which stores the list and reports it through
            // cppPurchaseCallback.
            case BillingResponseCode.OK:
                if (purchases == null) {
                    FbnLogger.i(TAG ,"onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(purchases);
                }
                break;
            case BillingResponseCode.USER_CANCELED:
                FbnLogger.i(TAG ,"onPurchasesUpdated: User canceled the purchase");
                // Passes the library's own response code through to native code.
                cppPurchaseFailedCallback(response);
                break;
            // An already-owned item is reported through the restore callback rather than as a new
            // purchase, and LIST_OF_PURCHASE is not updated here.
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                FbnLogger.i(TAG ,"onPurchasesUpdated: The user already owns this item");
                if (purchases == null) {
                    FbnLogger.i(TAG ,"onPurchasesUpdated: null purchase list");
                    restorePurchases(null);
                } else {
                    restorePurchases(purchases);
                }
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                FbnLogger.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                cppPurchaseFailedCallback(response);
                break;
            // Any other code is only logged, and native code is not told how the purchase ended.
            default:
                FbnLogger.i(TAG, "Default");

        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {
        // The second argument is the purchase token of the consumed purchase, as passed to
        // consumeAsync.
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        FbnLogger.i(TAG, "onConsumeResponse start: " + debugMessage);
        FbnLogger.i(TAG, "onConsumeResponse purchase_tocken: " + s);
        switch (responseCode) {
            case BillingResponseCode.OK:
                // The token is matched against LIST_OF_PURCHASE, so a consume only gets a native
                // callback if that purchase is still stored there. A match is reported with
                // response code 0.
                for (Purchase purchase :LIST_OF_PURCHASE)
                {

                    if(s.equals(purchase.getPurchaseToken()))
                    {
                        PurchaseItem item = new PurchaseItem();
                        item.setToken(purchase.getPurchaseToken());
                        item.setSku(purchase.getSku());
                        item.setOrderId(purchase.getOrderId());
                        item.setOriginalJson(purchase.getOriginalJson());
                        FbnLogger.i(TAG, "onConsumeResponse cpp callback: " + debugMessage);
                        cppConsumeCallback(0,item);
                    }
                }
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                // Consume failures use fixed literal codes (3, 5, 2, 6) on the same failure
                // callback that purchase flows use. Codes that reach the default branch produce no
                // callback.
                cppPurchaseFailedCallback(3);
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                cppPurchaseFailedCallback(5);
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                cppPurchaseFailedCallback(2);
                break;
            case BillingResponseCode.ERROR:
                FbnLogger.i(TAG, "onConsumeResponse error: " + debugMessage);
                cppPurchaseFailedCallback(6);
                break;
            default:
                break;


        }
    }

    /**
     * Uses the stored list, not a fresh query. Each stored purchase with this SKU gets its own
     * consumeAsync, and each reply goes to onConsumeResponse. If none match, nothing happens.
     */
    public static void consumePurchase(String sku)
    {
        FbnLogger.i(TAG, "consumePurchase sku: " + sku);

        if (INSTANCE != null){
            for (Purchase purchase : INSTANCE.LIST_OF_PURCHASE)
            {
                if(sku.equals(purchase.getSku()) ) {
                    FbnLogger.i(TAG, "consumePurchase token: " + purchase.getPurchaseToken());
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    INSTANCE.billingClient.consumeAsync(consumeParams , INSTANCE);
                }
            }
        }
    }

    /**
     * Queries the purchases the client holds, stores them in LIST_OF_PURCHASE so that
     * onConsumeResponse can match their tokens, then consumes only those in the PURCHASED state.
     * Pending ones are skipped.
     */
    public static void consumeAll()
    {
        FbnLogger.i(TAG, "consume All Purchases");

        if (INSTANCE != null) {
            Purchase.PurchasesResult purchasesResult = INSTANCE.billingClient.queryPurchases(SkuType.INAPP);
            if (purchasesResult == null) {
                FbnLogger.i(TAG, "consumeAll: PurchaseResult is null");
                return;
            } else if (purchasesResult.getPurchasesList() == null) {
                FbnLogger.i(TAG, "consumeAll: purchase list is empty");
                return;
            }else{
                FbnLogger.i(TAG, "consumeAll: we have purchases");
                INSTANCE.LIST_OF_PURCHASE = purchasesResult.getPurchasesList();
                for (Purchase purchase : INSTANCE.LIST_OF_PURCHASE)
                {
                    FbnLogger.i(TAG, "consumePurchase token: " + purchase.getPurchaseToken());
                    if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED ) {
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        INSTANCE.billingClient.consumeAsync(consumeParams , INSTANCE);
                    }

                }
            }
        }

    }




    /**
     * Receives the purchases from a successful purchase update. A null list is stored as null and
     * reported to native code as an empty array.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        if (purchasesList != null) {
            FbnLogger.i(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)" );
        } else {
            FbnLogger.i(TAG, "processPurchases: with no purchases");
        }
        // isUnchangedPurchaseList returns false for every input, so this branch never returns
        // early.
        if (isUnchangedPurchaseList(purchasesList)) {
            FbnLogger.i(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        // Stored so that later consumePurchase calls can find these purchases by SKU and
        // onConsumeResponse can find them by token.
        LIST_OF_PURCHASE = purchasesList;
        List<PurchaseItem> purchases = new ArrayList<>();
        if (purchasesList != null) {
            for (Purchase purchase: purchasesList) {
                PurchaseItem item = new PurchaseItem();
                item.setOrderId(purchase.getOrderId());
                item.setOriginalJson(purchase.getOriginalJson());
                item.setSku(purchase.getSku());
                item.setToken(purchase.getPurchaseToken());
                purchases.add(item);
            }
        }
        // cpp callback
        cppPurchaseCallback(0,purchases.toArray(new PurchaseItem[purchases.size()]));
        if (purchasesList != null) {
            // Only counts and logs. Nothing is acknowledged here; acknowledgement happens only
            // through Acknowledge.
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * Converts each purchase into a PurchaseItem with the same four fields as processPurchases. A
     * null list gives an empty array, so native code always gets one callback.
     */
    private void restorePurchases(List<Purchase> purchasesList) {
        if (purchasesList != null) {
            FbnLogger.i(TAG, "Restore " + purchasesList.size() +" purchase(s)" );
            List<PurchaseItem> purchases = new ArrayList<>();
            for (Purchase purchase: purchasesList) {
                PurchaseItem item = new PurchaseItem();
                item.setOrderId(purchase.getOrderId());
                item.setOriginalJson(purchase.getOriginalJson());
                item.setSku(purchase.getSku());
                item.setToken(purchase.getPurchaseToken());
                purchases.add(item);
            }
            cppRequestRestoreCallback(purchases.toArray(new PurchaseItem[purchases.size()]));
        } else {
            FbnLogger.i(TAG, "Restore with no purchases");
            cppRequestRestoreCallback(new PurchaseItem[0]);
        }


    }

    /**
     * For example, three purchases with one acknowledged log acknowledged=1 unacknowledged=2.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        FbnLogger.i(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }


    // Launching purchase flow


    public static void startPurchase(String sku)
    {

        // Does nothing without logging when there is no instance, when the SKU has no stored
        // details, or when no activity is set. The code returned by launchBillingFlow is
        // discarded, and the result arrives in onPurchasesUpdated.
        if (INSTANCE != null){
            Map<String, SkuDetails> map = INSTANCE.skusWithSkuDetails;
            if(map.containsKey(sku)) {
                SkuDetails skuDetails = INSTANCE.skusWithSkuDetails.get(sku);

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                if (mActivity != null) {
                    INSTANCE.launchBillingFlow(mActivity, billingFlowParams);
                }
            }


        }

    }


    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // These are read only for the log line.
        String sku = params.getSku();
        String oldSku = params.getOldSku();
        FbnLogger.i(TAG, "launchBillingFlow: sku: " + sku + ", oldSku: " + oldSku);

        // A client that is not ready is only logged, and the launch is still attempted.
        if (!billingClient.isReady()) {
            FbnLogger.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        FbnLogger.i(TAG, "launchBillingFlow: BillingResponse " + response + " " + debugMessage);
        // Returns the library's raw response code for the launch itself; the purchase outcome
        // comes later through onPurchasesUpdated.
        return response;
    }


    /**
     * Forwards the token to acknowledgePurchase when an instance exists.
     */
    public static void Acknowledge(String purchaseToken)
    {
        if (INSTANCE != null){
            INSTANCE.acknowledgePurchase(purchaseToken);
        }
    }

    // Acknowledging purchases
    public void acknowledgePurchase(String purchaseToken)
    {
        FbnLogger.i(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        // The result is only logged inside the listener, and native code never hears whether the
        // acknowledgement succeeded.
        billingClient.acknowledgePurchase(
                acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(
                            BillingResult billingResult) {
                        FbnLogger.i(TAG,
                                "acknowledgePurchase: " +
                                        billingResult.getResponseCode() +
                                        " " +
                                        billingResult.getDebugMessage()
                        );
                    }
                }
        );
    }

    /**
     * Returns false for every input, so processPurchases always replaces the list and reports to
     * native code.
     */
    private  boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        return false;
    }

    /**
     * These are implemented in a native library, which must be loaded before any of them runs;
     * otherwise the call throws UnsatisfiedLinkError.
     */
    public static native void cppInitializedCallback(Boolean state);
    public static native void cppRequestDetailsCallback(Sku[] skuDetails );
    public static native void cppPurchaseCallback(int responseCode, PurchaseItem[] details );
    public static native void cppPurchaseFailedCallback(int responseCode );
    public static native void cppConsumeCallback(int responseCode, PurchaseItem details);
    public static native void cppRequestRestoreCallback(PurchaseItem[] details );

}
