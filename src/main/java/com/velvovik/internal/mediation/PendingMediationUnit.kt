package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationUnit

/**
 * Never cached or requestable; run() swaps it for a created agent.
 */
class PendingMediationUnit(
    info: UnitInfo,
    override val cpm: Double
) : MediationUnit("", info) {

    init {
        // Agent for this unit is created on the waterfall request
        statusCode = 1
    }

    override val isAdCached: Boolean
        get() = false

    override val isRequestAllowed: Boolean
        get() = false
}
