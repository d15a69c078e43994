package com.cleversolutions.ads

/**
 * Events of one ad impression, delivered on the main thread.
 */
interface AdCallback {
    /**
     * Every event has an empty default, so a callback overrides only what it needs.
     */
    fun onShown(ad: AdStatusHandler) {}

    fun onShowFailed(message: String) {}

    fun onClicked() {}

    fun onComplete() {}

    fun onClosed() {}
}

interface AdPaidCallback : AdCallback {
    /**
     * The only event an implementation must define.
     */
    fun onAdRevenuePaid(ad: AdStatusHandler)
}
