/*
 * Keeps per-content state in a bit set so that each show, impression, close and completion is
 * recorded once. onShown and reportPaidImpression build an AdStatusSnapshot, submit it and
 * dispatch it to the callback through ContentEventNotifier. reportImpression and onShown take the
 * price from the agent's cpm divided by 1000. trackAction forwards show and click actions to the
 * event tracker, except in test mode.
 */
package com.velvovik.internal.content

import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback

internal abstract class ContentAdBase(
    val controller: MediationController,
    var callback: AdCallback?
) {
    /**
     * Bit set: 1 shown, 2 impressed, 4 closed, 8 completed.
     */
    private var flags = 0

    val isClosed get() = (flags and FlagClosed) == FlagClosed

    val isShown get() = (flags and FlagShown) == FlagShown

    fun setClosed() {
        flags = flags or FlagClosed
    }

    fun clearImpressionFlag() {
        // Clearing only this bit allows a later reportImpression or onShown to report an
        // impression again.
        flags = flags and (FlagImpressed.inv())
    }

    fun reportImpression(agent: MediationAgent) {
        if ((flags and FlagImpressed) == FlagImpressed) return
        // Example: cpm 2.5 passes 0.0025. Without the impressed bit already set, the paid
        // impression is reported.
        reportPaidImpression(agent, agent.cpm / 1000.0, agent.priceAccuracy)
    }

    open fun onAgentError(agent: MediationAgent, error: String) {
        // Mark as shown and impressed so no further show or impression events are reported
        flags = FlagShown or FlagImpressed
    }

    open fun onAgentReady(agent: MediationAgent) {}

    open fun onAdClosed(agent: MediationAgent) {}

    open fun onShowFailed(agent: MediationAgent, error: String) {}

    fun isCompleted() = (flags and FlagCompleted) == FlagCompleted

    /**
     * Marks the impression closed, and completed when the agent was watched to the end.
     */
    fun notifyAgentClosed(agent: MediationAgent) {
        setClosed()
        // The completed bit is added only when the agent reports completion. The closed bit is
        // always set.
        if (agent.isCompleted) flags = flags or FlagCompleted
    }

    fun onShown(agent: MediationAgent) {
        // A second call returns early, so the snapshot and dispatch happen once per content.
        if (isShown) return
        flags = flags or FlagShown
        val snapshot = AdStatusSnapshot(agent, agent.cpm / 1000.0, agent.priceAccuracy)
        snapshot.creativeIdentifier.let { creative ->
            if (creative != null) {
                agent.log("Shown creative: $creative")
            } else agent.log("Shown")
        }

        val notifier = ContentEventNotifier(callback)
        // Report the impression together with the show unless the agent waits for payment data
        if (!agent.isWaitForPayments && (flags and FlagImpressed) != FlagImpressed) {
            flags = flags or FlagImpressed
            agent.log("Impression: ${Services.formatForPrice.format(snapshot.getRoundedRevenue())}")

            snapshot.submit()
            notifier.dispatch(7, snapshot)
        } else {
            // This branch dispatches the snapshot without submitting it or setting the impressed
            // bit.
            notifier.dispatch(5, snapshot)
        }
    }

    fun reportPaidImpression(agent: MediationAgent, priceMicros: Double, pricePrecision: Int) {
        // Sets the bit before any work, so a repeated call returns without a second submit.
        if ((flags and FlagImpressed) == FlagImpressed) return
        flags = flags or FlagImpressed
        val snapshot = AdStatusSnapshot(agent, priceMicros, pricePrecision)

        agent.log("Impression: ${Services.formatForPrice.format(snapshot.getRoundedRevenue())}")

        snapshot.submit()

        val callback = callback
        // The snapshot is submitted even when the callback is not an AdPaidCallback. Only the
        // dispatch depends on it.
        if (callback is AdPaidCallback) {
            ContentEventNotifier(callback).dispatch(6, snapshot)
        }
    }

    open fun onClick(agent: MediationAgent) {
        agent.log("Click")
        trackAction(agent, "Click")
        ContentEventNotifier(callback).dispatch(0, Unit)
    }

    protected fun trackAction(agent: MediationAgent, action: String) {
        // No tracking happens in test mode or for an agent with an empty network name. Missing
        // controller settings also skip it.
        if (Services.isTestMode == true || agent.network.isEmpty()) {
            return
        }
        val manager = controller.getSettings() ?: return
        Services.eventTracker.track(agent, action, manager.config.trackingId)
    }

    private companion object {
        private const val FlagShown = 1
        private const val FlagImpressed = 2
        private const val FlagClosed = 4
        private const val FlagCompleted = 8
    }
}
