/*
 * Coordinates bidding for one controller's format. request starts a BidRequestFlow on the SDK
 * handler. onFlowCompleted picks the highest cached bid, then creates and loads its agent. The
 * load listener reports success or failure back to the controller. The class also acts as the
 * agents' manager, supplying type, size and context and handling status reports and logging. A
 * superseded flow is detached, and its completion is ignored by an identity check.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.util.Log
import com.velvovik.internal.mediation.AgentListener
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.mediation.MediationManager
import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.internal.mediation.UnitTimeoutJob
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

/**
 * The bidding of one controller: a flow asks every unit for a bid, then the highest bid's agent
 * is loaded with its markup.
 */
internal class BiddingSettings(
    private val controller: MediationController,
    bidders: List<UnitInfo>,
    private val configuredFloor: Double
) : MediationManager, AgentListener {
    /**
     * Bidders whose network has no registered adapter are dropped, so this list can be shorter
     * than the configured one.
     */
    private val units = bidders.mapNotNull { AdapterRegistry.findAdapter(it.net)?.initBidding(controller.adType, it) }
    /**
     * Starts at the configured floor and is reset to it on every request.
     */
    private val floor = PriceFloor(configuredFloor)
    /**
     * Started with the winning agent after a flow completes; cancelled when that agent loads,
     * fails or is released.
     */
    private val loadTimer = UnitTimeoutJob()
    @Volatile
    private var failed = false

    @Volatile
    private var winner: MediationAgent? = null

    @Volatile
    var flow: BidRequestFlow? = null
        private set

    override val adType: AdType get() = controller.adType
    override val adSize: AdSize? get() = controller.adSize
    override val context: Context get() = controller.context

    /**
     * The loaded agent of the winning bid.
     */
    val agent: MediationAgent? get() = winner?.takeIf { it.isAdCached }

    /**
     * Null when the controller has no settings or the configuration has no bidEndpoint; request
     * then marks bidding as failed.
     */
    val endpoint: String? get() = controller.getSettings()?.config?.bidEndpoint

    fun biddingUnits(): List<BiddingUnit> = units

    fun priceFloor() = floor

    fun isBiddingFailed() = failed

    fun logTag() = controller.logName + " Bidding"

    /**
     * Starts a new flow unless a bid ad is loaded already.
     */
    fun request() {
        // A loaded winner is kept, so requests made while a bid ad is ready do nothing.
        if (agent != null) return
        // With no units or no endpoint, bidding is marked failed without starting a flow, and the
        // controller is not notified here.
        failed = units.isEmpty() || endpoint == null
        if (failed) return
        floor.reset(configuredFloor)
        // Detaching the old flow and replacing this.flow makes onFlowCompleted ignore the old one,
        // because it compares flows by identity.
        flow?.detach()
        flow = BidRequestFlow(this, context).also { CASHandler.post(it) }
    }

    fun release() {
        flow?.detach()
        flow = null
        loadTimer.cancel()
        winner?.safeDisposeAd()
        winner = null
    }

    fun onUnitProcessed(unit: BiddingUnit) {
        // Reports the unit with status 1; reportStatus uses 2.
        controller.onUnitUpdated(unit, 1)
    }

    /**
     * The highest bid wins; its markup is used once, so the unit bids again next time.
     */
    internal fun onFlowCompleted(flow: BidRequestFlow) {
        if (flow !== this.flow) return
        // Only units holding a cached bid compete. For example, bids of 3.0 and 12.0 pick the 12.0
        // unit; on a tie, the first in list order wins.
        val best = units.filter { it.isAdCached }.maxByOrNull { it.cpm }
        val markup = best?.markup
        if (best == null || markup == null) {
            onFailed()
            return
        }
        best.statusCode = 1
        // An error while creating the agent is recorded on the unit and ends the bidding as a
        // failure.
        val agent = try {
            best.createAgent(markup)
        } catch (e: Throwable) {
            best.setError(e.toString())
            onFailed()
            return
        }
        // The agent is priced at the winning bid and reports to this object as its manager.
        agent.initManager(this, best.cpm, best.networkInfo)
        agent.priceAccuracy = 1
        agent.setLoadListener(this)
        // Must be set before the agent reports, because onLoaded and onFailedToLoad ignore every
        // agent except the winner.
        winner = agent
        loadTimer.start(agent)
    }

    override fun onLoaded(agent: MediationAgent) {
        // Reports from any other agent, for example one that was released, are ignored.
        if (agent !== winner) return
        loadTimer.cancel()
        controller.onLoaded()
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        if (agent !== winner) return
        loadTimer.cancel()
        // Cleared so that agent reads null and a later request can start a new flow.
        winner = null
        onFailed()
    }

    private fun onFailed() {
        // Set before the controller is told, so isBiddingFailed already reads true when the
        // controller reacts.
        failed = true
        controller.onFailed()
    }

    override fun removeAgent(agent: MediationAgent) {
        // Only clears the reference; the agent is not disposed here.
        if (agent === winner) winner = null
    }

    override fun reportStatus(unit: MediationUnit) {
        controller.onUnitUpdated(unit, 2)
    }

    override fun log(message: String, unit: MediationUnit, verbose: Boolean) {
        // Debug and verbose messages print only in debug mode, whereas warning always logs.
        if (Services.isDebugMode()) {
            Log.println(if (verbose) Log.VERBOSE else Log.DEBUG, "CAS.AI", logTag() + " [" + unit.identifier + "] " + message)
        }
    }

    override fun warning(message: String, unit: MediationUnit) {
        Log.w("CAS.AI", logTag() + " [" + unit.identifier + "] " + message)
    }

    /**
     * What a bid must beat; it only rises until the next request.
     */
    class PriceFloor(private var value: Double) {
        /**
         * Each method locks the floor object, so update, reset and reads do not interleave.
         */
        @Synchronized
        fun update(cpm: Double) {
            // Only raises the floor: with a value of 2.0, update(1.5) keeps 2.0 and update(3.0)
            // sets 3.0.
            if (cpm > value) value = cpm
        }

        @Synchronized
        fun reset(cpm: Double) {
            value = cpm
        }

        @Synchronized
        fun floorCpm(): Double = value
    }
}
