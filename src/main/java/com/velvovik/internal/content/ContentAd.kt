/*
 * Runs one attempt to present a full-screen ad for a MediationController. show() finds an Activity
 * and enabled settings, then picks an agent: a ready agent, an integration-test agent, an
 * interstitial redirect or a last-page ad. tryShow() claims the process-wide current slot and
 * posts the display to the main handler after errorDelay. The companion holds the shared state:
 * the current impression, the time the last interstitial closed, and a pending restart job.
 * onAdClosed and onShowFailed act only when this instance is current; each runs finishPending() to
 * clear shared state and fire close handlers, then releaseAgent() to detach the agent and possibly
 * start the next load.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.Log
import com.velvovik.internal.ActivityUtils
import com.velvovik.internal.integration.IntegrationAgent
import com.velvovik.internal.lastpagead.LastPageAgent
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.atomic.AtomicLong

internal class ContentAd(
    controller: MediationController,
    callback: AdCallback?
) : ContentAdBase(controller, callback) {

    /**
     * Bound in tryShow and cleared by finishPending. It is read by AdLaunchHelper and by a later
     * show() that times this impression out.
     */
    private var agent: MediationAgent? = null
    /**
     * Set on every show() call that gets past the settings check. The next show() compares against
     * it for its 10-second rule.
     */
    private var shownAt = 0L
    /**
     * Delay in milliseconds passed to CASHandler.main. It is copied into the ContentAds created
     * for retries and interstitial redirects.
     */
    private var errorDelay = 0
    private val closeHandlers = CASEvent<Runnable>()

    /**
     * A null agent only skips the detach step. Unless loading mode is 5, the controller is still
     * told to release and load next, so the failure paths in show() also start a new load.
     */
    private fun releaseAgent(agent: MediationAgent?) {
        if (agent != null) {
            agent.setContentListener(null)
            agent.safeDisposeAd()
            agent.manager?.removeAgent(agent)
        }
        if (CAS.settings.loadingMode != 5) {
            controller.onAgentReleased()
            controller.loadNextAd()
        }
    }

    /**
     * Clears the shared current slot and pending job first, so callbacks that arrive later fail
     * their this !== current checks.
     */
    private fun finishPending() {
        current = null
        agent = null
        pendingJob?.cancel()
        pendingJob = null

        // The list is detached and cleared before walking it, and next is read before each handler
        // runs. A throwing handler is logged and the remaining handlers still run.
        val root = closeHandlers.root
        closeHandlers.clear()
        var node: CASEvent.Node<Runnable>? = root
        while (node != null) {
            val next = node.next
            try {
                node.value.run()
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }

        if (CAS.settings.loadingMode == 5) {
            controller.loadNextAd()
        }
    }

    /**
     * finishPending runs before any callback so current is already cleared, and releaseAgent runs
     * last so the next load starts after Closed is dispatched. Interstitials always dispatch event
     * 1; other types do so only when isCompleted().
     */
    override fun onAdClosed(agent: MediationAgent) {
        if (this !== current) return
        Services.hub()?.onAdClosed()
        if (controller.adType == AdType.Interstitial) {
            lastShownTime.set(System.currentTimeMillis())
        }
        finishPending()
        notifyAgentClosed(agent)
        if (isCompleted() || controller.adType == AdType.Interstitial) {
            agent.log("Completed")
            ContentEventNotifier(callback).dispatch(1, Unit)
        }
        agent.log("Closed")
        trackAction(agent, "Closed")
        ContentEventNotifier(callback).dispatch(2, Unit)

        releaseAgent(agent)
    }

    /**
     * Exceptions from showAd are not propagated; they become a showFailed call carrying the
     * exception text.
     */
    private fun showAgent(agent: MediationAgent, activity: Activity) {
        try {
            agent.showAd(activity)
        } catch (e: Throwable) {
            agent.showFailed(e.toString())
        }
    }

    /**
     * Looks for an Activity in this order: the argument, the controller context, then the context
     * service; with none, the show fails with NoContext. Only an explicitly passed activity is
     * given to controller.prepare.
     */
    fun show(activityArg: Activity?) {
        val activity = activityArg
            ?: (controller.context as? Activity)
            ?: Services.contextService.getActivityOrNull()
            ?: run {
                Log.e("CAS.AI", "${controller.logName} Activity to present ads are lost.")
                return reportFailure(DEFAULT_CODE, "NoContext")
            }

        if (activityArg != null) {
            controller.prepare(activity)
        }

        // Fails with 1002 when settings are missing, not initialized, or have this ad type
        // disabled.
        val manager = controller.getSettings()?.takeIf { it.isInitialized }
            ?.takeIf { it.isEnabled(controller.adType) }
            ?: return reportFailure(1002, null)

        val now = System.currentTimeMillis()
        shownAt = now

        // Only one impression is tracked process-wide; a visible ad younger than 10 s blocks this
        // show with 2002, an older one is treated as stuck, failed and released so this show can
        // proceed.
        current?.let { lastAd ->
            if (lastAd.shownAt + 10000 >= now) {
                val info = "Displayed:" + lastAd.agent?.network
                return reportFailure(2002, info)
            }
            // Example: the last show was at 1000 ms and now is 12000 ms, so 1000 + 10000 < 12000.
            // The old impression is failed and released, and this show continues.
            Log.e("CAS.AI", "Visible ads skipped after timeout: ${shownAt - lastAd.shownAt}")
            val lastAgent = lastAd.agent
            lastAd.finishPending()
            lastAd.reportFailure(DEFAULT_CODE, null)
            lastAd.releaseAgent(lastAgent)
        }

        // Checked only after any stale impression has been cleared, so that cleanup happens even
        // while the app is paused.
        if (Services.isAppPaused)
            return reportFailure(2003, "AppPaused")

        // A ready agent takes priority over every fallback below.
        controller.findAgent(false)?.let {
            return tryShow(it, activity)
        }

        if (Services.isIntegrationTest == true)
            return tryShow(IntegrationAgent(activity, controller, manager), activity)

        // IF Video ad not ready - show interstitial instead (optional)
        if (controller.adType == AdType.Rewarded &&
            CAS.settings.allowInterstitialAdsWhenVideoCostAreLower &&
            manager.isEnabled(AdType.Interstitial)
        ) {
            if (Services.isDebugMode()) {
                Log.println(Log.DEBUG, "CAS.AI", "${controller.logName} Ad not ready. But impression redirected to Interstitial Ad")
            }
            // The redirect reuses this callback and errorDelay on the interstitial controller,
            // then returns without changing this instance's state.
            ContentAd(manager.controller, callback).also {
                it.setErrorDelay(errorDelay)
            }.show(activity)
            return
        }

        val config = controller.configs
        val bidding = controller.biddingSettings

        // A last-page ad is used only when no agent was ready and no interstitial redirect
        // applied.
        manager.lastPageAdContent?.let {
            return tryShow(LastPageAgent(it, config), activity)
        }

        // With no agent, state is cleared first, then the reason is chosen in order: no units from
        // either source (6); still loading while either source hasn't failed (1001 "Loading");
        // offline (2); otherwise 1001 "NoFill".
        finishPending()

        when {
            config.units.isEmpty() && bidding.biddingUnits().isEmpty() -> {
                reportFailure(6, "NoConfig")
            }
            !config.isLoadingFailed() || !bidding.isBiddingFailed() -> {
                reportFailure(1001, "Loading")
            }
            !Services.connectivity.isConnected() -> {
                reportFailure(2, "NoNet")
            }
            else -> {
                reportFailure(1001, "NoFill")
            }
        }
        releaseAgent(null)
    }

    /**
     * super runs even for a stale instance, but the rest runs only for the current one. After a
     * regular agent fails, this instance is cleaned up and a new ContentAd retries with
     * show(null), so the activity is found again through the fallbacks.
     */
    override fun onShowFailed(agent: MediationAgent, error: String) {
        super.onShowFailed(agent, error)
        if (this !== current) return

        agent.warning("Show failed: $error")
        agent.setErrorDelay(error, -1)

        if (agent is LastPageAgent) {
            finishPending()
            reportFailure(DEFAULT_CODE, null)
            releaseAgent(agent)
            return
        }

        finishPending()
        if (error.isNotEmpty()) {
            trackAction(agent, "Fail:$error")
        }
        releaseAgent(agent)

        ContentAd(
            controller,
            callback
        ).also { it.setErrorDelay(errorDelay) }.show(null)
    }

    fun setErrorDelay(delayMillis: Int) {
        errorDelay = delayMillis
    }

    /**
     * Passes when the interval is below 1 or has passed since the last interstitial closed. For
     * example, an interval of 30 with a close at 100000 ms allows shows after 130000 ms. Otherwise
     * it reports 2001 and returns false.
     */
    fun canShowInterstitial(): Boolean {
        if (CAS.settings.run {
                interstitialInterval < 1 ||
                        lastShownTime.get() + interstitialInterval * 1000L < System.currentTimeMillis()
            }) {
            return true
        }
        reportFailure(2001, null)
        return false
    }

    /**
     * The current slot is claimed before the delayed post, so a second show() within 10 s is
     * rejected with 2002 even before this ad appears.
     */
    private fun tryShow(agent: MediationAgent, activity: Activity) {
        current = this
        this.agent = agent
        trackAction(agent, "TryShow")
        agent.log("Try show", true)
        agent.setErrorCode(DEFAULT_CODE)
        agent.setContentListener(this)

        CASHandler.main(errorDelay) {
            showAgent(agent, activity)
        }
    }

    /**
     * Failures with DEFAULT_CODE skip the debug log. When a message is given, it is also recorded
     * under the ad type's name.
     */
    private fun reportFailure(code: Int, message: String?) {
        val error = ActivityUtils.text(code)
        if (code != DEFAULT_CODE) {
            if (Services.isDebugMode()) {
                Log.println(Log.DEBUG, "CAS.AI", "${controller.logName} Show Failed: $error")
            }
        }
        ContentEventNotifier(callback).dispatch(3, error)
        message?.let {
            Services.adStatistics.record(controller.adType.name, it)
        }
    }

    object AdLaunchHelper {

        @JvmStatic
        fun getCurrentAgent(): MediationAgent? = current?.agent

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun restartIfLauncher(activity: Activity) {
            pendingJob?.cancel()
            pendingJob = null

            val impression = current ?: return
            // IF App still active - exit
            if (!Services.isAppPaused) return
            // Restart app is Launcher Activity
            val intent = activity.intent ?: return
            val categories = intent.categories ?: return
            if (!categories.contains(Intent.CATEGORY_LAUNCHER))
                return
            if (ActivityUtils.activityInfo(activity).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK)
                return

            pendingJob = CASHandler.post(2000) {
                restartImpression(impression)
            }
        }

        /**
         * Acts only if the same impression is still current, so a show that closed or failed in
         * the meantime is left alone.
         */
        private fun restartImpression(impression: ContentAd) {
            // IF ad show already processed - exit
            if (impression != current) return

            pendingJob = null
            Log.e("CAS.AI", "Restart launcher activity so impression failed")

            val agent = impression.agent
            impression.finishPending()
            impression.reportFailure(DEFAULT_CODE, null)
            impression.releaseAgent(agent)
        }
    }

    companion object {
        const val DEFAULT_CODE = 0
        /**
         * At most one impression is tracked as current across all ContentAd instances.
         */
        private var current: ContentAd? = null
        /**
         * Set only when an interstitial closes and read by canShowInterstitial.
         */
        private val lastShownTime = AtomicLong(0L)
        private var pendingJob: CASJob? = null
    }
}
