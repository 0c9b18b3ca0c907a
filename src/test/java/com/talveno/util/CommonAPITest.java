/*
 * Tests CommonAPI through three observable effects: messages sent to Unity (ShadowLog tag
 * "Unity"), values left in shared preferences, and the intent the activity starts. Stored consent
 * is read back by calling updateConsentInfo and checking the onConsentInfoUpdated message. With
 * checkActivities on, starting an intent that no installed app resolves fails. installAppFor
 * therefore decides whether the primary link or its fallback is the one that opens.
 */
package com.talveno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CommonAPITest
{
    private Activity activity;

    @Before
    public void setUp()
    {
        // The receiver name is static; resetting it keeps a name set by one test from leaking into
        // the next.
        CommonAPI.UNITY_CALLBACK_RECEIVER = "ADManager";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric then throws ActivityNotFoundException from startActivity for unresolved
        // intents instead of recording them, which is what drives the fallback paths.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    private static List<String> unity()
    {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    // An app on the device that opens this link; with checkActivities, links without one fail.
    private void installAppFor(String uri)
    {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.viewer";
        app.activityInfo.name = "com.example.viewer.ViewActivity";
        // Resolution is registered only for ACTION_VIEW with this exact URI.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), app);
    }

    @Test
    public void callbacksGoToTheReceiverThatUnityNames()
    {
        CommonAPI.setUnityCallbackReceiver("ConsentObject");

        CommonAPI.updateConsentInfo(activity, "pub-1234567890");

        // Nothing has been stored yet, so the update reports UNKNOWN to the newly named receiver.
        assertEquals(Arrays.asList("ConsentObject.onConsentInfoUpdated(UNKNOWN)"), unity());
    }

    @Test
    public void theDebugLocationAppliesOnlyToATestDevice()
    {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Steps: a non-test device counts as in the EEA; a debug setting of false is ignored until
        // the device is added; after that, false gives false and true gives true.
        assertTrue(CommonAPI.isUserInEEA(activity));

        CommonAPI.debugSetLocationAsEEA(activity, false);
        assertTrue(CommonAPI.isUserInEEA(activity));

        CommonAPI.addTestDevice(activity, "device-1");
        assertFalse(CommonAPI.isUserInEEA(activity));

        CommonAPI.debugSetLocationAsEEA(activity, true);
        assertTrue(CommonAPI.isUserInEEA(activity));
    }

    @Test
    public void saveConsentResultStoresTheThreeNamesAndIgnoresAnythingElse()
    {
        // The fourth value is lowercase, so it is rejected: consent stays UNKNOWN from the
        // previous round, and exactly one KCH log line mentions ERROR.
        for (String result : Arrays.asList("PERSONALIZED", "NON_PERSONALIZED", "UNKNOWN", "personalized"))
        {
            CommonAPI.saveConsentResult(activity, result);
            CommonAPI.updateConsentInfo(activity, "pub-1234567890");
        }

        assertEquals(Arrays.asList("ADManager.onConsentInfoUpdated(PERSONALIZED)", "ADManager.onConsentInfoUpdated(NON_PERSONALIZED)",
                "ADManager.onConsentInfoUpdated(UNKNOWN)", "ADManager.onConsentInfoUpdated(UNKNOWN)"), unity());
        assertEquals(1, ShadowLog.getLogsForTag("KCH").stream().filter(log -> log.msg.contains("ERROR")).count());
    }

    @Test
    public void aBlankPublisherIdFailsTheConsentInfoUpdate()
    {
        // A publisher id that is only a space yields a single onFailedToUpdateConsentInfo message
        // and no onConsentInfoUpdated.
        CommonAPI.updateConsentInfo(activity, " ");

        List<String> messages = unity();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("ADManager.onFailedToUpdateConsentInfo("));
    }

    @Test
    public void theConsentFormShowsAndReportsAndStoresTheUsersChoice()
    {
        CommonAPI.showConsentGoogle(activity, "https://example.com/privacy");
        // The form is posted to the main looper, so it only exists after idling.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The dialog's message is the privacy URL that was passed in.
        assertEquals("https://example.com/privacy", shadowOf(form).getMessage().toString());

        // Clicking the negative button stands for non-personalized ads; the choice is both
        // reported in onConsentFormClosed and stored, as the later update shows.
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CommonAPI.updateConsentInfo(activity, "pub-1234567890");

        assertFalse(form.isShowing());
        assertEquals(Arrays.asList("ADManager.onConsentFormLoaded()", "ADManager.onConsentFormOpened()",
                "ADManager.onConsentFormClosed(NON_PERSONALIZED)", "ADManager.onConsentInfoUpdated(NON_PERSONALIZED)"), unity());
    }

    @Test
    public void aMalformedPrivacyUrlGivesAFormError()
    {
        // A string that is not a URL fails before the form loads, so onConsentFormError is the
        // only message.
        CommonAPI.showConsentGoogle(activity, "not a url");

        List<String> messages = unity();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("ADManager.onConsentFormError("));
    }

    @Test
    public void getProvidersJoinsEveryProviderOrGivesNothing()
    {
        assertEquals("", CommonAPI.getProviders(activity));

        // the ad server would list these
        List<AdProvider> providers = ConsentInformation.getInstance(activity).getAdProviders();
        providers.add(new AdProvider("1", "A", "u1"));
        providers.add(new AdProvider("2", "B", "u2"));

        // Format: "{S}" opens each provider and "{M}" separates its id, name and URL, so providers
        // (1, A, u1) and (2, B, u2) give this string; no providers give "".
        assertEquals("{S}1{M}A{M}u1{S}2{M}B{M}u2", CommonAPI.getProviders(activity));
    }

    @Test
    public void theUnderAgeTagIsStored()
    {
        CommonAPI.setTagForUnderAgeOfConsent(activity, true);

        // The flag is kept under this key in the "com.google.ads.consent" preferences file.
        assertTrue(activity.getSharedPreferences("com.google.ads.consent", Context.MODE_PRIVATE)
                .getBoolean("tag_for_under_age_of_consent", false));
    }

    @Test
    public void openMarketOpensTheStoreAppOrElseTheStoreWebsite()
    {
        String market = "market://details?id=" + activity.getPackageName();
        String website = "http://play.google.com/store/apps/details?id=" + activity.getPackageName();
        // Only the website resolves at first, so the market link fails and the website opens; once
        // the market link resolves too, it wins.
        installAppFor(website);

        CommonAPI.openMarket(activity);
        assertEquals(website, shadowOf(activity).getNextStartedActivity().getDataString());

        installAppFor(market);
        CommonAPI.openMarket(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(market, started.getDataString());
        // The store app is expected to open with exactly these three flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, started.getFlags());
    }

    @Test
    public void openAppFollowsTheDeepLinkOrElseTheAlternativeUri()
    {
        installAppFor("https://example.com/app");
        CommonAPI.openApp(activity, "exampleapp://open", "https://example.com/app");
        assertEquals("https://example.com/app", shadowOf(activity).getNextStartedActivity().getDataString());

        installAppFor("exampleapp://open");
        CommonAPI.openApp(activity, "exampleapp://open", "https://example.com/app");
        // The deep link is tried first and the alternative URI is used only when no app resolves
        // the deep link.
        assertEquals("exampleapp://open", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
