/*
 * Adapts the Vungle full-screen ad calls to MediationAgent. requestAd reports loaded at once when
 * Vungle can already play the placement, and otherwise starts loadAd, whose callback arrives in
 * onAdLoad. showAd plays with a fresh AdConfig. The play callbacks forward start, click, reward,
 * end and errors for this placement id only, and errors are translated by VungleErrorMapper.
 */
package com.velvovik.adapters.vungle

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

internal class VungleInterstitialAgent(
    placement: String, private val markup: String?,
) : MediationAgent(placement), LoadAdCallback, PlayAdCallback {

    override fun requestAd() {
        // When an ad is already cached, loading is skipped and onAdLoaded comes synchronously from
        // requestAd.
        if (Vungle.canPlayAd(placementId, markup)) {
            onAdLoaded()
        } else {
            Vungle.loadAd(placementId, markup, AdConfig(), this)
        }
    }

    override fun showAd(activity: Activity) {
        Vungle.playAd(placementId, markup, AdConfig(), this)
    }

    override fun creativeId(id: String?) {
        setCreativeIdentifier(id)
    }

    override fun onAdEnd(id: String?) {
        if (id == placementId) {
            onAdClosed()
        }
    }

    override fun onAdLoad(id: String?) {
        if (id == placementId) {
            onAdLoaded()
        }
    }

    override fun onAdStart(id: String?) {
        if (id == placementId) {
            onAdShown()
        }
    }

    override fun onAdViewed(id: String?) {}

    /**
     * Closing is reported from the single-argument onAdEnd; this overload does nothing.
     */
    override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {}

    override fun onAdClick(id: String?) {
        if (id == placementId) {
            onAdClicked()
        }
    }

    override fun onAdLeftApplication(id: String?) {}

    override fun onAdRewarded(id: String?) {
        if (id == placementId) {
            onAdCompleted()
        }
    }

    override fun onError(id: String?, exception: VungleException?) {
        if (id == placementId) {
            VungleErrorMapper.reportError(this, exception)
        }
    }
}
