/*
 * Loads a Vungle NativeAd for a banner slot and turns it into a view through
 * VungleNativeAdContent.loadAdToView. The content is kept only when that view is produced.
 * Listener callbacks forward impressions, clicks and load or play errors to the base agent.
 * disposeAd passes the content to destroyMainThread, whose main-thread handler destroys it.
 */
package com.velvovik.adapters.vungle

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.NativeAd
import com.vungle.warren.NativeAdListener
import com.vungle.warren.error.VungleException

class VungleNativeBannerAgent(placement: String, private val markup: String?) :
    MediationBannerAgent(placement), NativeAdListener {

    private var adView: View? = null
    private var nativeContent: VungleNativeAdContent? = null

    override fun requestAd() {
        // A new NativeAd is created on every request; the result arrives in onNativeAdLoaded or
        // onAdLoadError.
        val nativeAd = NativeAd(context, placementId)
        nativeAd.loadAd(AdConfig(), markup, this)
    }

    override fun creativeId(id: String?) {
        setCreativeIdentifier(id)
    }

    override val view: View?
        get() = adView

    fun setAdView(adView: View?) {
        this.adView = adView
    }

    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        val ad = VungleNativeAdContent(nativeAd)
        val view = ad.loadAdToView(this, size)
        setAdView(view)

        // The content is kept for later disposal only when a view was produced.
        if (adView != null) {
            this.nativeContent = ad
        }
    }

    override fun onAdLoadError(placementId: String?, exception: VungleException?) {
        VungleErrorMapper.reportError(this, exception)
    }

    override fun onAdImpression(placementId: String?) {
        onAdShown()
    }

    override fun onAdClick(placementId: String?) {
        onAdClicked()
    }

    override fun onAdLeftApplication(placementId: String?) {
    }

    override fun onAdPlayError(placementId: String?, exception: VungleException?) {
        VungleErrorMapper.reportError(this, exception)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? VungleNativeAdContent)?.destroy()
    }

    override fun disposeAd() {
        super.disposeAd()
        // nativeContent is handed over before the field is cleared, and onDestroyMainThread
        // destroys it only when it is a VungleNativeAdContent.
        destroyMainThread(nativeContent)
        nativeContent = null
        setAdView(null)
    }
}
