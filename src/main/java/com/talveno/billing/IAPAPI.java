/*
 * Bridges the Google Play Billing Library to a Unity scene. Products are registered by ID and
 * type, then the billing client is built and connected. A successful connection fetches product
 * details and owned purchases. Every purchase, whether found by a query or reported through
 * onPurchasesUpdated, goes through processPurchases, which filters by state and signature, sets
 * product status, then consumes repurchasable purchases and acknowledges the rest. Results reach
 * Unity only as UnitySendMessage calls to the object named in receiverOjbName, and products must
 * be added before startService because the queries read myProducts when the connection completes.
 */
package com.talveno.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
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
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared as a lazily created singleton and registered as the client's PurchasesUpdatedListener in
 * startService, so purchase-flow results arrive in onPurchasesUpdated.
 */
public class IAPAPI implements PurchasesUpdatedListener
{
    /**
     * Name of the Unity GameObject that receives every message; it is static, so
     * setUnityCallbackObj changes the target for all later messages.
     */
    public static String receiverOjbName = "IAPManager";
    /**
     * Method names called on the receiver. The payload depends on the method: "true" or "false"
     * for product info, an empty string for status, a SKU for purchases, a numeric response code
     * for purchase errors and a debug message for initialization failure.
     */
    public static String func_ProductInfoAvailable = "ProductInfoAvailable";
    public static String func_ProductStatusAvailable = "ProductStatusAvailable";
    public static String func_OnProductPurchased = "OnProductPurchased";
    public static String func_OnProductPurchaseError = "OnProductPurchaseError";
    public static String func_OnInitializationFailed = "OnInitializationFailed";
    
    /**
     * Payload strings sent with ProductInfoAvailable.
     */
    public static String CONST_TRUE = "true";
    public static String CONST_FALSE = "false";
    
    /**
     * Registered products keyed by product ID. An entry gains SkuDetails when a detail query
     * returns its SKU and gains a status when purchases are processed. SKUs not in this map are
     * ignored by both paths.
     */
    public HashMap<String, MyProduct> myProducts = new HashMap<>();
    
    /**
     * Values held in MyProduct.status. A new product holds 0 because int fields default to zero,
     * and getProductPurchaseStatus returns -1 for an unregistered ID, outside this range.
     */
    public static final int PURCHASE_STATUS_UNKNOWN = 0;
    public static final int PURCHASE_STATUS_PURCHASED = 1;
    public static final int PURCHASE_STATUS_ACKOWLEGED = 2;
    
    /**
     * The type decides which detail query asks for a product (inapp or subs) and whether its
     * purchase is consumed (repurchasable) or acknowledged (lifetime and subscription).
     */
    public static final int PRODUCTTYPE_LIFETIME = 0;
    public static final int PRODUCTTYPE_REPURCHASABLE = 1;
    public static final int PRODUCTTYPE_SUBSCRIPTION = 2;
    
    /**
     * Null until startService runs; most methods below use it without a null check, so they depend
     * on startService having been called first.
     */
    private BillingClient playStoreBillingClient;
    
    /**
     * Used both as the SkuDetailsParams type and as the queryPurchases argument.
     */
    private static final String CONST_INAPP = "inapp";
    private static final String CONST_SUBS = "subs";
    
    public static IAPAPI instance;
    
    /**
     * Static, so setLogEnable affects every instance. When false, several messages that would
     * include a SKU are skipped or replaced by generic text.
     */
    public static boolean logd;
    /**
     * Counts reconnect attempts after a disconnect. It is reset to 0 whenever a setup finishes and
     * capped at 10 in onBillingServiceDisconnected.
     */
    public static int connectionTryCount;
    
    String LOG_TAG = "KCH Native Billing";
    
    /**
     * Static test product IDs that processPurchases still accepts when the signature check fails.
     */
    String androidTestProduct = "android.test.purchased";
    String androidTestProductCanceled = "android.test.canceled";
    String androidTestProductUnavailabe = "android.test.item_unavailable";
    /**
     * Key passed to Security.verifyPurchase; replaced through setBASEKey.
     */
    String BASE_64_ENCODED_PUBLIC_KEY = "";
    
    public static IAPAPI getInstance()
    {
        if(instance == null)
        {
            instance = new IAPAPI();
        }
        return instance;
    }
    
    public void setUnityCallbackObj(String callBackObjName)
    {
        IAPAPI.receiverOjbName = callBackObjName;
    }

    public void addLifetimeProduct(String prodID)
    {
        // Adding an existing ID does nothing, so the first type registered for an ID wins; for
        // example, addLifetimeProduct("a") followed by addSubscriptionProduct("a") leaves "a" as
        // lifetime.
        if(!myProducts.containsKey(prodID))
            myProducts.put(prodID, new MyProduct(prodID, PRODUCTTYPE_LIFETIME));
    }

    public void addRepurchasableProduct(String prodID)
    {
        if(!myProducts.containsKey(prodID))
            myProducts.put(prodID, new MyProduct(prodID, PRODUCTTYPE_REPURCHASABLE));
    }

    public void addSubscriptionProduct(String prodID)
    {
        if(!myProducts.containsKey(prodID))
            myProducts.put(prodID, new MyProduct(prodID, PRODUCTTYPE_SUBSCRIPTION));
    }
    
    /**
     * Per-product record. The details field stays null until a detail query returns this SKU, and
     * puchaseProduct refuses the product until then.
     */
    public class MyProduct
    {
        public MyProduct(String prodID, int type)
        {
            this.productID = prodID;
            this.type = type;
        }
        public String productID;
        public SkuDetails details;
        public int status;
        public int type;
    }
    
    /**
     * Returns a PURCHASE_STATUS value, or -1 for an ID that was never registered. Status is set
     * only in processPurchases, so it reads 0 until purchases have been processed.
     */
    public int getProductPurchaseStatus(String prodID)
    {
        MyProduct p = myProducts.get(prodID);
        if(p == null)
            return -1;
        return p.status;
    }
    
    /**
     * Builds the client with pending purchases enabled and this object as the purchase listener,
     * then starts connecting. Calling it again replaces the client with a new one.
     */
    public void startService(Context ctx)
    {
        playStoreBillingClient = BillingClient.newBuilder(ctx).enablePendingPurchases().setListener(this).build();
        connectToPlayBillingService();
    }
    
    /**
     * True only when a client exists and its connection is ready.
     */
    public boolean isServiceReady()
    {
        if(playStoreBillingClient == null )
            return false;
        
        if(playStoreBillingClient.isReady())
            return true;
        
        return false;
    }
    
    /**
     * Connect to the Google Play billing service
     */
    private boolean connectToPlayBillingService()
    {
        if(logd) Log.d(LOG_TAG, "connectToPlayBillingService");
        // Returns true when an attempt was started and false when the client was already ready. No
        // caller uses the result.
        if (!playStoreBillingClient.isReady())
        {
            playStoreBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Any finished setup, successful or not, restores the full retry budget for
                    // later disconnects.
                    connectionTryCount = 0;
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK)
                    {
                        // Each of the two detail queries sends its own ProductInfoAvailable, so
                        // Unity can get that message twice. Products added after this point are
                        // not fetched until the next successful setup.
                        querySkuDetailsAsync(CONST_INAPP);
                        querySkuDetailsAsync(CONST_SUBS);
                        queryPurchasesAsync();
                    }
                    else if(responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                    {
                        // Both failure branches send the debug message as the payload. The
                        // empty-string concatenation turns a null message into the text "null"
                        // instead of passing null.
                        Log.d(LOG_TAG, billingResult.getDebugMessage());
                        String message = "" + billingResult.getDebugMessage();
                        UnityPlayer.UnitySendMessage(receiverOjbName, func_OnInitializationFailed, message);
                    }
                    else
                    {
                        Log.d(LOG_TAG, billingResult.getDebugMessage());
                        String message = "" + billingResult.getDebugMessage();
                        UnityPlayer.UnitySendMessage(receiverOjbName, func_OnInitializationFailed, message);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Allows up to 10 consecutive retries; a retry that reaches
                    // onBillingSetupFinished resets the count.
                    if(connectionTryCount<10)
                    {
                        connectionTryCount++;
                        connectToPlayBillingService();
                    }
                }
            });
        }
        else
        {
            Log.d(LOG_TAG, "playStoreBillingClient is already Ready");
            return false;
        }
        return true;
    }
    
    /**
     * Builds the SKU list for one billing type from myProducts: inapp covers lifetime and
     * repurchasable products, subs covers subscriptions. Any other string gives an empty list and
     * returns early.
     */
    void querySkuDetailsAsync(String billingType)
    {
        List<String> skuList = new ArrayList<>();
        Collection<MyProduct> products = myProducts.values();
        
        if(billingType.equals(CONST_INAPP))
        {
            for(MyProduct p: products)
            {
                if(p.type == PRODUCTTYPE_LIFETIME || p.type == PRODUCTTYPE_REPURCHASABLE)
                    skuList.add(p.productID);
            }
        }
        else if(billingType.equals(CONST_SUBS)) {
            for(MyProduct p: products)
            {
                if(p.type == PRODUCTTYPE_SUBSCRIPTION)
                    skuList.add(p.productID);
            }
        }
        
        // Returning here sends no ProductInfoAvailable message for this type.
        if(skuList.size() == 0)
        {
            Log.d(LOG_TAG, "KCH sku type product count == 0 :" + billingType);
            return;
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(billingType).build();
        playStoreBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // Details are stored only for SKUs already registered, and Unity is told "true"
                // even if the reply covers fewer products than requested. Products missing from
                // the reply keep null details.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    // A null list returns without any message to Unity.
                    if (list == null)
                    {
                        Log.e(LOG_TAG, "skuDetailsList == null");
                        return;
                    }
                    
                    for (SkuDetails details : list)
                    {
                        // Process the result.
                        String sku = details.getSku();
                        if(myProducts.containsKey(sku))
                           myProducts.get(sku).details = details;
                    }
                    UnityPlayer.UnitySendMessage(receiverOjbName, func_ProductInfoAvailable, CONST_TRUE);
                }
                else
                {
                    Log.e(LOG_TAG, billingResult.getDebugMessage());
                    UnityPlayer.UnitySendMessage(receiverOjbName, func_ProductInfoAvailable, CONST_FALSE);
                }
            }
        });
    }

    /**
     * Despite the name, this reads purchases synchronously with queryPurchases for inapp and, when
     * supported, subs, merges them into one set and processes them at once.
     */
    void queryPurchasesAsync()
    {
        Log.d(LOG_TAG, "queryPurchasesAsync called");
        final HashSet<Purchase> purchaseSet = new HashSet<>();
        
        Purchase.PurchasesResult inAppResult = playStoreBillingClient.queryPurchases(CONST_INAPP);
        Log.d(LOG_TAG, "queryPurchasesAsync INAPP results: " + (inAppResult == null || inAppResult.getPurchasesList() == null ? 0 : inAppResult.getPurchasesList().size()));
        if (inAppResult != null && inAppResult.getPurchasesList() != null )
        {
            purchaseSet.addAll(inAppResult.getPurchasesList());
        }
        // Subscription purchases are read only when the feature check passes. A disconnected
        // service starts a reconnect inside that check, and subs are skipped for this round.
        if (isSubscriptionSupported())
        {
            Purchase.PurchasesResult subResult = playStoreBillingClient.queryPurchases(CONST_SUBS);
            if (subResult != null && subResult.getPurchasesList() != null)
            {
                purchaseSet.addAll(subResult.getPurchasesList());
            }
            Log.d(LOG_TAG, "queryPurchasesAsync SUBS results:" + (subResult == null || subResult.getPurchasesList() == null ? 0 : subResult.getPurchasesList().size()));
        }
        
        processPurchases(purchaseSet);
    }
    
    
    /**
     * Pending purchases and other states are never added to the valid set, so their product status
     * stays as it was.
     */
    private void processPurchases(Set<Purchase> purchases)
    {
        Log.d(LOG_TAG, "processPurchases called");
        Set<Purchase> validPurchases = new HashSet<Purchase>(purchases.size());
        for(Purchase purchase : purchases)
        {
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                if(isSignatureValid(purchase))
                {
                    if(logd) Log.d(LOG_TAG, "validPurchases : " + purchase.getSku());
                    else Log.i(LOG_TAG, "valid purchase");
                    
                    validPurchases.add(purchase);
                }
                else {
                    // Google Play static test products are accepted without a valid signature
                    String productId = purchase.getSku();
                    if(productId.equals(androidTestProduct)) {
                        Log.d(LOG_TAG, "adding valid : " + purchase.getSku());
                        validPurchases.add(purchase);
                    } else if(productId.equals(androidTestProductCanceled)) {
                        Log.d(LOG_TAG, "adding valid : " + purchase.getSku());
                        validPurchases.add(purchase);
                    } else if(productId.equals(androidTestProductUnavailabe)) {
                        Log.d(LOG_TAG, "adding valid : " + purchase.getSku());
                        validPurchases.add(purchase);
                    }
                    
                    Log.e(LOG_TAG, "isSignatureValid fail");
                    if(logd) Log.d(LOG_TAG, "isSignatureValid fail : " + purchase.getSku());
                }
                
            }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
            {
                if(logd) Log.d(LOG_TAG, "Received a pending purchase of SKU: " + purchase.getSku());
            }
        }
        
        // Example of the split: a repurchasable purchase ends at status 1 and is queued for
        // consumption. A lifetime or subscription purchase ends at status 2 if already
        // acknowledged, otherwise at status 1, and is queued for acknowledgement. SKUs not
        // registered are dropped.
        List<Purchase> consumables = new ArrayList<Purchase>();
        List<Purchase> nonConsumables = new ArrayList<Purchase>();
        
        for (Purchase validPurchase : validPurchases)
        {
            MyProduct p = myProducts.get(validPurchase.getSku());
            if(p != null) {
                p.status = PURCHASE_STATUS_PURCHASED;
                if(p.type == PRODUCTTYPE_REPURCHASABLE)
                    consumables.add(validPurchase);
                else
                {
                    if(validPurchase.isAcknowledged())
                    {
                        p.status = PURCHASE_STATUS_ACKOWLEGED;
                    }
                    nonConsumables.add(validPurchase);
                }
            }
            else
            {
                if(logd) Log.e(LOG_TAG, "there is no product : " + validPurchase.getSku());    
            }
        }

        // Sent before any consume or acknowledge call returns. Those calls do not update status
        // when they finish, so the status Unity reads reflects only this batch.
        UnityPlayer.UnitySendMessage(receiverOjbName, func_ProductStatusAvailable, "");
        handleConsumablePurchasesAsync(consumables);
        acknowledgeNonConsumablePurchasesAsync(nonConsumables);
    }
    
    /**
     * Consume all consumable purchases
     */
    private void handleConsumablePurchasesAsync(List<Purchase> purchases)
    {
        Log.d(LOG_TAG, "handleConsumablePurchasesAsync called");
        // Each purchase is consumed by its token. OnProductPurchased reaches Unity only after a
        // successful consume; a failed consume logs a warning and sends nothing.
        for (final Purchase tempPurchase : purchases)
        {
            if(logd) Log.d(LOG_TAG, "handle CONSUMABLE PurchasesAsync foreach it is " + tempPurchase.getSku());
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(tempPurchase.getPurchaseToken()).build();
            playStoreBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        disburseConsumableEntitlements(tempPurchase);
                    }
                    else
                    {
                        Log.w(LOG_TAG, billingResult.getDebugMessage());
                    }
                }
            });
        }
    }
    
    private void acknowledgeNonConsumablePurchasesAsync(List<Purchase> nonConsumables)
    {
        Log.d(LOG_TAG, "acknowledgeNonConsumablePurchasesAsync");
        // An empty list only logs, and the loop below then does nothing.
        if(nonConsumables.size() == 0)
        {
            Log.e(LOG_TAG, "notthing to acknowledgeNonConsumablePurchasesAsync");
        }
        for (final Purchase tempPurchase : nonConsumables) {
            // Unacknowledged purchases are reported only after a successful acknowledge, while
            // acknowledged ones are reported at once. So every owned non-consumable is reported
            // again each time purchases are processed, for example on every successful connection.
            if( !tempPurchase.isAcknowledged() )
            {
                Log.d(LOG_TAG, "need to be acknouleged called for ");
                if(tempPurchase.getSku() == null)
                {
                    Log.d(LOG_TAG, "need to be acknouleged sku is null ");
                }
                else
                    if(logd) Log.d(LOG_TAG, "need to be acknouleged sku : " + tempPurchase.getSku());
                    
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(tempPurchase.getPurchaseToken()).build();
                playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams,new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if(logd) Log.d(LOG_TAG, "acknowledgeNonConsumablePurchasesAsync OK : " + tempPurchase.getSku());
                            else Log.d(LOG_TAG, "acknowledgeNonConsumablePurchasesAsync OK ");
                            // Disburse item entitlement.
                            disburseNonConsumableEntitlement(tempPurchase);
                        } else {
                            Log.w(LOG_TAG, "acknowledgeNonConsumablePurchasesAsync response is" + billingResult.getDebugMessage());
                        }
                    }
                });
            }
            else
            {
                if(logd) Log.d(LOG_TAG, "product is already acknowledged : " + tempPurchase.getSku());
                else Log.i(LOG_TAG, "product is already acknowleged");
                disburseNonConsumableEntitlement(tempPurchase);
            }
        }
    }

    
    /**
     * Both disburse methods send the same message with the SKU as payload, so Unity cannot tell a
     * consumable grant from a non-consumable one by the message alone.
     */
    private void disburseNonConsumableEntitlement(Purchase purchase)
    {
        if(logd) Log.d(LOG_TAG, "disburse Non ConsumableEntitlement : " + purchase.getSku());
        else Log.i(LOG_TAG, "disburse Non ConsumableEntitlement");
        UnityPlayer.UnitySendMessage(receiverOjbName, func_OnProductPurchased, purchase.getSku());
      
    }

    // Send message to Unity
    private void disburseConsumableEntitlements(Purchase purchase)
    {
        if(logd) Log.d(LOG_TAG, "disburseConsumableEntitlements : " + purchase.getSku());
        UnityPlayer.UnitySendMessage(receiverOjbName, func_OnProductPurchased, purchase.getSku());
    }
    
    /**
     * Check if subscriptions are supported for current client
     */
    private boolean isSubscriptionSupported() {
        // Returns true only for OK. A disconnected service also triggers a reconnect, and every
        // other code logs a warning and returns false.
        BillingResult billingResult = playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        boolean succeeded;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                connectToPlayBillingService();
                succeeded = false;
                break;
            case BillingClient.BillingResponseCode.OK:
                succeeded = true;
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            default:
                Log.w(LOG_TAG, "isSubscriptionSupported() error: " + billingResult.getDebugMessage());
                succeeded = false;
        }
        return succeeded;
    }

    
    /**
     * Returns false without contacting the store when the ID is unregistered or its details have
     * not loaded yet. True means only that the flow was launched; the outcome arrives later in
     * onPurchasesUpdated.
     */
    public boolean puchaseProduct(Activity activity, String prodID)
    {
        MyProduct prod = myProducts.get(prodID);
        if(prod == null)
        {
            if(logd) Log.e(LOG_TAG, "there is no product : " + prodID);
            return false;
        }
        if(prod.details == null)
        {
            if(logd) Log.e(LOG_TAG, "product detail is null : " + prodID);
            return false;
        }
        launchBillingFlow(activity, prod.details);
        return true;
    }
    
    void launchBillingFlow(Activity activity, SkuDetails skuDetails)
    {
        // The BillingResult that launchBillingFlow returns is not checked here; outcomes are
        // handled only in onPurchasesUpdated.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        playStoreBillingClient.launchBillingFlow(activity, flowParams);
    }
    
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
    {
        // OK purchases take the same path as queried ones. ITEM_ALREADY_OWNED triggers a full
        // re-query so the existing purchase is processed, and a disconnect reconnects without
        // telling Unity. Every other case, including OK with a null list, sends the numeric code
        // as OnProductPurchaseError; in that null-list case the payload is "0".
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            processPurchases(new HashSet<>(list));
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if(logd) Log.d(LOG_TAG, "ITEM_ALREADY_OWNED");
            queryPurchasesAsync();
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            connectToPlayBillingService();
        } else {
            UnityPlayer.UnitySendMessage(receiverOjbName, func_OnProductPurchaseError, String.valueOf(responseCode));
            Log.i(LOG_TAG, billingResult.getDebugMessage());
        }
    }

    /**
     * Stored for isSignatureValid; set it before startService so the first purchase check uses it.
     */
    public void setBASEKey(String base64key)
    {
        this.BASE_64_ENCODED_PUBLIC_KEY = base64key;
    }
    
    public void setLogEnable(boolean enable)
    {
        IAPAPI.logd = enable;
    }

    /**
     * Delegates to Security.verifyPurchase, passing the stored key with the purchase's original
     * JSON and signature.
     */
    private boolean isSignatureValid(Purchase purchase)
    {
        boolean result = Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature());
        return result;
    }
    
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
}
