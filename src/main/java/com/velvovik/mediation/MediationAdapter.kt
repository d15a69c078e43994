/*
 * Starts a network's SDK at most once and tells the waiting listeners when it ends. The first
 * initialize call moves the state from pending to initializing and runs initMain on the main
 * thread. The subclass, or a thrown error, ends initialization through onInitialized. That sets
 * state 0 or 5 and calls the listeners on the SDK thread.
 */
package com.velvovik.mediation

import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

/**
 * One ad network: starts its SDK once and creates the agents of its units.
 */
abstract class MediationAdapter(val network: String) {
    /**
     * 0 initialized, 1 pending, 2 initializing, 5 init failed.
     */
    @Volatile
    var state = 1
        private set
    var errorMessage: String? = null
        private set
    val isInitialized: Boolean get() = state == 0
    open val versionAndVerify: String? get() = null
    private val listeners = ArrayList<MediationInitListener>()

    /**
     * The listener hears the end of initialization on the SDK thread.
     */
    @Synchronized
    fun initialize(listener: MediationInitListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
        // Only a pending adapter starts; later calls just register their listener.
        if (state != 1) return
        state = 2
        CASHandler.main {
            try {
                initMain()
            } catch (e: Throwable) {
                onInitialized(e.toString())
            }
        }
    }

    protected abstract fun initMain()

    protected fun onInitialized(error: String?) {
        CASHandler.post {
            // Listeners are copied and cleared under the lock and called outside it, so none runs
            // while the adapter's lock is held.
            val waiting = synchronized(this) {
                state = if (error == null) 0 else 5
                errorMessage = error
                listeners.toList().also { listeners.clear() }
            }
            waiting.forEach { it.onMediationInitialized(this) }
        }
    }

    abstract fun initBanner(info: UnitInfo, size: AdSize): MediationAgent

    abstract fun initInterstitial(info: UnitInfo): MediationAgent

    abstract fun initRewarded(info: UnitInfo): MediationAgent

    abstract fun initBidding(type: AdType, info: UnitInfo): BiddingUnit
}
