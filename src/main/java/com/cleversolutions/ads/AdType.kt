package com.cleversolutions.ads

enum class AdType {
    /**
     * Order matters: toFlag uses the ordinal, so reordering the entries changes every mask.
     */
    Banner, Interstitial, Rewarded;

    /**
     * Bit of this format in an enabled-formats mask: 1 Banner, 2 Interstitial, 4 Rewarded.
     */
    fun toFlag(): Int = 1 shl ordinal
}
