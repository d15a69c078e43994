// Stand-in for the Vungle SDK (not served here): native ad loading, registration and its layout.
package com.vungle.warren

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.vungle.warren.ui.view.MediaView

class NativeAd(private val context: Context, private val placementId: String) {
    var adTitle: String = ""
        private set
    var adBodyText: String = ""
        private set
    var adCallToActionText: String = ""
        private set
    var adSponsoredText: String = ""
        private set
    var appIcon: String = ""
        private set
    var adStarRating: Double? = null
        private set

    @Volatile private var loaded = false
    @Volatile private var destroyed = false
    private var listener: NativeAdListener? = null
    private var clickViews: List<View> = emptyList()

    fun loadAd(config: AdConfig, markup: String?, listener: NativeAdListener) = Vungle.post {
        this.listener = listener
        val e = Vungle.check(placementId)
        if (e != null) {
            listener.onAdLoadError(placementId, e)
            return@post
        }
        // Assets are fixed text built from the placement ID plus a 4.5 rating, where the real SDK
        // takes them from the served ad.
        adTitle = "Title $placementId"
        adBodyText = "Body $placementId"
        adCallToActionText = "Install"
        adSponsoredText = "Sponsor"
        appIcon = ""
        adStarRating = 4.5
        loaded = true
        listener.creativeId("creative-$placementId")
        listener.onNativeAdLoaded(this)
    }

    fun canPlayAd(): Boolean = loaded && !destroyed

    fun setAdOptionsRootView(view: FrameLayout) {
        view.addView(TextView(view.context).apply { text = "i" })
    }

    fun registerViewForInteraction(rootView: NativeAdLayout, mediaView: MediaView, iconView: ImageView?, clickableViews: List<View>) {
        clickViews = clickableViews.toList()
        clickViews.forEach { it.setOnClickListener { if (!destroyed) listener?.onAdClick(placementId) } }
        mediaView.addView(TextView(mediaView.context).apply { text = "Media" })
        rootView.onImpression = {
            Vungle.post { if (!destroyed) listener?.onAdImpression(placementId) }
        }
    }

    fun unregisterView() {
        clickViews.forEach { it.setOnClickListener(null) }
        clickViews = emptyList()
    }

    fun destroy() {
        destroyed = true
    }
}

class NativeAdLayout(context: Context) : FrameLayout(context) {
    internal var onImpression: (() -> Unit)? = null
    private var lifeCycleDisabled = false

    fun finishNativeAd() {
        onImpression = null
    }

    fun disableLifeCycleManagement(disable: Boolean) {
        lifeCycleDisabled = disable
    }

    /**
     * The impression hook fires once on this call, not when the view becomes visible as in the
     * real SDK.
     */
    fun renderNativeAd() {
        val hook = onImpression ?: return
        onImpression = null
        hook()
    }
}
