/*
 * Loads and shows Vungle banners for one placement, and keeps track of one presenting banner per
 * placement through the shared map in VungleErrorMapper. requestAd moves to the main thread. There
 * a new load is refused while the banner already placed has not reported its impression; otherwise
 * Banners.loadBanner calls back onAdLoad. onAdLoad destroys the earlier banner, obtains the new
 * VungleBanner, registers this agent in the map and creates an empty FrameLayout container,
 * leaving pendingRender set. The banner is attached and rendered only on the next resume, and
 * disposeAd releases it through destroyMainThread.
 */
package com.velvovik.adapters.vungle

import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class VungleBannerAgent(
    placement: String, private val markup: String?,
) : MediationBannerAgent(placement), LoadAdCallback, PlayAdCallback {

    /**
     * Set only after getBanner returns in onAdLoad; isAdCached requires it, and disposeAd clears
     * it after handing it on.
     */
    private var banner: VungleBanner? = null
    override var view: FrameLayout? = null
    /**
     * True from the moment onAdLoad asks for a banner until resume renders it; onError and the
     * generic catch clear it, so nothing is kept or rendered once an error was reported.
     */
    private var pendingRender = false
    /**
     * Other agents of the same placement read this through the shared map; it is reset for each
     * new banner and set by impressionComplete.
     */
    private val impressed = AtomicBoolean(false)

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Finds whichever agent last registered a banner for this placement; an empty entry or a
        // collected weak reference counts as no presenter.
        val presenting = VungleErrorMapper.agentsByPlacement[placementId]?.get()
        if (presenting != null && !presenting.impressed.get()) {
            // The banner already placed for this placement has not reported its impression yet
            VungleErrorMapper.reportError(this, VungleException(8))
        } else {
            Banners.loadBanner(placementId, markup, createBannerConfig(), this)
        }
    }

    override fun creativeId(id: String?) {
        setCreativeIdentifier(id)
    }

    private fun createBannerConfig(): BannerAdConfig {
        // A sizeId of 1 selects leaderboard and 2 selects MREC; every other value falls back to
        // the standard banner size.
        val size = when (sizeId) {
            1 -> AdConfig.AdSize.BANNER_LEADERBOARD
            2 -> AdConfig.AdSize.VUNGLE_MREC
            else -> AdConfig.AdSize.BANNER
        }
        return BannerAdConfig(size)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onAdLoad(id: String?) {
        // Callbacks carrying another placement id are ignored with only a warning.
        if (id != placementId) {
            warning("Loaded wrong Ad format placement: $id")
            return
        }
        val presenting = VungleErrorMapper.agentsByPlacement[placementId]?.get()
        if (presenting != null) {
            // The previous banner is replaced only after its impression was reported; otherwise
            // this load fails with code 8 and the old banner stays in place.
            if (!presenting.impressed.get()) {
                VungleErrorMapper.reportError(this, VungleException(8))
                return
            }
            // The earlier banner is destroyed and unregistered before the new one is requested.
            presenting.banner?.destroyAd()
                ?: warning("Banner is presented but instance is null")
            VungleErrorMapper.agentsByPlacement[placementId] = null
        }
        var bannerAd: VungleBanner? = null
        // Set before the call so that an onError or catch during it leaves it false and the block
        // below is skipped.
        pendingRender = true
        try {
            bannerAd = Banners.getBanner(placementId, markup, createBannerConfig(), this)
        } catch (e: VungleException) {
            onError(placementId, e)
        } catch (e: Throwable) {
            pendingRender = false
            onAdFailedToLoad(e.toString(), 0)
        }
        if (bannerAd != null && pendingRender) {
            banner = bannerAd
            // With lifecycle management off, visibility and destruction are left to resume and
            // disposeAd.
            bannerAd.disableLifeCycleManagement(true)
            VungleErrorMapper.agentsByPlacement[placementId] = WeakReference(this)
            impressed.set(false)

            // The container starts empty; resume adds the banner to it and onDestroyMainThread
            // empties it again.
            val layout = FrameLayout(context)
            layout.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            view = layout
            onAdLoaded()
        }
    }

    /**
     * Errors for other placements are ignored; for this one rendering is cancelled and the
     * exception is translated by VungleErrorMapper.
     */
    override fun onError(id: String?, error: VungleException?) {
        if (id == placementId) {
            pendingRender = false
            VungleErrorMapper.reportError(this, error)
        }
    }

    override fun onAdStart(id: String?) {}

    override fun onAdEnd(id: String?) {}

    override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {}

    override fun onAdClick(id: String?) {
        if (id == placementId) onAdClicked()
    }

    /**
     * Only the registered presenter clears the map entry and destroys the banner, so an older
     * agent being disposed cannot remove a newer agent's banner; the container is emptied in every
     * case.
     */
    override fun onDestroyMainThread(target: Any) {
        val presenting = VungleErrorMapper.agentsByPlacement[placementId]?.get()
        if (presenting == this) {
            VungleErrorMapper.agentsByPlacement[placementId] = null
            (target as? VungleBanner)?.destroyAd()
        }
        view?.removeAllViews()
        view = null
    }

    override fun onAdViewed(id: String?) {}

    override fun onAdLeftApplication(id: String?) {}

    override fun onAdRewarded(id: String?) {}

    /**
     * Lets the next load or replacement for this placement proceed, since onRequestMainThread and
     * onAdLoad check this flag.
     */
    override fun impressionComplete() {
        impressed.set(true)
    }

    override fun disposeAd() {
        super.disposeAd()
        // The banner is passed before the field is cleared, so onDestroyMainThread receives it as
        // target.
        destroyMainThread(banner)
        banner = null
    }

    /**
     * A failed or disposed load has no banner and so reports not cached, whatever the base class
     * says.
     */
    override val isAdCached: Boolean get() {
        return super.isAdCached && banner != null
    }

    override fun resume() {
        super.resume()
        // Runs at most once per load: it returns when there is no banner or the render already
        // happened.
        val bannerAd = banner ?: return
        if (!pendingRender) return

        val layout = view!!
        // Visibility is switched on and the banner attached before renderAd; clearing
        // pendingRender afterwards makes later resumes skip this block.
        bannerAd.setAdVisibility(true)
        layout.addView(bannerAd)
        bannerAd.renderAd()
        pendingRender = false
    }
}
