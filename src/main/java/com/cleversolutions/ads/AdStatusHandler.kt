/*
 * Read-only view of one ad unit's state and price, as passed to callbacks, plus one switch that
 * toggles its ignore mode.
 */
package com.cleversolutions.ads

interface AdStatusHandler {
    val adType: AdType
    val network: String
    val identifier: String
    val impressionDepth: Int
    val lifetimeRevenue: Double
    val isAdCached: Boolean
    val priceAccuracy: Int
    val cpm: Double
    val creativeIdentifier: String?
    val status: String
    val versionInfo: String
    val error: String

    fun toggleIgnoreMode()
}
