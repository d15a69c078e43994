package com.cleversolutions.ads

import android.app.Activity

interface MediationManager {
    val managerID: String

    /**
     * Shown instead when no ad of the format is ready.
     */
    var lastPageAdContent: LastPageAdContent?

    fun showInterstitial(activity: Activity, callback: AdCallback?)

    /**
     * With a null callback, every event of the show is dropped.
     */
    fun showRewardedAd(activity: Activity, callback: AdCallback?)
}
