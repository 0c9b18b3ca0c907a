/*
 * Bridges a Unity game to the Google consent SDK and to Android store and deep-link launches, all
 * through static methods called from Unity. The consent methods set debug geography and test
 * devices, request the user's consent status, show the consent form, store a status and list ad
 * providers. Asynchronous results go back to Unity through UnitySendMessage: the target object is
 * UNITY_CALLBACK_RECEIVER, the event is the callback's name and the payload is a status string or
 * error text. The static form field is shared between showConsentGoogle and its listener so the
 * form can show itself once loaded.
 */
package com.talveno.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.unity3d.player.UnityPlayer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class CommonAPI {

    /**
     * Target object for every UnitySendMessage in this class; listeners read it when they fire, so
     * a change also redirects callbacks of requests already in flight.
     */
    public static String UNITY_CALLBACK_RECEIVER  = "ADManager";


    public static void setUnityCallbackReceiver(String receiver)
    {
        UNITY_CALLBACK_RECEIVER = receiver;
    }

    public static void addTestDevice(Activity activity, String deviceId) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        consentInformation.addTestDevice(deviceId);
    }

    /**
     * True forces the EEA debug geography and false forces non-EEA; no branch here clears the
     * debug setting.
     */
    public static void debugSetLocationAsEEA(Activity activity, boolean bEEA){
        if(bEEA==true){
            ConsentInformation.getInstance(activity).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        } else{
            ConsentInformation.getInstance(activity).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        }
    }

    /**
     * Returns true both when the location is in the EEA and when it is unknown, so false means
     * only a known non-EEA location.
     */
    public static boolean isUserInEEA(Activity activity){
        return ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
    }


    /**
     * Accepts the same uppercase strings that the form and update listeners send to Unity, so
     * Unity can pass them straight back; matching is case-sensitive, so "personalized" only logs
     * an error and leaves the stored status unchanged, and a null result throws at equals.
     */
    public static void saveConsentResult(Activity activity,String result){
        if (result.equals("PERSONALIZED"))
        {
            ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
            Log.d("KCH", "KCH saveConsentResult: PERSONALIZED");
        }
        else if(result.equals("NON_PERSONALIZED"))
        {
            ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            Log.d("KCH", "KCH saveConsentResult: NON_PERSONALIZED");
        }
        else if(result.equals("UNKNOWN"))
        {
            ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.UNKNOWN);
            Log.d("KCH", "KCH saveConsentResult: UNKNOWN");
        }
        else
        {
            Log.e("KCH", "KCH  saveConsentResult : ERROR ");
        }
    }

    /**
     * The listener reaches the form through this field rather than holding its own reference, so
     * it shows whatever form was assigned last when loading completes.
     */
    static ConsentForm form;

    public static void showConsentGoogle(Activity activity,String url){
        // A malformed URL is reported under the same onConsentFormError event as form failures,
        // and the method returns before any form is built.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.d("KCH", "KCH error showConsentGoogle: " + e.toString());
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentFormError", e.toString());
            return;
        }
        Log.e("KCH", "KCH calling java showConsentGoogle");
        // Both personalized and non-personalized options are offered; no ad-free option is added,
        // and the userPrefersAdFree value from the close callback is not passed on.
        form = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentFormLoaded","");
                        // Showing is deferred to this callback because load at the end of the
                        // method only starts loading.
                        form.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentFormOpened","");
                    }

                    // Maps the enum to the same strings saveConsentResult accepts; any other
                    // status value, including null, is sent as "ERROR".
                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.

                        /* 폼이 열리면 동의또는 거부 받은 결과를  unity로 넘기기 */
                        if(consentStatus == ConsentStatus.PERSONALIZED)
                        {
                            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentFormClosed","PERSONALIZED");
                        }
                        else if(consentStatus == ConsentStatus.NON_PERSONALIZED)
                        {
                            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentFormClosed","NON_PERSONALIZED");
                        }
                        else if(consentStatus == ConsentStatus.UNKNOWN)
                        {
                            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentFormClosed","UNKNOWN");
                        }
                        else
                        {
                            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentFormClosed","ERROR");
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.

                        /* 파라메터는 에러내용이며 에러 */
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentFormError",errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        form.load();
    }

    /**
     * Concatenates the providers as "{S}" then id, name and privacy URL separated by "{M}"; two
     * providers give "{S}1{M}A{M}urlA{S}2{M}B{M}urlB", and an empty list gives "".
     */
    public static String getProviders(Activity activity){
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);

        List<AdProvider> adProviderList = consentInformation.getAdProviders();

        StringBuilder sb = new StringBuilder();

        int count=adProviderList.size();
        for (int i=0;i<count;i++){
            AdProvider adProvider = adProviderList.get(i);
            sb.append("{S}");
            sb.append(adProvider.getId());
            sb.append("{M}");
            sb.append(adProvider.getName());
            sb.append("{M}");
            sb.append(adProvider.getPrivacyPolicyUrlString());
        }
        Log.d("KCH", "num of providers :"+count);

        return sb.toString();
    }

    /**
     * Wraps the single ID in a one-element publisher array; the result arrives later as
     * onConsentInfoUpdated with the same status strings as the form, or as
     * onFailedToUpdateConsentInfo with the SDK's description.
     */
    public static void updateConsentInfo(Activity activity,String ID) {


        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {ID};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (consentStatus == ConsentStatus.PERSONALIZED) {
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentInfoUpdated", "PERSONALIZED");
                } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentInfoUpdated", "NON_PERSONALIZED");
                } else if (consentStatus == ConsentStatus.UNKNOWN) {
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentInfoUpdated", "UNKNOWN");
                } else {
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onConsentInfoUpdated", "ERROR");
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.

                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_RECEIVER, "onFailedToUpdateConsentInfo",errorDescription);
            }
        });

    }

    /**
     * Passes the flag straight to the SDK's shared consent instance.
     */
    public static void setTagForUnderAgeOfConsent(Activity activity,boolean bUnder){
        ConsentInformation.getInstance(activity).setTagForUnderAgeOfConsent(bUnder);

    }
    /**
     * Opens the store page for this app's own package name.
     */
    public static void openMarket(Activity activity){
        String packageName = activity.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY keeps the store activity out of the history stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);


        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e){
            // Only when no app handles the market scheme does this retry as a web URL; this intent
            // has no flags and is not guarded, so a second failure propagates.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }

    }
    /**
     * Any exception from parsing or launching the deep link, not just a missing handler, switches
     * to alt_uri; a failure of the fallback propagates to the caller.
     */
    public static void openApp(Activity activity,String deep_link,String alt_uri){
        try {
            // 이 안에 url string들어가야함 uri는 안됨
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deep_link));
            activity.startActivity(intent);
        } catch (Exception ex){
            // ex로는 적당한 url이 들어가야함, 실행할게 없으니까 알트채널로 보내야하는
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(alt_uri)));
        }

    }
}
