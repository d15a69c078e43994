package com.velvovik.internal.content

import android.view.View
import com.velvovik.internal.ActivityUtils
import com.velvovik.internal.mediation.AgentListener
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler

/**
 * Wraps a MediationBannerAgent and registers itself as the agent's content listener at
 * construction. show attaches the agent's view to a BannerContainer of matching size, resumes the
 * agent and reports the first show through onShown. hide pauses the agent and empties the
 * container, and destroy drops the callback and posts disposal of the agent. A click reports the
 * impression before the base click handling.
 */
internal class BannerContent(
    val agent: MediationBannerAgent,
    controller: MediationController
) : ContentAdBase(controller, null) {

    init {
        agent.setContentListener(this)
    }

    fun setLoadListener(listener: AgentListener?) {
        agent.setLoadListener(listener)
    }

    fun hide(container: BannerContainer) {
        // A null view also passes this check, so only an already hidden view skips the pause and
        // removal.
        if (agent.view?.visibility != View.GONE) {
            try {
                agent.log("Hidden agent", true)
                agent.pause()
            } catch (e: Throwable) {
                agent.warning("Exception on pause: $e")
            }
            agent.view?.visibility = View.GONE
            try {
                container.removeAllViewsInLayout()
            } catch (t: Throwable) {
                agent.warning("Remove all child: $t")
            }
        }
    }

    fun destroy() {
        // The callback is cleared at once so that no further events reach it. Listener removal and
        // disposal run later, from the posted task.
        callback = null
        CASHandler.post { disposeAgent(this) }
    }

    fun isRefreshPaused() = agent.refreshPaused.get()

    fun isRefreshable() = agent.refreshable

    fun notifyImpressionComplete() {
        try {
            agent.impressionComplete()
        } catch (t: Throwable) {
            agent.warning("Impression complete: $t")
        }
    }

    fun reportImpression() {
        reportImpression(agent)
    }

    fun show(container: BannerContainer): Boolean {
        val view = agent.view
        if (view == null) {
            agent.warning("Attached banner view are null")
            return false
        }
        // Sizes must match exactly, or nothing is attached.
        if (container.size != agent.size) {
            agent.warning("Size not match with required: ${container.size}")
            return false
        }
        // A view that is already a child of this container is left as is, and show returns true.
        if (view.parent != container) {
            ActivityUtils.removeFromParent(view)
            try {
                container.removeAllViews()
            } catch (t: Throwable) {
                agent.warning("Remove all child: $t")
            }

            try {
                view.visibility = View.VISIBLE
                container.addView(view)
                agent.resume()
                // onShown and the TryShow tracking happen only for the first show. Later
                // attachments only log.
                if (isShown) {
                    agent.log("Shown")
                } else {
                    onShown(agent)
                    trackAction(agent, "TryShow")
                }
            } catch (ex: Throwable) {
                agent.warning("Attach banner view: $ex")
                // A failed attach asks the container to load the next ad.
                container.loadNextAd()
                return false
            }
        }
        return true
    }

    override fun onClick(agent: MediationAgent) {
        // The impression is reported before the click unless it has already been reported.
        reportImpression(this.agent)
        super.onClick(agent)
    }

    private companion object Disposer {
        fun disposeAgent(content: BannerContent) {
            // Both listeners are cleared before disposal, so the agent cannot call back into this
            // content afterwards.
            content.agent.setLoadListener(null)
            content.agent.setContentListener(null)
            content.agent.safeDisposeAd()
        }
    }
}
