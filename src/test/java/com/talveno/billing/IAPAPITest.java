/*
 * Tests IAPAPI and Security on Robolectric against a BillingClient that connects only when the
 * Play Store package is installed, details every SKU asked for and owns nothing. Messages to Unity
 * are read back from the ShadowLog tag "Unity" as "Object.method(argument)", in the order sent.
 * setUp resets IAPAPI's static state so each test builds a fresh singleton. connectWithPlayStore
 * then clears the log, so each assertion sees only what the test's own calls produced. Purchases
 * are fed straight into onPurchasesUpdated as the store would deliver them.
 */
package com.talveno.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IAPAPITest
{
    private Activity activity;
    private IAPAPI iap;

    @Before
    public void setUp()
    {
        // The instance, the callback name and the log flag are static, so without this reset
        // getInstance would hand back the previous test's object with its registered products.
        IAPAPI.instance = null;
        IAPAPI.receiverOjbName = "IAPManager";
        IAPAPI.logd = false;
        IAPAPI.connectionTryCount = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        iap = IAPAPI.getInstance();
    }

    private void installPlayStore()
    {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(playStore);
    }

    private void connectWithPlayStore()
    {
        installPlayStore();
        iap.startService(activity);
        // Clearing here drops the ProductInfoAvailable and ProductStatusAvailable messages from
        // connecting, so later unity() lists start with the test's own calls.
        ShadowLog.clear();
    }

    private static List<String> unity()
    {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static long logLines(String text)
    {
        // Counts lines of any tag, so both IAPAPI's and Security's messages are counted.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(text)).count();
    }

    // A purchase as the Play Store would deliver it; no test signs one with a real key.
    private static Purchase purchase(String sku, int state, boolean acknowledged) throws JSONException
    {
        // These are the four fields Purchase reads; the token is derived from the SKU, e.g.
        // "token-no_ads".
        JSONObject json = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
                .put("purchaseState", state).put("acknowledged", acknowledged);
        // Every purchase carries the same fixed signature; it only matters once a base key is set.
        return new Purchase(json.toString(), "c2lnbmF0dXJl");
    }

    private static BillingResult result(int responseCode)
    {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("").build();
    }

    @Test
    public void startServiceLoadsProductsOfEveryTypeAndReportsToTheCallbackObject()
    {
        iap.addLifetimeProduct("no_ads");
        iap.addRepurchasableProduct("coins");
        iap.addSubscriptionProduct("vip");
        iap.setUnityCallbackObj("Shop");
        installPlayStore();

        iap.startService(activity);

        assertTrue(iap.isServiceReady());
        // The callback name "Shop" is set after the products but before startService, and still
        // receives every message: two ProductInfoAvailable(true) for the three products, then one
        // ProductStatusAvailable().
        assertEquals(Arrays.asList("Shop.ProductInfoAvailable(true)", "Shop.ProductInfoAvailable(true)",
                "Shop.ProductStatusAvailable()"), unity());
    }

    @Test
    public void aDuplicateIdKeepsItsFirstTypeAndATypeWithoutProductsGetsNoProductInfo()
    {
        iap.addLifetimeProduct("no_ads");
        // The expected list has a single ProductInfoAvailable, so the subscription registration of
        // "no_ads" is expected to leave the subscription type with no products to query.
        iap.addSubscriptionProduct("no_ads");
        installPlayStore();

        iap.startService(activity);

        assertEquals(Arrays.asList("IAPManager.ProductInfoAvailable(true)", "IAPManager.ProductStatusAvailable()"), unity());
    }

    @Test
    public void withoutThePlayStoreInitializationFails()
    {
        assertFalse(iap.isServiceReady());
        iap.addLifetimeProduct("no_ads");

        iap.startService(activity);

        assertFalse(iap.isServiceReady());
        List<String> messages = unity();
        assertEquals(1, messages.size());
        // The prefix matches the debug message BillingClient returns without the Play Store, so
        // IAPAPI is expected to pass that message through to OnInitializationFailed.
        assertTrue(messages.get(0), messages.get(0).startsWith("IAPManager.OnInitializationFailed(Billing is unavailable"));
    }

    @Test
    public void purchaseStatusTellsUnregisteredRegisteredPurchasedAndAcknowledged() throws JSONException
    {
        iap.addLifetimeProduct("android.test.purchased");
        iap.addSubscriptionProduct("android.test.canceled");
        iap.addLifetimeProduct("no_ads");
        connectWithPlayStore();

        iap.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(
                purchase("android.test.purchased", PurchaseState.PURCHASED, false),
                purchase("android.test.canceled", PurchaseState.PURCHASED, true)));

        // Four outcomes: unregistered gives -1; registered without a purchase gives UNKNOWN;
        // delivered but not acknowledged gives PURCHASED; acknowledged gives ACKOWLEGED.
        assertEquals(-1, iap.getProductPurchaseStatus("never.registered"));
        assertEquals(IAPAPI.PURCHASE_STATUS_UNKNOWN, iap.getProductPurchaseStatus("no_ads"));
        assertEquals(IAPAPI.PURCHASE_STATUS_PURCHASED, iap.getProductPurchaseStatus("android.test.purchased"));
        assertEquals(IAPAPI.PURCHASE_STATUS_ACKOWLEGED, iap.getProductPurchaseStatus("android.test.canceled"));
    }

    @Test
    public void puchaseProductStartsTheFlowOnlyForALoadedProductAndUnpaidReportsTheCancel()
    {
        iap.addLifetimeProduct("no_ads");
        // Before startService no product details are loaded, so even a registered id cannot start
        // a flow.
        assertFalse(iap.puchaseProduct(activity, "no_ads"));
        connectWithPlayStore();

        assertFalse(iap.puchaseProduct(activity, "never.registered"));
        assertTrue(iap.puchaseProduct(activity, "no_ads"));

        // Only the accepted call reaches launchBillingFlow, whose immediate USER_CANCELED (1)
        // becomes the single error message.
        assertEquals(Arrays.asList("IAPManager.OnProductPurchaseError(1)"), unity());
    }

    @Test
    public void deliveredPurchasesAreAcknowledgedOrConsumedThenReported() throws JSONException
    {
        iap.addLifetimeProduct("android.test.purchased");
        iap.addRepurchasableProduct("android.test.item_unavailable");
        iap.addSubscriptionProduct("android.test.canceled");
        connectWithPlayStore();

        iap.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(
                purchase("android.test.purchased", PurchaseState.PURCHASED, false),
                purchase("android.test.item_unavailable", PurchaseState.PURCHASED, false),
                purchase("android.test.canceled", PurchaseState.PURCHASED, false)));

        List<String> messages = unity();
        // ProductStatusAvailable comes first; the three OnProductPurchased messages are compared
        // as a set because their order is not asserted.
        assertEquals("IAPManager.ProductStatusAvailable()", messages.get(0));
        assertEquals(new HashSet<>(Arrays.asList("IAPManager.OnProductPurchased(android.test.purchased)",
                "IAPManager.OnProductPurchased(android.test.item_unavailable)",
                "IAPManager.OnProductPurchased(android.test.canceled)")), new HashSet<>(messages.subList(1, messages.size())));
        assertEquals(4, messages.size());
        // the lifetime and the subscription product are acknowledged; the repurchasable one is consumed
        assertEquals(2, logLines("acknowledgeNonConsumablePurchasesAsync OK"));
    }

    @Test
    public void aPendingPurchaseIsNotDelivered() throws JSONException
    {
        iap.addLifetimeProduct("android.test.purchased");
        connectWithPlayStore();

        iap.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(
                purchase("android.test.purchased", PurchaseState.PENDING, false)));

        // A PENDING purchase yields neither OnProductPurchased nor a status change.
        assertEquals(Arrays.asList("IAPManager.ProductStatusAvailable()"), unity());
        assertEquals(IAPAPI.PURCHASE_STATUS_UNKNOWN, iap.getProductPurchaseStatus("android.test.purchased"));
    }

    @Test
    public void aPurchaseResultWithoutPurchasesRequeriesForAnOwnedItemOrReportsItsCode()
    {
        connectWithPlayStore();

        iap.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        iap.onPurchasesUpdated(result(BillingResponseCode.SERVICE_UNAVAILABLE), null);
        iap.onPurchasesUpdated(result(BillingResponseCode.OK), null);

        // With a null list, ITEM_ALREADY_OWNED (7) leads to a fresh ProductStatusAvailable,
        // SERVICE_UNAVAILABLE reports its code 2, and OK with no purchases still reports error 0.
        assertEquals(Arrays.asList("IAPManager.ProductStatusAvailable()", "IAPManager.OnProductPurchaseError(2)",
                "IAPManager.OnProductPurchaseError(0)"), unity());
    }

    @Test
    public void withABaseKeyARealSkuFailingTheSignatureIsRefusedAndAGoogleTestProductPasses() throws JSONException
    {
        iap.addLifetimeProduct("no_ads");
        iap.addLifetimeProduct("android.test.purchased");
        // The key is set before connecting; the purchase of "no_ads" is expected to fail
        // verification and be dropped, leaving its status UNKNOWN.
        iap.setBASEKey("bm90IGFuIFJTQSBrZXk=");
        connectWithPlayStore();

        iap.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(
                purchase("no_ads", PurchaseState.PURCHASED, true),
                purchase("android.test.purchased", PurchaseState.PURCHASED, true)));

        assertEquals(Arrays.asList("IAPManager.ProductStatusAvailable()",
                "IAPManager.OnProductPurchased(android.test.purchased)"), unity());
        assertEquals(IAPAPI.PURCHASE_STATUS_UNKNOWN, iap.getProductPurchaseStatus("no_ads"));
    }

    @Test
    public void verifyPurchaseRefusesEmptyOrUndecodableInputWithoutThrowing()
    {
        assertFalse(Security.verifyPurchase("", "{}", "c2ln"));
        assertFalse(Security.verifyPurchase("a2V5", "", "c2ln"));
        assertFalse(Security.verifyPurchase("a2V5", "{}", ""));
        assertFalse(Security.verifyPurchase("not base64 !", "{}", "c2ln"));
        assertFalse(Security.verifyPurchase("a2V5", "{}", "c2ln"));
        // Every path in verifyPurchase that returns false logs exactly one "verifyPurchase:" line,
        // so five refusals must give exactly five lines.
        assertEquals(5, logLines("verifyPurchase:"));
    }

    @Test
    public void skuNamesAreLoggedOnlyWhenLoggingIsOn()
    {
        iap.setLogEnable(false);
        // No startService here, so the call has no product to buy; only whether the SKU reaches
        // the log is checked.
        iap.puchaseProduct(activity, "secret_sku");
        assertEquals(0, logLines("secret_sku"));

        iap.setLogEnable(true);
        iap.puchaseProduct(activity, "secret_sku");
        // One line with the SKU once logging is on, none while it is off.
        assertEquals(1, logLines("secret_sku"));
    }
}
