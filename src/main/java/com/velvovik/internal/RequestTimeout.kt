package com.velvovik.internal

import com.cleversolutions.ads.AdsSettings

/**
 * Milliseconds that one ad request may take.
 */
internal val AdsSettings.requestTimeout: Int
    get() = 25000
