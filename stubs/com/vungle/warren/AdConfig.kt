// Stand-in for the Vungle SDK (not served here): ad and banner configuration with ad sizes.
package com.vungle.warren

class AdConfig {
    enum class AdSize(val width: Int, val height: Int) {
        BANNER(320, 50), BANNER_LEADERBOARD(728, 90), VUNGLE_MREC(300, 250)
    }
}

class BannerAdConfig(val adSize: AdConfig.AdSize)
