/*
 * Turns a network's native ad into a banner view. The subclass fills the text and icon fields and
 * may supply media and ad-choices views. loadAdToView lays these out in a vertical column inside a
 * CASNativeView sized to the banner, registers the parts, and calls trackView. It then reports the
 * load to the agent on the main thread.
 */
package com.velvovik.mediation

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.cleversolutions.ads.AdSize

/**
 * A loaded native ad, laid into a CASNativeView to serve as a banner.
 */
abstract class MediationNativeAdContent {
    var headline: String? = null
    var body: String? = null
    var callToAction: String? = null
    var starRating: Double? = null
    var advertiser: String? = null
    var iconUri: Uri? = null
    private var mediaHeight = 0

    /**
     * Height in dp of the media slot; 0 lets the media choose.
     */
    fun setMediaContentHeightRequired(height: Int) {
        mediaHeight = height
    }

    open fun createMediaContentView(context: Context): View? = null

    open fun createAdChoicesContentView(context: Context): View? = null

    abstract fun destroy()

    abstract fun trackView(view: CASNativeView)

    /**
     * Puts the container between the view and its children.
     */
    protected fun insertContainer(container: ViewGroup, view: CASNativeView) {
        // Always takes index 0, since each removal shifts the rest down, so the children keep
        // their order in the container.
        while (view.childCount > 0) {
            val child = view.getChildAt(0)
            view.removeViewAt(0)
            container.addView(child)
        }
        view.addView(container)
    }

    /**
     * Returns the laid out view, or null after telling the agent the load failed. The agent hears
     * the load once the view is handed to it.
     */
    fun loadAdToView(agent: MediationBannerAgent, size: AdSize): View? {
        return try {
            val context = agent.context
            val density = context.resources.displayMetrics.density
            val view = CASNativeView(context)
            val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // Null text shows as empty. Each view is added as it is made, giving the column order
            // headline, body, icon, media, ad choices, call to action.
            fun text(value: String?) = TextView(context).apply { text = value.orEmpty() }.also { column.addView(it) }
            view.headlineView = text(headline)
            view.bodyView = text(body)
            view.iconView = ImageView(context).apply { iconUri?.let { setImageURI(it) } }
            column.addView(view.iconView)
            val media = FrameLayout(context)
            createMediaContentView(context)?.let { media.addView(it) }
            column.addView(media, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (mediaHeight > 0) (mediaHeight * density).toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            view.mediaView = media
            val adChoices = FrameLayout(context)
            createAdChoicesContentView(context)?.let { adChoices.addView(it) }
            column.addView(adChoices)
            view.adChoicesView = adChoices
            view.callToActionView = text(callToAction)
            // Banner sizes are in dp; e.g. 320 by 50 at density 3 gives a 960 by 150 pixel column.
            view.addView(column, FrameLayout.LayoutParams((size.width * density).toInt(), (size.height * density).toInt()))
            view.clickableViews.add(view.headlineView!!)
            view.clickableViews.add(view.callToActionView!!)
            // The agent learns of the load only after trackView returns. Any error thrown before
            // then reaches it as a failed load with code 0, and the method returns null.
            trackView(view)
            CASHandler.main { agent.onAdLoaded() }
            view
        } catch (e: Throwable) {
            agent.onAdFailedToLoad(e.toString(), 0)
            null
        }
    }
}
