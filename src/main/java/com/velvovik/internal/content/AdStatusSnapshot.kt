/*
 * Takes a fixed snapshot of an ad's status: identity fields are copied from the wrapped handler
 * once, and revenue is converted with the statistics service's rate and rounded a single time.
 * submit() then records that rounded value and registers the snapshot with Services. The snapshot
 * always reports itself as cached, and its status and error are empty.
 */
package com.velvovik.internal.content

import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.Services
import com.cleversolutions.ads.AdStatusHandler

internal class AdStatusSnapshot(
    wrapper: AdStatusHandler,
    revenue: Double,
    override val priceAccuracy: Int
) : AdStatusHandler {

    override val adType = wrapper.adType
    override val network = wrapper.network
    override val identifier = wrapper.identifier
    override val impressionDepth = wrapper.impressionDepth
    override val lifetimeRevenue = wrapper.lifetimeRevenue
    override val isAdCached: Boolean
        get() = true
    /**
     * Computed once at construction. For example, revenue 0.0012345678 at rate 1.0 gives
     * rint(1234.5678) / 1e6 = 0.001235. When priceAccuracy is 2 the value is 0.0 and no conversion
     * happens.
     */
    private val roundedRevenue = run {
        if (priceAccuracy == 2) 0.0
        else {
            val revenueUSD = revenue * Services.adStatistics.conversionRate()

            // Round value to 6 digits
            Math.rint(revenueUSD * 1000000.0) / 1000000.0
        }
    }
    /**
     * Scaled per thousand, so a rounded revenue of 0.001235 gives a cpm of 1.235.
     */
    override val cpm: Double
        get() = roundedRevenue * 1000.0

    override val creativeIdentifier = wrapper.creativeIdentifier
    override val status = ""

    override val versionInfo: String
        get() = try {
            AdapterRegistry.findAdapter(network)?.versionAndVerify.orEmpty()
        } catch (e: Throwable) {
            ""
        }

    override val error = ""

    override fun toggleIgnoreMode() {
        // Toggle ignore mode is not supported for cached data
    }

    fun getRoundedRevenue(): Double = roundedRevenue

    /**
     * Does nothing in integration tests or for an empty or "LastPage" network. Otherwise revenue
     * is recorded before the snapshot is registered.
     */
    fun submit() {
        if (Services.isIntegrationTest == true) return

        if (network.isNotEmpty() && network != "LastPage") {
            Services.recordRevenue(roundedRevenue)
            Services.adStatistics.register(this)
        }
    }
}
