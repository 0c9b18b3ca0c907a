// Stand-in for Google's consent SDK (com.google.ads.consent) and the ad server it asks.
// One per app; the consent status, the under-age tag, the test devices and the debug geography
// live in the app's SharedPreferences, so a saved choice outlives the process. No ad server
// answers here: the location is unknown and the provider list holds what a test or a run adds.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance per application context; status, under-age tag, test devices and debug geography
 * persist in SharedPreferences, and update requests answer from the saved status.
 */
public class ConsentInformation
{
    private static final String PREFERENCES = "com.google.ads.consent";
    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_UNDER_AGE = "tag_for_under_age_of_consent";
    private static final String KEY_TEST_DEVICES = "test_devices";
    private static final String KEY_DEBUG_GEOGRAPHY = "debug_geography";

    private static ConsentInformation instance;

    private final Context appContext;
    private final List<AdProvider> adProviders = new ArrayList<>();

    private ConsentInformation(Context appContext)
    {
        this.appContext = appContext;
    }

    public static synchronized ConsentInformation getInstance(Context context)
    {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext)
            instance = new ConsentInformation(appContext);
        return instance;
    }

    private SharedPreferences preferences()
    {
        return appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void addTestDevice(String deviceId)
    {
        Set<String> devices = new HashSet<>(preferences().getStringSet(KEY_TEST_DEVICES, new HashSet<String>()));
        devices.add(deviceId);
        preferences().edit().putStringSet(KEY_TEST_DEVICES, devices).apply();
    }

    public void setDebugGeography(DebugGeography debugGeography)
    {
        preferences().edit().putString(KEY_DEBUG_GEOGRAPHY, debugGeography.name()).apply();
    }

    /**
     * Reports EEA or unknown unless this device is a registered test device set to non-EEA; the
     * real SDK instead uses the location the ad server reports.
     */
    public boolean isRequestLocationInEeaOrUnknown()
    {
        String deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        boolean testDevice = preferences().getStringSet(KEY_TEST_DEVICES, new HashSet<String>()).contains(deviceId);
        String geography = preferences().getString(KEY_DEBUG_GEOGRAPHY, null);
        if (testDevice && DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA.name().equals(geography))
            return false;
        return true;
    }

    public void setConsentStatus(ConsentStatus consentStatus)
    {
        preferences().edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }

    private ConsentStatus getConsentStatus()
    {
        return ConsentStatus.valueOf(preferences().getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setTagForUnderAgeOfConsent(boolean underAgeOfConsent)
    {
        preferences().edit().putBoolean(KEY_UNDER_AGE, underAgeOfConsent).apply();
    }

    public List<AdProvider> getAdProviders()
    {
        return adProviders;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener)
    {
        for (String publisherId : publisherIds)
        {
            if (publisherId == null || publisherId.trim().isEmpty())
            {
                listener.onFailedToUpdateConsentInfo("Invalid publisher ID: it is blank.");
                return;
            }
        }
        listener.onConsentInfoUpdated(getConsentStatus());
    }
}
