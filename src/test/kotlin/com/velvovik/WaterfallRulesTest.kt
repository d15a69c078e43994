/*
 * Waterfall rule tests. A unit that never answers times out, and a unit below the floor ends the
 * pass. A second banner agent of one placement waits for the first agent's impression to complete.
 * controllerOf builds an interstitial MediationController over the given units and floors, bound
 * to a started manager.
 */
package com.velvovik

import com.velvovik.internal.AdData
import com.velvovik.internal.mediation.AgentListener
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.mediation.PendingMediationUnit
import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WaterfallRulesTest {

    @Test
    fun unitThatNeverAnswersTimesOut() {
        val (_, manager) = startHost()
        // A placement the network has not loaded yet, so its answer waits on the main looper.
        val controller = controllerOf(manager, floatArrayOf(), UnitInfo("Vungle", "BANNER_BID", 0, 1.0))
        // Only the SDK looper is driven here, so the answer waiting on the main looper never
        // arrives and only the timeout can end the request.
        val sdk = shadowOf(CASHandler.sdk.looper)
        CASHandler.post { controller.loadNextAd() }
        sdk.idle()
        assertEquals(2, controller.configs.units[0].statusCode)
        // After 5 s the unit is still at 2. After 25 s in total it is at 4 with the error Timeout.
        sdk.idleFor(Duration.ofMillis(5000))
        assertEquals(2, controller.configs.units[0].statusCode)
        sdk.idleFor(Duration.ofMillis(20000))
        assertEquals(4, controller.configs.units[0].statusCode)
        assertEquals("Timeout", controller.configs.units[0].error)
    }

    @Test
    fun unitUnderTheFloorEndsThePass() {
        val (_, manager) = startHost()
        // INTER_LOW at 4.0 is below the floor of 5. The test expects the pass to stop with
        // units[1] still pending, no agent found and loading marked failed.
        val controller = controllerOf(
            manager, floatArrayOf(5f),
            UnitInfo("Vungle", "INTER_LOW", 1, 4.0), UnitInfo("Vungle", "INTER_HIGH", 0, 8.0)
        )
        CASHandler.post { controller.loadNextAd() }
        idle()
        assertTrue(controller.configs.units[1] is PendingMediationUnit)
        assertNull(controller.findAgent(false))
        assertTrue(controller.configs.isLoadingFailed())
    }

    @Test
    fun secondBannerOfAPlacementWaitsForTheFirstImpression() {
        val (_, manager) = startHost()
        val queue = manager.bannerQueue(AdSize.BANNER)
        val adapter = AdapterRegistry.findAdapter("Vungle")!!
        val results = ArrayList<String>()
        // Builds a banner agent for BANNER_TOP straight from the Vungle adapter, bound to the
        // queue's configs at price 2.0. It records load results as strings.
        fun agent(): MediationBannerAgent {
            val info = UnitInfo("Vungle", "BANNER_TOP", 0, 2.0)
            return (adapter.initBanner(info, AdSize.BANNER) as MediationBannerAgent).apply {
                initManager(queue.configs, 2.0, info)
                setLoadListener(object : AgentListener {
                    override fun onLoaded(agent: MediationAgent) { results.add("loaded") }
                    override fun onFailedToLoad(agent: MediationAgent) { results.add("failed:" + agent.error) }
                })
            }
        }
        val first = agent()
        first.beginRequest()
        idle()
        assertNotNull(first.view)
        val second = agent()
        // While the first agent is loaded, the second request fails with Instance already
        // presenting or loading. Four seconds later, requests are still not allowed.
        second.beginRequest()
        idle()
        assertEquals(listOf("loaded", "failed:Instance already presenting or loading"), results)
        idle(4000)
        assertFalse(second.isRequestAllowed)
        // Completing the first impression and waiting 1 s lets the second request load and cache
        // its ad.
        first.impressionComplete()
        idle(1000)
        second.beginRequest()
        idle()
        assertEquals("loaded", results.last())
        assertTrue(second.isAdCached)
    }

    private fun controllerOf(manager: com.velvovik.internal.impl.AdUnitSettings, floors: FloatArray, vararg units: UnitInfo) =
        MediationController(AdType.Interstitial, AdData(units.toList()), floors, null).apply { setSettings(manager) }
}
