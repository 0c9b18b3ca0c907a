// Stand-in for the Play Billing Library (3.x API) and the Play Store billing service behind it.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
