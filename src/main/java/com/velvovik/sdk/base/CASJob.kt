package com.velvovik.sdk.base

import android.os.Handler

/**
 * A task posted to a handler that can be cancelled before it runs.
 */
interface CASJob : Runnable {
    fun cancel()

    fun getThread(): Handler?

    fun isActive(): Boolean

    /**
     * Given the handler the job is posted to, so cancel can remove the job from that queue.
     */
    fun setThread(handler: Handler?)
}
