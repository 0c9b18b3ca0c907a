package com.talveno.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's data was signed by Google Play with the app's licence key.
 */
public class Security
{
    private static final String LOG_TAG = "KCH Native Billing";

    /**
     * True only when signature (base64) is a SHA1withRSA signature of signedData under the
     * X.509-encoded RSA public key given in base64. Empty or undecodable input is logged and gives
     * false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        if(TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
        {
            Log.e(LOG_TAG, "verifyPurchase: key, data or signature is empty");
            return false;
        }
        try
        {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if(verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
                return true;
            Log.e(LOG_TAG, "verifyPurchase: signature does not match");
        }
        catch (IllegalArgumentException | GeneralSecurityException e)
        {
            Log.e(LOG_TAG, "verifyPurchase: " + e);
        }
        return false;
    }
}
