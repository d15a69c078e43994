/*
 * Reports show-failed, code 3, with the message of error 1002 on every show; the rewarded path
 * reuses the interstitial path.
 */
package com.velvovik.internal

import android.app.Activity
import com.velvovik.internal.content.ContentEventNotifier
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager

/**
 * Returned when no manager could be made; every show fails.
 */
internal class StubMediationManager(override val managerID: String) : MediationManager {
    override var lastPageAdContent: LastPageAdContent? = null

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        // With a null callback, ContentEventNotifier drops the event.
        ContentEventNotifier(callback).dispatch(3, ActivityUtils.text(1002))
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        showInterstitial(activity, callback)
    }
}
