/*
 * Adds a view and a size to an agent. The size comes from the manager, or is BANNER with no
 * manager. pause and resume only set the refreshPaused flag and can be overridden.
 */
package com.velvovik.mediation

import android.view.View
import com.cleversolutions.ads.AdSize
import java.util.concurrent.atomic.AtomicBoolean

abstract class MediationBannerAgent(placementId: String) : MediationAgent(placementId) {
    abstract val view: View?
    val size: AdSize get() = manager?.adSize ?: AdSize.BANNER

    /**
     * 1 leaderboard, 2 medium rectangle, 0 banner.
     */
    val sizeId: Int
        get() = when (size) {
            AdSize.LEADERBOARD -> 1
            AdSize.MEDIUM_RECTANGLE -> 2
            else -> 0
        }
    val refreshPaused = AtomicBoolean(false)
    val refreshable = true

    open fun impressionComplete() {}

    open fun pause() {
        refreshPaused.set(true)
    }

    open fun resume() {
        refreshPaused.set(false)
    }
}
