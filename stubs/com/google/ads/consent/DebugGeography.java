// Stand-in for Google's consent SDK (com.google.ads.consent) and the ad server it asks.
package com.google.ads.consent;

public enum DebugGeography
{
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
