package com.velvovik.mediation.bidding

import com.velvovik.internal.bidding.BiddingSettings
import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit

/**
 * A network's bidding entry: holds the last bid (cpm and markup) until its agent is created.
 */
abstract class BiddingUnit(info: UnitInfo) : MediationUnit(info.placement, info) {
    var markup: String? = null
        private set

    abstract fun createAgent(markup: String): MediationAgent

    /**
     * A null markup is no bid. Replies to a request that already expired are dropped.
     */
    internal fun onBidResponse(cpm: Double, markup: String?) {
        // Only a unit still waiting on its bid (status 2) takes the reply, so a reply that arrives
        // after expiry or failure changes nothing.
        if (statusCode != 2) return
        if (markup == null) {
            onRequestFailed("No bid", 3, RETRY_DELAY)
        } else {
            price = cpm
            // A bid's cpm is its price, so accuracy is 1. The bidding test reads 1 from an ad
            // shown from a bid.
            priceAccuracy = 1
            this.markup = markup
            statusCode = 0
        }
        (manager as? BiddingSettings)?.flow?.onBidResponse(this)
    }

    internal fun onBidExpired() {
        // Uses the same guard as a reply: only a pending bid can expire, so a bid already answered
        // is never timed out.
        if (statusCode != 2) return
        onRequestTimeout()
        (manager as? BiddingSettings)?.flow?.onBidExpired(this)
    }
}
