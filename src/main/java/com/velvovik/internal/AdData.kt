package com.velvovik.internal

import com.velvovik.internal.mediation.UnitInfo

/**
 * One format's configured waterfall units and bidding units.
 */
internal class AdData(
    val networks: List<UnitInfo> = emptyList(),
    val bidders: List<UnitInfo> = emptyList()
)
