/*
 * Bridges a network's ad callbacks to the mediation. beginRequest marks the unit loading and calls
 * requestAd, and the subclass answers with onAdLoaded or onAdFailedToLoad. Load results reach the
 * load listener through a post to the SDK thread, while show events go straight to the content
 * listener. A failure that arrives while a content is set counts as a failed show, not a failed
 * load. requestMainThread runs a request on the main thread and turns a thrown error into a failed
 * load.
 */
package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import com.velvovik.internal.ActivityUtils
import com.velvovik.internal.content.ContentAdBase
import com.velvovik.internal.mediation.AgentListener
import com.velvovik.internal.mediation.MediationManager
import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler

/**
 * One network ad: loads on request, tells its load listener the outcome on the SDK thread, and
 * tells the content showing it of show events.
 */
abstract class MediationAgent(placementId: String) : MediationUnit(placementId) {
    private var content: ContentAdBase? = null
    private var loadListener: AgentListener? = null

    /**
     * Set by the network when a rewarded ad was watched to the end; read when it closes.
     */
    @Volatile
    internal var isCompleted = false

    internal val contentListener: ContentAdBase? get() = content
    open val isShowWithoutNetwork: Boolean get() = false
    open val isWaitForPayments: Boolean get() = false
    val context: Context get() = manager?.context ?: Services.contextService.context

    internal fun setContentListener(listener: ContentAdBase?) {
        content = listener
    }

    internal fun setLoadListener(listener: AgentListener?) {
        loadListener = listener
    }

    /**
     * Subclasses call this from their constructors. The manager supplies type, size and context,
     * and cpm becomes the price reported as cpm.
     */
    internal fun initManager(manager: MediationManager, cpm: Double, info: UnitInfo) {
        setManager(manager)
        price = cpm
        networkInfo = info
    }

    abstract fun requestAd()

    override fun beginRequest() {
        super.beginRequest()
        requestAd()
    }

    open fun showAd(activity: Activity) {
        showFailed("Show is not supported")
    }

    fun onRequestSuccess() {
        CASHandler.post { loadListener?.onLoaded(this) }
    }

    override fun onRequestTimeout() {
        super.onRequestTimeout()
        // Unlike the other load outcomes, a timeout reaches the listener on the calling thread.
        loadListener?.onFailedToLoad(this)
    }

    fun onAdLoaded() {
        // Status 0 and an empty error are set before anyone is told, so both the content and the
        // listener see a cached ad.
        statusCode = 0
        setError("")
        content?.onAgentReady(this)
        onRequestSuccess()
    }

    fun onAdFailedToLoad(error: Int) {
        onAdFailedToLoad(null, error)
    }

    fun onAdFailedToLoad(message: String?, error: Int) {
        onAdFailedToLoad(message, error, RETRY_DELAY)
    }

    /**
     * While the ad is shown, a network error is a failed show.
     */
    fun onAdFailedToLoad(message: String?, error: Int, delayMillis: Int) {
        // With no message, ActivityUtils turns the error code into text.
        val text = message ?: ActivityUtils.text(error)
        onRequestFailed(text, error, delayMillis)
        val content = content
        if (content != null) {
            content.onAgentError(this, text)
            showFailed(text)
        } else {
            CASHandler.post { loadListener?.onFailedToLoad(this) }
        }
    }

    fun onAdShown() {
        content?.onShown(this)
    }

    fun onAdClicked() {
        content?.onClick(this)
    }

    fun onAdCompleted() {
        isCompleted = true
    }

    fun onAdClosed() {
        content?.onAdClosed(this)
    }

    fun showFailed(message: String) {
        content?.onShowFailed(this, message)
    }

    fun setErrorCode(code: Int) {
        errorCode = code
    }

    /**
     * A negative delay takes the default one.
     */
    fun setErrorDelay(message: String, delayMillis: Int) {
        // Uses the code last set by setErrorCode. E.g. a delay of -1 blocks requests for
        // RETRY_DELAY, 10000 ms, and a delay of 0 allows a new request at once.
        onRequestFailed(message, errorCode, if (delayMillis < 0) RETRY_DELAY else delayMillis)
    }

    fun log(message: String, verbose: Boolean = false) {
        if (Services.isDebugMode()) {
            Log.println(if (verbose) Log.VERBOSE else Log.DEBUG, "CAS.AI", "$network [$identifier] $message")
        }
    }

    fun warning(message: String) {
        Log.w("CAS.AI", "$network [$identifier] $message")
    }

    fun safeDisposeAd() {
        try {
            disposeAd()
        } catch (e: Throwable) {
            warning("Dispose failed: $e")
        }
    }

    open fun disposeAd() {
        // Only a ready unit returns to pending; any other status is kept.
        if (statusCode == 0) statusCode = 1
    }

    fun requestMainThread() {
        CASHandler.main {
            try {
                onRequestMainThread()
            } catch (e: Throwable) {
                onAdFailedToLoad(e.toString(), 0)
            }
        }
    }

    open fun onRequestMainThread() {}

    fun destroyMainThread(target: Any?) {
        target ?: return
        CASHandler.main { onDestroyMainThread(target) }
    }

    /**
     * A view target is removed from its parent; overrides handle other targets.
     */
    open fun onDestroyMainThread(target: Any) {
        (target as? View)?.let { ActivityUtils.removeFromParent(it) }
    }
}
