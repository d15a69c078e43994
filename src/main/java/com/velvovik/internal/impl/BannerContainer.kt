package com.velvovik.internal.impl

import android.content.Context
import android.widget.FrameLayout
import com.velvovik.internal.content.BannerContent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.MediationManager

/**
 * The view an app puts in its layout; it shows the banners its manager loads for its size.
 */
class BannerContainer(
    context: Context,
    val manager: MediationManager?,
    val size: AdSize
) : FrameLayout(context) {
    /**
     * Hears the shown banner's events; a failed load is a failed show with the load error.
     */
    var adListener: AdCallback? = null

    /**
     * While true, a container whose load failed stays queued for the next load.
     */
    var isAutoloadEnabled = true
    private var content: BannerContent? = null

    val isAdReady: Boolean get() = content != null

    /**
     * Asks the manager's queue of this size for a banner.
     */
    fun loadNextAd() {
        // A manager that is not also AdUnitSettings has no banner queue, so the call does nothing.
        val settings = manager as? AdUnitSettings ?: return
        // The queue runs on the SDK thread and gets the content shown now along with this
        // container.
        CASHandler.post { settings.bannerQueue(size).enqueue(this, content) }
    }

    /**
     * The new content replaces the shown one, which is hidden and destroyed.
     */
    internal fun onBannerReady(ready: BannerContent) {
        CASHandler.main {
            val previous = content
            // The same content delivered again is kept, not hidden and destroyed before being
            // shown.
            if (previous !== ready) {
                previous?.hide(this)
                previous?.destroy()
            }
            content = ready
            ready.callback = adListener
            // A failed show clears the content, but only if it still holds this ready content.
            if (!ready.show(this) && content === ready) content = null
        }
    }

    /**
     * Drops the shown banner and reports the load error to the listener as a failed show.
     */
    fun onBannerEmpty(error: AdError) {
        CASHandler.main {
            content?.hide(this)
            content?.destroy()
            content = null
            adListener?.onShowFailed(error.message)
        }
    }
}
