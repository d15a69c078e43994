/*
 * Bridges the Vungle SDK into mediation. initMain starts Vungle with the current manager's
 * configuration and reports the outcome back through onInitialized. Each format's unit info is
 * turned into an agent: banners get a native or regular agent depending on the unit settings,
 * while interstitial and rewarded share one agent type. Bidding units create the same agents but
 * pass the won markup where waterfall units pass null.
 */
package com.velvovik.adapters.vungle

import android.app.Application
import com.velvovik.internal.impl.AdUnitSettings
import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.bidding.BiddingUnit
import com.vungle.warren.InitCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS

/**
 * Starts the Vungle SDK with the app ID and placements of the current manager's configuration, on
 * the current activity when there is one.
 */
internal class VungleAdapter(private val application: Application) : MediationAdapter("Vungle"), InitCallback {

    override fun initMain() {
        // Null when the last manager is not an AdUnitSettings; the placements and app ID are then
        // empty.
        val config = (CAS.manager as? AdUnitSettings)?.config
        Vungle.init(
            config?.placements(network).orEmpty(),
            config?.appIds?.optString(network).orEmpty(),
            Services.contextService.getActivityOrNull() ?: application,
            this
        )
    }

    override fun onSuccess() {
        // A null message reports success to the base adapter.
        onInitialized(null)
    }

    override fun onError(exception: VungleException?) {
        // An exception without a message, or a null exception, falls back to a fixed text.
        onInitialized(exception?.localizedMessage ?: "Initialization failed")
    }

    override fun initBanner(info: UnitInfo, size: AdSize): MediationAgent = banner(info, null)

    override fun initInterstitial(info: UnitInfo): MediationAgent = VungleInterstitialAgent(info.placement, null)

    /**
     * Rewarded ads reuse the interstitial agent type.
     */
    override fun initRewarded(info: UnitInfo): MediationAgent = VungleInterstitialAgent(info.placement, null)

    override fun initBidding(type: AdType, info: UnitInfo): BiddingUnit = VungleBiddingUnit(type, info)

    /**
     * Keeps the format because createAgent receives only the markup; the unit info comes from the
     * base unit as networkInfo.
     */
    private class VungleBiddingUnit(private val type: AdType, info: UnitInfo) : BiddingUnit(info) {
        override fun createAgent(markup: String): MediationAgent =
            if (type == AdType.Banner) banner(networkInfo, markup)
            else VungleInterstitialAgent(networkInfo.placement, markup)
    }

    companion object {
        /**
         * A unit with the "native" setting is served as a native banner.
         */
        fun banner(info: UnitInfo, markup: String?): MediationAgent =
            if (info.settings == "native") VungleNativeBannerAgent(info.placement, markup)
            else VungleBannerAgent(info.placement, markup)
    }
}
