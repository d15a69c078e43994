/*
 * The constructor registers the manager, applies the builder's consent and test settings, starts
 * the adapters and creates placeholder controllers for enabled interstitial and rewarded formats.
 * It then queues readConfiguration on the SDK handler. readConfiguration loads the JSON asset and
 * replaces every controller and banner queue with one built from the configured units and floors.
 * It then notifies completion listeners on the main thread and tells each rebuilt controller it is
 * ready. A show looks up the format's controller and fails with code 1002 when that format was
 * never enabled.
 */
package com.velvovik.internal.impl

import android.app.Activity
import com.velvovik.internal.ActivityUtils
import com.velvovik.internal.AdData
import com.velvovik.internal.ManagerConfig
import com.velvovik.internal.content.ContentAd
import com.velvovik.internal.content.ContentEventNotifier
import com.velvovik.internal.mediation.BannerQueue
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject

/**
 * The manager an app gets: reads its configuration on the SDK thread and loads each enabled format.
 */
class AdUnitSettings(builder: ManagerBuilderImpl) : MediationManager {
    override val managerID = builder.managerIdentifier
    /**
     * A bit mask tested with AdType.toFlag; for example, 6 enables interstitial and rewarded but
     * not banner.
     */
    private val adTypes = builder.adFormats
    /**
     * Drained once by readConfiguration; listeners added after that are not called by it.
     */
    val completionListeners: MutableCollection<InitializationListener> = ArrayList()
    override var lastPageAdContent: LastPageAdContent? = null

    @Volatile
    var isInitialized = false
        private set
    /**
     * Starts empty, so reads made before loading get defaults: no units, no floors and
     * consentFlowMode 1.
     */
    internal var config = ManagerConfig(JSONObject())
        private set
    private var initError: String? = null
    private val controllers = HashMap<AdType, MediationController>()
    private val bannerQueues = HashMap<AdSize, BannerQueue>()

    /**
     * The interstitial controller, which takes impressions redirected from rewarded ads.
     */
    internal val controller: MediationController
        get() = synchronized(controllers) { controllers.getValue(AdType.Interstitial) }

    init {
        builder.completionListeners?.let { completionListeners.add(it) }
        // Registered first, because adapters such as VungleAdapter find the configuration through
        // CAS.manager.
        Services.managers[managerID] = this
        CAS.manager = this
        Services.consentManager().updateFlow(builder.flow)
        Services.isTestMode = builder.isTestAdMode
        AdapterRegistry.initialize(Services.contextService.application)
        for (type in arrayOf(AdType.Interstitial, AdType.Rewarded)) {
            // Placeholders with empty data and no floors, so show can find a controller before the
            // configuration arrives; readConfiguration replaces them.
            if (isEnabled(type)) controllers[type] = MediationController(type, AdData(), FloatArray(0), null)
                .also { it.setSettings(this) }
        }
        // The constructor returns before the asset is read, so the caller first gets a manager
        // whose controllers are still placeholders.
        CASHandler.post { readConfiguration() }
    }

    private fun readConfiguration() {
        try {
            val text = Services.contextService.context.assets.open("$managerID.json")
                .bufferedReader().use { it.readText() }
            config = ManagerConfig(JSONObject(text))
        } catch (e: Exception) {
            // On failure, the empty config and the placeholders stay in place; listeners are still
            // called, with this message as their error.
            initError = "Configuration of $managerID is not available: $e"
        }
        val ready = ArrayList<MediationController>()
        if (initError == null) {
            Services.isIntegrationTest = config.integrationTest
            Services.eventTracker.endpoint = config.trackingEndpoint
            Services.privacy().regulation = config.privacyRegulation
            synchronized(controllers) {
                for ((type, controller) in controllers) {
                    // Each existing key gets the result of create; the iteration writes only
                    // existing keys, never adding or removing any.
                    controllers[type] = controller.create(config.data(type), config.floors(type))
                        .also { it.setSettings(this) }
                }
                // Collected under the lock, but onReady is called only after the listeners have
                // been queued, outside any lock.
                ready.addAll(controllers.values)
            }
            synchronized(bannerQueues) {
                for ((size, queue) in bannerQueues) {
                    bannerQueues[size] = queue.copyWith(config.data(AdType.Banner), config.floors(AdType.Banner))
                }
                ready.addAll(bannerQueues.values)
            }
            // Reached only on success; a failed read leaves isInitialized false and skips the
            // consent manager.
            isInitialized = true
            Services.consentManager().onManagerReady(this)
        }
        val listeners = synchronized(completionListeners) {
            // Copied and cleared under the lock, so each listener is called at most once.
            completionListeners.toList().also { completionListeners.clear() }
        }
        val result = getInitialConfiguration(initError)
        // Listeners are queued for the main thread, and the onReady calls follow on the current
        // thread without waiting for them.
        CASHandler.main { listeners.forEach { it.onCASInitialized(result) } }
        ready.forEach { it.onReady() }
    }

    /**
     * The country code is always null and consent-required is always false here.
     */
    fun getInitialConfiguration(error: String?) = InitialConfiguration(error, this, null, false)

    fun isEnabled(type: AdType) = adTypes and type.toFlag() != 0

    /**
     * The banner queue of one size, made on first use.
     */
    internal fun bannerQueue(size: AdSize): BannerQueue = synchronized(bannerQueues) {
        // The first call for a size creates its queue. Before loading, the queue has no units and
        // is rebuilt by readConfiguration; after loading, it gets the banner data at once.
        bannerQueues.getOrPut(size) {
            val data = if (isInitialized) config.data(AdType.Banner) else AdData()
            BannerQueue(AdType.Banner, data, config.floors(AdType.Banner), size).also { it.setSettings(this) }
        }
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        show(AdType.Interstitial, activity, callback)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        show(AdType.Rewarded, activity, callback)
    }

    private fun show(type: AdType, activity: Activity, callback: AdCallback?) {
        // A format that was not enabled at construction has no controller and fails at once with
        // 1002.
        val controller = synchronized(controllers) { controllers[type] }
            ?: return ContentEventNotifier(callback).dispatch(3, ActivityUtils.text(1002))
        val content = ContentAd(controller, callback)
        // Only interstitials pass through canShowInterstitial; when that returns false, nothing is
        // shown from here.
        if (type != AdType.Interstitial || content.canShowInterstitial()) content.show(activity)
    }
}
