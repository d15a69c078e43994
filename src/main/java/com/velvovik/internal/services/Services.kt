/*
 * Holds the SDK's process-wide state: the context service, managers by id, consent and privacy
 * settings, impression counts, event tracking, connectivity and revenue totals. A context service
 * must be set through setContextService or attachContext before contextService, privacy
 * preferences or connectivity are read, because contextService throws until then. Tasks postponed
 * while the consent flow presents wait in a list until onConsentFlowFinished posts them to the SDK
 * thread.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.velvovik.internal.bidding.postJson
import com.velvovik.internal.consent.ConsentManager
import com.velvovik.internal.impl.AdUnitSettings
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject
import java.text.DecimalFormat

/**
 * Process-wide state of the SDK.
 */
internal object Services {
    val managers = HashMap<String, AdUnitSettings>()
    private var service: ContextService? = null
    private val consent = ConsentManager()
    private val privacy = PrivacySettings()
    private val postponed = ArrayList<Runnable>()
    val adStatistics = AdStatistics()
    val eventTracker = EventTracker()
    val connectivity = Connectivity()
    val formatForPrice = DecimalFormat("0.000000")

    @Volatile
    var isTestMode: Boolean? = null

    @Volatile
    var isIntegrationTest: Boolean? = null
    var impressionDepth = 0
        private set
    var lifetimeRevenue = 0.0
        private set

    val contextService: ContextService
        get() = service ?: throw IllegalStateException("The SDK is not initialized")

    /**
     * False before a service is set, or when the service is not a ContextServiceImpl.
     */
    val isAppPaused: Boolean
        get() = (service as? ContextServiceImpl)?.isAppPaused == true

    fun setContextService(service: ContextService) {
        this.service = service
    }

    /**
     * If the current service is not a ContextServiceImpl, a new one replaces it with this activity
     * current, and it registers for activity callbacks.
     */
    fun attachContext(activity: Activity) {
        val current = service as? ContextServiceImpl
        if (current != null) current.attach(activity) else setContextService(ContextServiceImpl(activity.application, activity))
    }

    fun getAdUnitSettings(managerId: String): AdUnitSettings? = managers[managerId]

    fun isDebugMode(): Boolean = isTestMode == true

    fun privacy() = privacy

    fun consentManager() = consent

    /**
     * Listener of closed fullscreen ads; none is registered in this build.
     */
    fun hub(): AdsHub? = null

    /**
     * Each call counts one impression; e.g. calls with 0.5 and 0.25 leave depth 2 and revenue
     * 0.75.
     */
    fun recordRevenue(revenue: Double) {
        lifetimeRevenue += revenue
        impressionDepth++
    }

    /**
     * While the consent flow is presenting, the task waits for onConsentFlowFinished.
     */
    fun postponeUntilReady(task: Runnable): Boolean = synchronized(postponed) {
        // Returning false tells the caller to run the task now. A task postponed twice is kept
        // once.
        if (!consent.isPresenting) return false
        if (!postponed.contains(task)) postponed.add(task)
        true
    }

    fun onConsentFlowFinished() {
        // The list is copied and cleared under the lock, so each task is posted once and no post
        // happens while the lock is held.
        val tasks = synchronized(postponed) { postponed.toList().also { postponed.clear() } }
        tasks.forEach { CASHandler.post(it) }
    }

    fun interface AdsHub {
        fun onAdClosed()
    }
}

internal class PrivacySettings {
    /**
     * "gdpr", "ccpa" or null, from the configuration.
     */
    @Volatile
    var regulation: String? = null
    val taggedAudience: Int get() = CAS.settings.taggedAudience

    fun getUserConsent(): Int = CAS.settings.userConsent

    fun getPrivacyRegulation(): String? = regulation

    /**
     * Kept across runs: 1 accepted, 2 declined, 0 unknown.
     */
    fun getConsentFlowStatus(): Int = preferences().getInt("consent_flow_status", 0)

    fun setConsentFlowStatus(status: Int) {
        preferences().edit().putInt("consent_flow_status", status).apply()
    }

    /**
     * Throws while no context service is set.
     */
    private fun preferences() =
        Services.contextService.context.getSharedPreferences("cas_privacy", Context.MODE_PRIVATE)
}

internal class AdStatistics {
    private val counts = HashMap<String, Int>()

    /**
     * Revenue is reported in USD already.
     */
    fun conversionRate(): Double = 1.0

    fun register(ad: AdStatusHandler) = record(ad.adType.name, "Impression:" + ad.network)

    @Synchronized
    fun record(type: String, event: String) {
        // Keys join the type and event with a space. merge starts a key at 1 and adds 1 on each
        // later call.
        counts.merge("$type $event", 1, Int::plus)
    }

    @Synchronized
    fun count(type: String, event: String): Int = counts["$type $event"] ?: 0
}

internal class EventTracker {
    @Volatile
    var endpoint: String? = null

    /**
     * Sends the event to the configured tracking endpoint on the SDK thread; a failed send is
     * only logged.
     */
    fun track(agent: MediationAgent, action: String, trackingId: String?) {
        // With no endpoint, nothing is built or sent.
        val url = endpoint ?: return
        val event = JSONObject().put("trackingId", trackingId).put("network", agent.network)
            .put("unit", agent.identifier).put("action", action).put("cpm", agent.cpm)
        // The JSON is built on the caller's thread from the agent's current values; only the post
        // runs later.
        CASHandler.post {
            try {
                postJson(url, event.toString(), 5000)
            } catch (e: Exception) {
                Log.e("CAS.AI", "Tracking $action failed: $e")
            }
        }
    }
}

internal class Connectivity {
    fun isConnected(): Boolean {
        // With no ConnectivityManager the device counts as connected; with one, having no active
        // network means not connected.
        val manager = Services.contextService.context.getSystemService(ConnectivityManager::class.java)
            ?: return true
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
