package com.cleversolutions.ads

/**
 * A single instance lives in CAS.settings, so a change here applies to every manager.
 */
class AdsSettings {
    /**
     * 5 is manual loading: the next ad is requested when the shown one is finished.
     */
    var loadingMode = 0
    var allowInterstitialAdsWhenVideoCostAreLower = false

    /**
     * Seconds between interstitial impressions; below 1 there is no limit.
     */
    var interstitialInterval = 0
    var testDeviceIDs: Collection<String> = emptyList()

    /**
     * 1 given, 2 denied, 0 unknown.
     */
    var userConsent = 0

    /**
     * 1 children, 2 not children, 0 unknown.
     */
    var taggedAudience = 0
}
