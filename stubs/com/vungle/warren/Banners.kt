// Stand-in for the Vungle SDK (not served here): banner loading and the banner view.
package com.vungle.warren

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.vungle.warren.error.VungleException
import java.util.Collections
import kotlin.math.roundToInt

object Banners {
    private val loaded: MutableSet<String> = Collections.synchronizedSet(HashSet())

    fun loadBanner(placementId: String, markup: String?, config: BannerAdConfig, callback: LoadAdCallback) = Vungle.post {
        val e = Vungle.check(placementId)
        if (e != null) {
            callback.onError(placementId, e)
        } else {
            loaded.add(Vungle.key(placementId, markup))
            callback.onAdLoad(placementId)
        }
    }

    fun getBanner(placementId: String, markup: String?, config: BannerAdConfig, callback: PlayAdCallback): VungleBanner? {
        val context = Vungle.appContext
        if (context == null || !loaded.remove(Vungle.key(placementId, markup))) {
            callback.onError(placementId, VungleException(VungleException.AD_UNABLE_TO_PLAY))
            return null
        }
        return VungleBanner(context, placementId, config.adSize, callback)
    }
}

class VungleBanner(
    context: Context,
    private val placementId: String,
    private val adSize: AdConfig.AdSize,
    private val callback: PlayAdCallback,
) : FrameLayout(context) {
    @Volatile private var destroyed = false
    private var lifeCycleDisabled = false

    fun destroyAd() {
        destroyed = true
        removeAllViews()
    }

    /**
     * Only stores the flag, which nothing reads; once this is disabled, the real banner leaves
     * visibility handling to the app's setAdVisibility calls.
     */
    fun disableLifeCycleManagement(disable: Boolean) {
        lifeCycleDisabled = disable
    }

    fun setAdVisibility(visible: Boolean) {
        visibility = if (visible) VISIBLE else INVISIBLE
    }

    fun renderAd() {
        if (destroyed) return
        val density = resources.displayMetrics.density
        val creative = TextView(context).apply {
            text = "Banner $placementId"
            tag = "click"
            setOnClickListener { if (!destroyed) callback.onAdClick(placementId) }
        }
        addView(creative, LayoutParams((adSize.width * density).roundToInt(), (adSize.height * density).roundToInt()))
        Vungle.post {
            if (!destroyed) {
                callback.creativeId("creative-$placementId")
                callback.onAdStart(placementId)
                callback.onAdViewed(placementId)
            }
        }
    }
}
