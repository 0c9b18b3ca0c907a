/*
 * Drives the billing plug-in and CommonAPI once, in order, on a Robolectric activity, the way a
 * game's scripts would, and prints each return value. ShadowLog's output goes to stdout, so the
 * plug-in's log lines appear between the printed results. Product ids and URLs come from system
 * properties, with built-in defaults. The order of calls matters: product ids and the callback
 * object are registered before startService. printStarted must follow each call that starts an
 * activity, because it takes the next started intent from the queue.
 */
package com.talveno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.talveno.billing.IAPAPI;
import com.talveno.util.CommonAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: plays the Unity game's part once on a Robolectric device with the Play Store, calling
 * the plug-in as a game's C# scripts would and printing what comes back. Messages sent to Unity
 * show in the output as "Unity: GameObject.method(message)".
 * Run: mvn -q test -Dtest=UnityHostExample [-Dlifetime=a,b -Drepurchasable=c -Dsubscription=d
 * -Dpublisher=pub-... -Dprivacy=https://... -Ddeeplink=... -Dalturi=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run()
    {
        // Without this stream the Unity messages would only be collected by ShadowLog and never
        // appear in the run's output.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        // BillingClient.startConnection looks this package up and reports BILLING_UNAVAILABLE when
        // it is missing, so installing it is what lets startService connect.
        shadowOf(activity.getPackageManager()).installPackage(playStore);
        // Fixing ANDROID_ID gives a known id to read back below and hand to addTestDevice.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        // In-app purchases
        IAPAPI iap = IAPAPI.getInstance();
        iap.setUnityCallbackObj("IAPManager");
        iap.setLogEnable(true);
        List<String> products = new ArrayList<>();
        // Each id is both registered with IAPAPI and remembered in products, so the loop below
        // tries exactly the registered ids across all three types.
        for (String id : list("lifetime", "no_ads,android.test.purchased")) { iap.addLifetimeProduct(id); products.add(id); }
        for (String id : list("repurchasable", "coins,gems")) { iap.addRepurchasableProduct(id); products.add(id); }
        for (String id : list("subscription", "vip")) { iap.addSubscriptionProduct(id); products.add(id); }
        iap.startService(activity);
        System.out.println("isServiceReady: " + iap.isServiceReady());
        for (String id : products)
        {
            System.out.println("getProductPurchaseStatus(" + id + "): " + iap.getProductPurchaseStatus(id));
            // launchBillingFlow reports USER_CANCELED before it returns, so a true here is
            // followed by an OnProductPurchaseError(1) message to IAPManager.
            System.out.println("puchaseProduct(" + id + "): " + iap.puchaseProduct(activity, id));
        }
        // IAPAPITest expects -1 for an id that was never registered, which is distinct from
        // PURCHASE_STATUS_UNKNOWN for a registered id with no purchase.
        System.out.println("getProductPurchaseStatus(never.registered): " + iap.getProductPurchaseStatus("never.registered"));

        // Ad consent and store links
        CommonAPI.setUnityCallbackReceiver("ADManager");
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        CommonAPI.addTestDevice(activity, deviceId);
        // The debug location only takes effect for a registered test device, as CommonAPITest
        // checks, so addTestDevice has to come first.
        CommonAPI.debugSetLocationAsEEA(activity, true);
        System.out.println("isUserInEEA: " + CommonAPI.isUserInEEA(activity));
        CommonAPI.setTagForUnderAgeOfConsent(activity, false);
        CommonAPI.updateConsentInfo(activity, System.getProperty("publisher", "pub-1234567890"));
        // The ad server would list its providers; here the run plays that part.
        ConsentInformation.getInstance(activity).getAdProviders().add(new AdProvider("1", "Example Ads", "https://example.com/ads/privacy"));
        System.out.println("getProviders: " + CommonAPI.getProviders(activity));
        // Only the exact names PERSONALIZED, NON_PERSONALIZED and UNKNOWN are stored; any other
        // spelling is logged as an error and ignored.
        CommonAPI.saveConsentResult(activity, "NON_PERSONALIZED");
        CommonAPI.openMarket(activity);
        printStarted(activity);
        CommonAPI.openApp(activity, System.getProperty("deeplink", "exampleapp://open"), System.getProperty("alturi", "https://example.com/app"));
        printStarted(activity);
        CommonAPI.showConsentGoogle(activity, System.getProperty("privacy", "https://example.com/privacy"));
        // The consent form is shown through the main looper, so it must be idled before the dialog
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("consent form showing: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void printStarted(Activity activity)
    {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Flags print in hex; for the store app CommonAPITest expects NO_HISTORY, NEW_DOCUMENT and
        // MULTIPLE_TASK combined.
        System.out.println("started: " + started.getAction() + " " + started.getDataString() + " flags 0x" + Integer.toHexString(started.getFlags()));
    }

    private static List<String> list(String property, String defaults)
    {
        // With no -Dlifetime given, "no_ads,android.test.purchased" splits into [no_ads,
        // android.test.purchased]; parts are not trimmed, so "-Dlifetime=a, b" yields " b" with a
        // leading space.
        return Arrays.asList(System.getProperty(property, defaults).split(","));
    }
}
