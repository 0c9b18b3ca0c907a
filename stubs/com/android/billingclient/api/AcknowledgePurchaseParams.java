// Stand-in for the Play Billing Library (3.x API) and the Play Store billing service behind it.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
    private String purchaseToken;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken)
        {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build()
        {
            return params;
        }
    }
}
