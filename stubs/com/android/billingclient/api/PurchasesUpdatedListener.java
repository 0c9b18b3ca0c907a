// Stand-in for the Play Billing Library (3.x API) and the Play Store billing service behind it.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
