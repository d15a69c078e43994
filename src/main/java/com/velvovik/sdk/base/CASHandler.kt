/*
 * Sends work to two loopers: one shared SDK background thread, made on first use and remade if its
 * thread has died, and the main looper. Delayed posts return a CASJob that remembers the handler
 * it was posted to, so it can later be removed from that queue.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * post runs work on the SDK background thread, main on the main looper.
 */
object CASHandler {
    private var sdkHandler: Handler? = null

    @JvmStatic
    val sdk: Handler
        /**
         * Synchronized so that concurrent first calls start only one HandlerThread. A handler
         * whose thread is no longer alive is replaced by a new one.
         */
        @Synchronized get() = sdkHandler?.takeIf { it.looper.thread.isAlive }
            ?: Handler(HandlerThread("CAS.AI").apply { start() }.looper).also { sdkHandler = it }

    /**
     * Each access builds a new Handler, but every one of them feeds the single main-looper queue.
     */
    private val ui: Handler get() = Handler(Looper.getMainLooper())

    @JvmStatic
    fun post(task: Runnable) {
        sdk.post(task)
    }

    @JvmStatic
    fun post(delay: Int, task: Runnable): CASJob = schedule(sdk, delay, task)

    @JvmStatic
    fun main(task: Runnable) {
        ui.post(task)
    }

    @JvmStatic
    fun main(delay: Int, task: Runnable): CASJob = schedule(ui, delay, task)

    private fun schedule(handler: Handler, delay: Int, task: Runnable): CASJob {
        // A task that is already a CASJob is posted as it is and keeps its own cancel logic. A
        // plain Runnable is wrapped.
        val job = task as? CASJob ?: DelayedJob(task)
        // The handler is recorded before posting, so cancel can remove this exact callback.
        job.setThread(handler)
        handler.postDelayed(job, delay.toLong())
        return job
    }

    private class DelayedJob(private var task: Runnable?) : CASJob {
        private var handler: Handler? = null

        override fun cancel() {
            handler?.removeCallbacks(this)
            // Nulling the task also turns a run that was already dequeued into a no-op.
            task = null
        }

        override fun getThread(): Handler? = handler

        override fun isActive(): Boolean = task != null

        override fun setThread(handler: Handler?) {
            this.handler = handler
        }

        override fun run() {
            val job = task ?: return
            // The task is cleared before its body runs, so the job runs at most once and reports
            // inactive while it executes.
            task = null
            job.run()
        }
    }
}
