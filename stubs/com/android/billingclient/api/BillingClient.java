// Stand-in for the Play Billing Library (3.x API) and the Play Store billing service behind it.
// It connects only where the Play Store is installed, lists every SKU asked for, owns nothing,
// and nobody pays: every purchase flow ends USER_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class FeatureType
    {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder(context);
    }

    public static class Builder
    {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context)
        {
            this.context = context;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public BillingClient build()
        {
            // Here build() accepts a missing listener and enablePendingPurchases() changes
            // nothing; in the real 3.x library build() throws IllegalArgumentException without
            // either.
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady()
    {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener)
    {
        try
        {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            stateListener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE,
                    "Billing is unavailable on this device: the Play Store is not installed."));
            return;
        }
        ready = true;
        // Here the setup callback runs before startConnection returns; the real library binds to
        // the Play service and reports later.
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener)
    {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList())
            details.add(new SkuDetails(sku));
        detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>());
    }

    public BillingResult isFeatureSupported(String feature)
    {
        return result(BillingResponseCode.OK, "");
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        // The listener fires before launchBillingFlow returns; the real library reports only after
        // the user leaves the purchase screen.
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The user did not pay."), null);
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener)
    {
        ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener)
    {
        consumeListener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.getPurchaseToken());
    }

    private static BillingResult result(int responseCode, String debugMessage)
    {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }
}
