/*
 * Banner dimensions in dp with three fixed sizes; data-class equality lets equal sizes share one
 * map key.
 */
package com.cleversolutions.ads

/**
 * Banner size in dp.
 */
data class AdSize(val width: Int, val height: Int) {

    override fun toString(): String = "${width}x$height"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
