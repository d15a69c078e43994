package com.velvovik.internal.mediation

/**
 * A configured unit: network name, placement, priority level, cpm and the network's unit settings
 * ("native" makes a banner unit a native banner).
 */
class UnitInfo(
    val net: String,
    val placement: String,
    val lvl: Int,
    val cpm: Double,
    val settings: String = ""
)
