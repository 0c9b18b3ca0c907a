// Stand-in for Google's consent SDK (com.google.ads.consent) and the ad server it asks.
package com.google.ads.consent;

public interface ConsentFormListener
{
    void onConsentFormLoaded();
    void onConsentFormOpened();
    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);
    void onConsentFormError(String reason);
}
