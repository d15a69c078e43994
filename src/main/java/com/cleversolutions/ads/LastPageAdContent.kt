package com.cleversolutions.ads

/**
 * The app's own ad, shown when no network ad is ready.
 */
class LastPageAdContent(
    val headline: String,
    val adText: String,
    val destinationURL: String
)
