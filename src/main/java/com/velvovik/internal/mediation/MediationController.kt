package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.AdData
import com.velvovik.internal.bidding.BiddingSettings
import com.velvovik.internal.impl.AdUnitSettings
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import java.lang.ref.WeakReference

/**
 * Loads one ad format through its waterfall and its bidding; runs on the SDK thread.
 */
internal open class MediationController(
    val adType: AdType,
    protected val data: AdData,
    floors: FloatArray,
    open val adSize: AdSize?
) {
    private var settings: AdUnitSettings? = null
    private var preparedContext: WeakReference<Context>? = null
    /**
     * Only the first floor is used; with none the floor is 0.0, so with no bid a waterfall unit
     * only has to beat 0.
     */
    private val configuredFloor = floors.firstOrNull()?.toDouble() ?: 0.0

    /**
     * Waterfall order is highest lvl first, then highest cpm within a level: lvl 2 at cpm 1.0
     * comes before lvl 1 at cpm 5.0.
     */
    val configs = MediationConfigs(
        adType,
        data.networks.sortedWith(compareBy({ -it.lvl }, { -it.cpm }))
            .map { PendingMediationUnit(it, it.cpm) }.toTypedArray(),
        data.networks.maxOfOrNull { it.lvl } ?: 0,
        this
    )
    val biddingSettings = BiddingSettings(this, data.bidders, configuredFloor)

    open val logName: String get() = adType.name

    /**
     * The activity the ads are shown in, or else the application.
     */
    val context: Context get() = preparedContext?.get() ?: Services.contextService.context

    /**
     * What a waterfall unit must beat: the configured floor and the loaded bid.
     */
    val floor: Double get() = maxOf(configuredFloor, biddingSettings.agent?.cpm ?: 0.0)

    fun getSettings(): AdUnitSettings? = settings

    fun setSettings(settings: AdUnitSettings?) {
        this.settings = settings
    }

    open fun create(data: AdData, floors: FloatArray): MediationController =
        MediationController(adType, data, floors, adSize)

    fun prepare(context: Context) {
        // Held weakly so the controller does not keep the activity alive; once it is collected,
        // context falls back to the application.
        preparedContext = WeakReference(context)
    }

    open fun onReady() {
        loadNextAd()
    }

    /**
     * Starts the waterfall and the bidding on the SDK thread, once the manager is initialized.
     */
    fun loadNextAd() {
        CASHandler.post {
            // A call made before the manager is initialized is dropped, not deferred.
            if (settings?.isInitialized == true) {
                configs.start(this)
                biddingSettings.request()
            }
        }
    }

    /**
     * A cached ad serves the queue at once; otherwise a load starts.
     */
    fun loadQueuedAd() {
        if (findAgent(false) != null) onLoaded() else loadNextAd()
    }

    fun updateQueueState() {
        // Passes the cached ad's cpm to the bidding price floor; with nothing cached nothing
        // changes.
        findAgent(false)?.let { reportCpm(it.cpm) }
    }

    fun releaseQueue() {
        configs.release()
        biddingSettings.release()
    }

    /**
     * The best cached agent of the waterfall and the bidding.
     */
    fun findAgent(forShow: Boolean): MediationAgent? {
        val waterfall = configs.findCachedAgent()
        val bid = biddingSettings.agent
        // A bid wins only with a strictly higher cpm; on a tie the waterfall agent is used.
        val agent = if (bid != null && (waterfall == null || bid.cpm > waterfall.cpm)) bid else waterfall
        if (forShow) agent?.log("Selected to show", true)
        return agent
    }

    fun reportCpm(cpm: Double) {
        biddingSettings.priceFloor().update(cpm)
    }

    open fun onLoaded() {
        log("Loaded")
    }

    /**
     * Ends in onLoadFailed once both the waterfall and the bidding have failed.
     */
    fun onFailed() {
        // A cached ad also blocks the failure, so failed units with an ad still cached do not end
        // the load.
        if (configs.isLoadingFailed() && biddingSettings.isBiddingFailed() && findAgent(false) == null) {
            // Code 3 when online, 2 when offline.
            onLoadFailed(if (Services.connectivity.isConnected()) 3 else 2)
        }
    }

    open fun onLoadFailed(code: Int) {
        log("Load failed: $code")
    }

    fun onSkipped() {
        log("Unit skipped")
    }

    fun onUnitUpdated(unit: MediationUnit, state: Int) {
        if (Services.isDebugMode()) log("[${unit.identifier}] ${unit.status} $state")
    }

    fun onAgentReleased() {
        log("Agent released")
    }

    private fun log(message: String) {
        if (Services.isDebugMode()) Log.println(Log.DEBUG, "CAS.AI", "$logName $message")
    }
}
