/*
 * Keeps banner containers of one ad size waiting for a banner ad and gives them content as
 * mediation results arrive. The containers are held weakly, and only those whose manager equals
 * this controller's settings are served. enqueue tidies the queue, checks the new container, adds
 * it and starts a load. onLoaded gives the loaded agent's view to the first live matching
 * container taken from the end of the queue. onLoadFailed gives each matching container last-page
 * content or an empty result. copyWith moves waiting containers to a new queue built with new data
 * and floors.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.AdData
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.content.BannerContent
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.internal.lastpagead.LastPageAgent
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationBannerAgent
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import java.lang.ref.WeakReference

internal class BannerQueue(
    type: AdType,
    data: AdData,
    floors: FloatArray,
    override val adSize: AdSize
) : MediationController(type, data, floors, adSize) {

    /**
     * Weak references let a container that is no longer used elsewhere be collected; cleared
     * entries are skipped or dropped whenever the queue is walked.
     */
    private val loadQueue = ArrayList<WeakReference<BannerContainer>>()


    override fun create(data: AdData, floors: FloatArray): MediationController {
        return copyWith(data, floors)
    }

    override val logName: String
        get() = "Banner$adSize"

    override fun onLoaded() {
        super.onLoaded()

        // Containers are popped from the end, so the most recently queued one is served first;
        // cleared references are dropped silently.
        while (true) {
            val container = loadQueue.removeLastOrNull() ?: break
            val banner = container.get() ?: continue

            if (
                banner.size != adSize
                || banner.manager != getSettings()
            ) {
                // skip invalid view
                Log.println(
                    Log.WARN,
                    "CAS.AI",
                    logName + " Invalid view removed from queue with size ${banner.size} and manager ${banner.manager?.managerID}"
                )
                // A container whose size or manager no longer matches leaves the queue for good
                // and is asked to load its next ad itself.
                banner.loadNextAd()
                continue
            }
            // Only a MediationBannerAgent with a non-null view can be shown; an agent without a
            // view is given an error delay of 120000 ms, two minutes, and disposed.
            val bannerAgent = findAgent(true) as? MediationBannerAgent
            if (bannerAgent != null) {
                if (bannerAgent.view != null) {
                    banner.onBannerReady(BannerContent(bannerAgent, this))
                    // When other containers are still waiting after one is served, another load is
                    // started for them.
                    if (loadQueue.isNotEmpty()) {
                        updateQueueState()
                        loadQueuedAd()
                    }
                    return
                } else {
                    bannerAgent.warning("Show failed: view is Null")
                    bannerAgent.setErrorDelay("View is Null", 120000)
                    bannerAgent.safeDisposeAd()
                }
            } else {
                Log.println(Log.WARN, "CAS.AI", logName + " Loaded invalid banner")
            }
            // If no usable agent was found, the popped container goes back through enqueue, which
            // checks it again and starts a new load.
            enqueue(banner, null)
            return
        }
        // This point is reached only when the queue ran empty without a live matching container.
        if (Services.isDebugMode()) {
            Log.println(Log.DEBUG, "CAS.AI", logName + " Loaded but listener of Banner Container is not found")
        }
    }

    override fun onReady() {
        if (loadQueue.isNotEmpty()) {
            loadQueuedAd()
        }
    }

    /**
     * Popping from the end and appending to the new queue reverses the order: [A, B] becomes [B,
     * A]. The new queue's enqueue checks each container's size and manager again.
     */
    fun copyWith(data: AdData, floors: FloatArray): BannerQueue {
        val newQueue = BannerQueue(adType, data, floors, adSize)
        newQueue.setSettings(getSettings())
        while (true) {
            val container = loadQueue.removeLastOrNull() ?: break
            val banner = container.get() ?: continue
            newQueue.enqueue(banner, null)
        }
        releaseQueue()
        return newQueue
    }

    override fun onLoadFailed(code: Int) {
        super.onLoadFailed(code)
        val error = AdError(code)
        val lastPage = getSettings()?.lastPageAdContent
        // notLoadedContainers is the write index of an in-place compaction. For [A autoload, B
        // other manager, C autoload], A stays at 0, B is skipped, C moves to 1 and the tail is
        // trimmed, giving [A, C].
        var notLoadedContainers = 0

        for (index in loadQueue.indices) {
            val container = loadQueue[index].get() ?: continue
            if (container.manager != getSettings()) continue
            var tryLoadNext = false

            if (container.size == adSize) {
                if (lastPage != null) {
                    // A failure while building last-page content is logged, so the remaining
                    // containers are still handled.
                    try {
                        val agent = LastPageAgent(container.context, lastPage, configs)
                        container.onBannerReady(BannerContent(agent, this))
                    } catch (t: Throwable) {
                        ErrorLogger.logError(t, "Banner LastPage impression error: ", "CAS.AI", t)
                    }
                } else {
                    container.onBannerEmpty(error)
                }
                // Only containers of the matching size with autoload enabled stay queued; cleared
                // ones, those of other managers and those of other sizes are dropped.
                tryLoadNext = container.isAutoloadEnabled
            }

            if (tryLoadNext) {
                if (notLoadedContainers != index) {
                    loadQueue[notLoadedContainers] = loadQueue[index]
                }
                notLoadedContainers++
            }
        }

        if (notLoadedContainers < loadQueue.size) {
            // Removing from the last index down keeps the indices still to be visited valid.
            for (i in loadQueue.lastIndex downTo notLoadedContainers) {
                loadQueue.removeAt(i)
            }
        }
    }

    fun enqueue(container: BannerContainer, content: BannerContent?) {
        // This uses the same compaction as onLoadFailed. It drops cleared references, containers
        // of other managers and any earlier entry for this container, so a container is queued at
        // most once.
        var notLoadedContainers = 0
        for (index in loadQueue.indices) {
            val banner = loadQueue[index].get() ?: continue
            if (banner.manager == getSettings()
                && banner != container
            ) {
                if (notLoadedContainers != index) {
                    loadQueue[notLoadedContainers] = loadQueue[index]
                }
                notLoadedContainers++
            }
        }

        if (notLoadedContainers < loadQueue.size) {
            for (i in loadQueue.lastIndex downTo notLoadedContainers) {
                loadQueue.removeAt(i)
            }
        }

        // A container rejected here stays out of the queue, because any earlier entry for it was
        // removed above.
        if (container.size != adSize) {
            Log.println(Log.WARN, "CAS.AI", logName + " Try load not match ad size")
            return
        }

        val settings = getSettings()
        if (settings == null || container.manager != settings) {
            Log.println(Log.WARN, "CAS.AI", logName + " Try load not match mediation manager")
            return
        }
        content?.notifyImpressionComplete()

        // The container is added before the enabled check, so it stays queued even after it gets
        // the empty result with code 1002.
        loadQueue.add(WeakReference(container))

        if (!settings.isEnabled(AdType.Banner)) {
            container.onBannerEmpty(AdError(1002))
            return
        }

        val context = container.context
        if (context != null) {
            prepare(context)
        }
        // While the container has no ad ready and units or networks are configured, last-page
        // content from the settings is shown if there is any.
        if (!container.isAdReady
            && (configs.units.isNotEmpty() || data.networks.isNotEmpty())
        ) {
            val lastPage = settings.lastPageAdContent
            if (lastPage != null) {
                try {
                    val agent = LastPageAgent(container.context, lastPage, configs)
                    container.onBannerReady(BannerContent(agent, this))
                } catch (t: Throwable) {
                    ErrorLogger.logError(t, "Banner LastPage impression error: ", "CAS.AI", t)
                }
            }
        }

        updateQueueState()
        loadQueuedAd()
    }
}
