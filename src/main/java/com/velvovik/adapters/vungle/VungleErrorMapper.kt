/*
 * Translates a VungleException code into a call to one of the onAdFailedToLoad overloads on the
 * given agent. It also holds the placement-to-agent map that VungleBannerAgent uses to track its
 * presenting banner.
 */
package com.velvovik.adapters.vungle

import com.velvovik.mediation.MediationAgent
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference

internal object VungleErrorMapper {

    /**
     * Values are weak references, so the map does not keep an agent alive; a null value and a
     * collected referent both mean no presenter.
     */
    val agentsByPlacement = HashMap<String?, WeakReference<VungleBannerAgent>?>()

    fun reportError(handler: MediationAgent, error: VungleException?) {
        if (error == null) {
            handler.onAdFailedToLoad("Unknown error", 0)
            return
        }
        // Several codes share one branch. Any code not listed falls to the final branch, which
        // reports Unknown error with 0, the same as a null exception.
        when (error.exceptionCode) {
            3, 5, 12, 13, 17, 18, 19, 28, 29, 30, 34, 35, 36 ->
                handler.onAdFailedToLoad(error.localizedMessage, 6)

            1 -> handler.onAdFailedToLoad(3)

            11, 20, 23, 24, 33, 38 -> handler.onAdFailedToLoad(2)

            14, 21, 22, 26 -> handler.onAdFailedToLoad("Server error", 2)

            15 -> handler.onAdFailedToLoad("Already playing", 0)

            4, 37 -> handler.onAdFailedToLoad("Ad Expired", 1001, 0)

            6, 7, 9, 16 -> handler.onAdFailedToLoad("Not initialized", 0)

            8 -> handler.onAdFailedToLoad(
                "Instance already presenting or loading",
                0,
                5000
            )

            10, 25 -> handler.onAdFailedToLoad("Operation canceled", 0)

            27, 31, 32 -> handler.onAdFailedToLoad("WebView Error", 0)

            else -> handler.onAdFailedToLoad("Unknown error", 0)
        }
    }
}
