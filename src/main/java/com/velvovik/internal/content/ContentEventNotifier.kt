package com.velvovik.internal.content

import android.util.Log
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler

/**
 * Delivers one event to the callback on the main thread: 0 clicked, 1 complete, 2 closed, 3 show
 * failed (message), 5 shown (ad), 6 revenue paid (ad), 7 shown and paid (ad).
 */
internal class ContentEventNotifier(private val callback: AdCallback?) {

    fun dispatch(code: Int, data: Any?) {
        // With no callback, nothing is posted.
        val callback = callback ?: return
        CASHandler.main {
            // An exception thrown by app code is logged, so it does not crash the main thread.
            try {
                when (code) {
                    0 -> callback.onClicked()
                    1 -> callback.onComplete()
                    2 -> callback.onClosed()
                    // Data of the wrong type throws ClassCastException, which is caught and
                    // logged.
                    3 -> callback.onShowFailed(data as String)
                    5 -> callback.onShown(data as AdStatusHandler)
                    // A callback that is not an AdPaidCallback gets nothing for code 6.
                    6 -> (callback as? AdPaidCallback)?.onAdRevenuePaid(data as AdStatusHandler)
                    7 -> {
                        // Shown and paid run in one posted block, so no other event can come
                        // between them.
                        callback.onShown(data as AdStatusHandler)
                        (callback as? AdPaidCallback)?.onAdRevenuePaid(data)
                    }
                }
            } catch (e: Throwable) {
                Log.e("CAS.AI", "Ad callback error", e)
            }
        }
    }
}
