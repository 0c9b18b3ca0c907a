// Stand-in for the Play Billing Library (3.x API) and the Play Store billing service behind it.
package com.android.billingclient.api;

import java.util.List;

/**
 * The builder fills one shared object, and build returns it unchecked.
 */
public class SkuDetailsParams
{
    private List<String> skusList;
    private String skuType;

    public List<String> getSkusList()
    {
        return skusList;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList)
        {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String skuType)
        {
            params.skuType = skuType;
            return this;
        }

        public SkuDetailsParams build()
        {
            return params;
        }
    }
}
