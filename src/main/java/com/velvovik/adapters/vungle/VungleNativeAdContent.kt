/*
 * Wraps a loaded Vungle NativeAd as mediation native content. The constructor copies its texts,
 * rating and icon into the base fields. trackView later binds the ad to a CASNativeView: it wraps
 * the view in a NativeAdLayout, registers the clickable views and renders. destroy unregisters and
 * releases both the ad and the layout, after which trackView throws.
 */
package com.velvovik.adapters.vungle

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.nativead.CASNativeView
import com.vungle.warren.NativeAd
import com.vungle.warren.NativeAdLayout
import com.vungle.warren.ui.view.MediaView
import kotlin.math.roundToInt

internal class VungleNativeAdContent(ad: NativeAd) : MediationNativeAdContent() {

    private var nativeAd: NativeAd? = ad
    private var adLayout: NativeAdLayout? = null

    init {
        // Each empty text is stored as null rather than an empty string, and the icon string is
        // parsed into a Uri only when it is non-empty.
        ad.adTitle.apply {
            headline = if (isEmpty()) null else this
        }
        ad.adBodyText.apply {
            body = if (isEmpty()) null else this
        }
        ad.adCallToActionText.apply {
            callToAction = if (isEmpty()) null else this
        }
        starRating = ad.adStarRating
        ad.adSponsoredText.apply {
            advertiser = if (isEmpty()) null else this
        }
        ad.appIcon.apply {
            iconUri = if (isEmpty()) null else Uri.parse(this)
        }
        setMediaContentHeightRequired(0)
    }

    override fun createMediaContentView(context: Context): MediaView {
        return MediaView(context)
    }

    override fun createAdChoicesContentView(context: Context): View {
        return FrameLayout(context.applicationContext).apply {
            // A 20 dp square; at a density of 2.0 this gives 40 pixels per side.
            val adChoicesSize = (context.resources.displayMetrics.density * 20f).roundToInt()
            layoutParams = ViewGroup.LayoutParams(adChoicesSize, adChoicesSize)
        }
    }

    /**
     * A second call does nothing, because both fields are null by then.
     */
    override fun destroy() {
        nativeAd?.unregisterView()
        adLayout?.finishNativeAd()
        nativeAd?.destroy()
        nativeAd = null
        adLayout = null
    }

    override fun trackView(view: CASNativeView) {
        val ad = nativeAd
        val context = view.context

        // Fails before any view is touched if the ad was destroyed or can no longer be played.
        if (ad == null) {
            throw IllegalStateException("The ad may have already been destroyed")
        }
        if (!ad.canPlayAd()) {
            throw IllegalArgumentException("The ad has expired")
        }

        // The options root must be the first child of the adChoicesView and must be a FrameLayout,
        // which is what createAdChoicesContentView produces.
        val adOptionsView = view.adChoicesView?.getChildAt(0) as? FrameLayout
            ?: throw NoSuchElementException("Vungle requires the AdChoicesView as FrameLayout attached to CASNativeView")
        ad.setAdOptionsRootView(adOptionsView)

        val adLayout = NativeAdLayout(context)
        adLayout.disableLifeCycleManagement(true)
        this.adLayout = adLayout

        insertContainer(adLayout, view)

        // Reuses the MediaView already placed in the media slot, or creates a new one if none is
        // there.
        val mediaView = view.mediaView?.getChildAt(0) as? MediaView ?: createMediaContentView(context)
        val viewList = view.clickableViews

        // The media view is appended to the view's clickable list, so it is registered for clicks
        // together with the other views.
        viewList.add(mediaView)
        ad.registerViewForInteraction(
            adLayout, mediaView, view.iconView, viewList
        )

        adLayout.renderNativeAd()
    }
}
