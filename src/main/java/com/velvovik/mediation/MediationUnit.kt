/*
 * Keeps what one waterfall or bidding entry reports through AdStatusHandler: status, error text
 * and code, price, creative id and a retry time. A failed request sets status 3 and blocks new
 * requests for the given milliseconds. beginRequest marks the unit loading, and isRequestAllowed
 * refuses while it is loading or before the retry time.
 */
package com.velvovik.mediation

import android.os.SystemClock
import com.velvovik.internal.ActivityUtils
import com.velvovik.internal.mediation.MediationManager
import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.Services
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType

/**
 * One entry of a waterfall or of bidding. statusCode: 0 ready, 1 pending, 2 loading, 3 failed,
 * 4 timeout, 5 no adapter, 6 create failed, 7 ignored, 8 skipped.
 */
abstract class MediationUnit(val placementId: String, networkInfo: UnitInfo) : AdStatusHandler {

    constructor(placementId: String) : this(placementId, UnitInfo("", placementId, 0, 0.0))

    var networkInfo = networkInfo
        internal set
    @Volatile
    var statusCode = 1
    private var unitManager: MediationManager? = null
    private var errorText = ""
    private var creative: String? = null
    /**
     * Starts at the configured cpm; initManager may replace it.
     */
    internal var price = networkInfo.cpm
    internal var errorCode = 0

    /**
     * Elapsed-realtime millis before which the unit is not requested again.
     */
    private var retryAt = 0L

    internal val manager: MediationManager? get() = unitManager

    override val adType: AdType get() = unitManager?.adType ?: AdType.Banner
    override val network: String get() = networkInfo.net
    /**
     * An empty placement id falls back to the network info's placement.
     */
    override val identifier: String get() = placementId.ifEmpty { networkInfo.placement }
    override val impressionDepth: Int get() = Services.impressionDepth
    override val lifetimeRevenue: Double get() = Services.lifetimeRevenue
    override val isAdCached: Boolean get() = statusCode == 0
    override var priceAccuracy = 0
        internal set
    override val cpm: Double get() = price
    override val creativeIdentifier: String? get() = creative
    override val status: String get() = ActivityUtils.stateToString(statusCode)
    override val versionInfo: String get() = AdapterRegistry.findAdapter(network)?.versionAndVerify.orEmpty()
    override val error: String get() = errorText

    /**
     * E.g. a failure at elapsed time 5000 with RETRY_DELAY blocks requests until 15000.
     */
    open val isRequestAllowed: Boolean
        get() = statusCode != 2 && SystemClock.elapsedRealtime() >= retryAt

    override fun toggleIgnoreMode() {
        // Toggles between ignored and pending, so a ready unit that is ignored and then toggled
        // again ends up pending, not ready.
        statusCode = if (statusCode == 7) 1 else 7
    }

    internal fun setManager(manager: MediationManager?) {
        unitManager = manager
    }

    fun setError(message: String) {
        errorText = message
    }

    fun setCreativeIdentifier(id: String?) {
        creative = id
    }

    fun onRequestFailed(message: String, code: Int, delayMillis: Int) {
        statusCode = 3
        errorCode = code
        errorText = message
        retryAt = SystemClock.elapsedRealtime() + delayMillis
    }

    open fun onRequestTimeout() {
        onRequestFailed("Timeout", 4, RETRY_DELAY)
        // Set after onRequestFailed, which writes 3, so a timeout keeps status 4, matching its
        // error code.
        statusCode = 4
    }

    open fun beginRequest() {
        statusCode = 2
        errorText = ""
    }

    companion object {
        /**
         * Retry delay after a failure that names none.
         */
        const val RETRY_DELAY = 10000
    }
}
