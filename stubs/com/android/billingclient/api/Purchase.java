// Stand-in for the Play Billing Library (3.x API) and the Play Store billing service behind it.
// A purchase as the store reports it: its fields are read from the purchase's JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase
{
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException
    {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getSku()
    {
        return json.optString("productId", null);
    }

    public String getPurchaseToken()
    {
        return json.optString("purchaseToken", null);
    }

    public int getPurchaseState()
    {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged()
    {
        return json.optBoolean("acknowledged", false);
    }

    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult
    {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList)
        {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList()
        {
            return purchasesList;
        }
    }
}
