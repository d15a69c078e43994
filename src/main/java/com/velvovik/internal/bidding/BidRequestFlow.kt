/*
 * Runs a bidding pass over the session's units that requests at most one bid at a time. run()
 * walks the units in order. It skips units that are still delayed, and passes the cpm of units
 * that already hold an ad to the price floor. It stops at the first unit that is already bidding,
 * starts a new bid, or has to wait for its network to initialize. The pass is posted to CASHandler
 * again when a network finishes initializing, when a bid response arrives, or when a bid expires,
 * so each pass restarts from the first unit. The tracker holds the request in flight, and detach()
 * drops the session so that later runs return at once.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.util.Log
import com.velvovik.internal.ActivityUtils
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInitListener
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler

internal class BidRequestFlow(
    private var session: BiddingSettings?,
    context: Context
) : Runnable, MediationInitListener {

    /**
     * The tracker takes the session's ad size at construction, so a session that is null at this
     * point gives it a null size.
     */
    private val tracker = BidResponseTracker(context, session?.adSize)
    /**
     * Filled only in debug mode, and cleared on each flush.
     */
    private val logRequest = StringBuilder()

    /**
     * Reached through adapter.initialize(this) in run(); posting this object starts a fresh pass
     * from the first unit.
     */
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        CASHandler.post(this)
    }

    override fun run() {
        val manager = session ?: return

        // When postponeUntilReady returns true, the pass ends here without touching any unit.
        if (Services.postponeUntilReady(this)) {
            if (Services.isDebugMode()) {
                Log.println(Log.VERBOSE, "CAS.AI", manager.logTag() + " Flow was postponed.")
            }
            return
        }

        // A request is already in flight, and a second pass would start an overlapping bid. The
        // pass waits instead until onBidResponse or onBidExpired cancels the tracker.
        if (tracker.isActive()) { // === WAIT UNIT RESPONSES ===
            if (Services.isDebugMode()) {
                Log.println(
                    Log.VERBOSE,
                    "CAS.AI",
                    manager.logTag() + " Flow is already running"
                )
            }
            return
        }

        if (Services.isDebugMode()) {
            logRequest.append("Flow state").append('\n')
        }

        // The first unit that needs waiting ends the pass with return, so later units are not
        // visited and onFlowCompleted is not called.
        units@ for (unit in manager.biddingUnits()) when {
            unit.statusCode == 2 -> { // === STATUS: BIDDING ===
                logUnitStatus(unit, "[PAUSED] Wait of bid response")
                flushLog(manager)
                return
            }
            !unit.isRequestAllowed -> { // === DELAY ===
                logUnitStatus(unit, "Delay has not yet passed")
            }
            // Feeding the cpm of cached units into the floor means a bid started later in the same
            // pass reads a floor that includes them.
            unit.isAdCached -> {
                logUnitStatus(unit, "Bid already received")
                session?.priceFloor()?.update(unit.cpm)
            }
            else -> {
                // This continue happens before the try, so a unit whose network has no adapter is
                // skipped without onUnitProcessed.
                val adapter = AdapterRegistry.findAdapter(unit.network) ?: continue@units
                try {
                    if (adapter.isInitialized) {
                        logUnitStatus(unit, "[PAUSED] Begin call bid")
                        flushLog(manager)
                        unit.setManager(session)
                        val floorCPM = manager.priceFloor().floorCpm()
                        tracker.request(unit, floorCPM)
                        return // Pause querying other units while bidding
                    }
                    // For adapter state 1 or 2, the unit gets an "Initialize" error and statusCode
                    // 1, and the flow registers itself as the init listener.
                    if (adapter.state == 2 || adapter.state == 1) {
                        logUnitStatus(unit, "[PAUSED] Wait of initialize network")
                        flushLog(manager)
                        unit.setError("Initialize")
                        unit.statusCode = 1
                        adapter.initialize(this)
                        return
                    }
                    // Any other adapter state is treated as a failed initialization. The unit's
                    // error is the adapter's message or, when that is null, the state's text form.
                    logUnitStatus(
                        unit,
                        "Initialization error: " + adapter.errorMessage
                    )
                    unit.setError(
                        adapter.errorMessage ?: ActivityUtils.stateToString(adapter.state)
                    )
                } catch (error: Throwable) {
                    // Any throwable raised while handling this unit is turned into a failed
                    // request for the unit, so it never escapes run().
                    unit.onRequestFailed(error.toString(), 0, 360000)
                } finally {
                    // The finally block also runs on the returns above, so each unit that reaches
                    // the adapter branch is reported once per pass.
                    manager.onUnitProcessed(unit)
                }
            }
        }
        // Reached only when no unit paused the pass.
        flushLog(manager)
        manager.onFlowCompleted(this)
    }

    fun detach() {
        session = null
    }

    /**
     * Feeds the received cpm into the floor and posts a new pass. If the unit is the one being
     * tracked, the tracker is cancelled so that isActive() no longer blocks the new pass.
     */
    fun onBidResponse(unit: BiddingUnit) {
        session?.priceFloor()?.update(unit.cpm)
        CASHandler.post(this)
        if (tracker.isCurrent(unit)) {
            tracker.cancel()
        } else session?.apply {
            if (Services.isDebugMode()) {
                Log.println(
                    Log.VERBOSE,
                    "CAS.AI",
                    "${logTag()} [${unit.network}] Bid response is not actual"
                )
            }
        }
    }

    private fun logUnitStatus(unit: BiddingUnit, status: String) {
        if (Services.isDebugMode()) logRequest.apply {
            append(" - ")
            append(unit.identifier)
            append("\t: ")
            append(status)
            append('\n')
        }
    }

    private fun flushLog(manager: BiddingSettings) {
        if (Services.isDebugMode()) {
            Log.println(
                Log.VERBOSE,
                "CAS.AI",
                "${manager.logTag()} $logRequest"
            )
            logRequest.clear()
        }
    }

    /**
     * Same handling as onBidResponse, except that the price floor is left unchanged.
     */
    fun onBidExpired(unit: BiddingUnit) {
        CASHandler.post(this)
        if (tracker.isCurrent(unit)) {
            tracker.cancel()
        } else session?.apply {
            if (Services.isDebugMode()) {
                Log.println(
                    Log.VERBOSE,
                    "CAS.AI",
                    "${logTag()} [${unit.network}] Bid response is not actual"
                )
            }
        }
    }
}
