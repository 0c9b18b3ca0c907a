// Stand-in for the Play Billing Library (3.x API) and the Play Store billing service behind it.
// Details of a product as the store would list them; here only its SKU.
package com.android.billingclient.api;

public class SkuDetails
{
    private final String sku;

    SkuDetails(String sku)
    {
        this.sku = sku;
    }

    public String getSku()
    {
        return sku;
    }
}
