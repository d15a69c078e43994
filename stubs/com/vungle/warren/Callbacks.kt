// Stand-in for the Vungle SDK (not served here): init, load, play and native callback interfaces.
package com.vungle.warren

import com.vungle.warren.error.VungleException

interface InitCallback {
    fun onSuccess()
    fun onError(exception: VungleException?)
}

interface LoadAdCallback {
    fun onAdLoad(id: String?)
    fun onError(id: String?, exception: VungleException?)
}

interface PlayAdCallback {
    fun creativeId(id: String?)
    fun onAdStart(id: String?)
    fun onAdEnd(id: String?)
    fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean)
    fun onAdClick(id: String?)
    fun onAdRewarded(id: String?)
    fun onAdLeftApplication(id: String?)
    fun onError(id: String?, exception: VungleException?)
    fun onAdViewed(id: String?)
}

interface NativeAdListener {
    fun onNativeAdLoaded(nativeAd: NativeAd)
    fun onAdLoadError(placementId: String?, exception: VungleException?)
    fun onAdPlayError(placementId: String?, exception: VungleException?)
    fun onAdClick(placementId: String?)
    fun onAdLeftApplication(placementId: String?)
    fun creativeId(creativeId: String?)
    fun onAdImpression(placementId: String?)
}
