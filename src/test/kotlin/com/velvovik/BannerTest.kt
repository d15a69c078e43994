/*
 * Banner container tests. They load a banner or a native ad into a container, serve a waiting
 * container from a queue, empty the container or show the last-page ad on failure, and refuse
 * containers whose size or manager don't match. Each test attaches a container as the host's
 * content view, with an Events listener. It drives the loopers with idle and compares the recorded
 * event strings. Loads are steered through the static Vungle.unfilled set of placements.
 */
package com.velvovik

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.adapters.vungle.VungleErrorMapper
import com.velvovik.internal.AdData
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.internal.mediation.BannerQueue
import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.vungle.warren.Vungle
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private val events = Events()

    /**
     * Both collections are static and persist from one test to the next. Clearing them stops an
     * earlier test's unfilled placements from failing this test's loads.
     */
    @Before
    fun fill() {
        Vungle.unfilled.clear()
        VungleErrorMapper.agentsByPlacement.clear()
    }

    /**
     * Returns the manager as well, because some tests build their own queue or extra containers
     * against it.
     */
    private fun container(size: AdSize = AdSize.BANNER): Pair<BannerContainer, com.velvovik.internal.impl.AdUnitSettings> {
        val (host, manager) = startHost()
        val container = BannerContainer(host.get(), manager, size)
        container.adListener = events
        host.get().setContentView(container)
        return container to manager
    }

    @Test
    fun bannerLoadsIntoTheContainerAndItsClickIsReported() {
        val (container, _) = container()
        container.loadNextAd()
        idle()
        assertEquals(1, container.childCount)
        // The click view is found by tag inside the loaded ad. The expected events are one show, a
        // paid event at the unit's 2.0 price, then the click.
        container.findViewWithTag<View>("click").performClick()
        idle()
        assertEquals(listOf("shown:Vungle", "paid:2.0", "clicked"), events.list)
    }

    @Test
    fun unitLoadedInTheLastPassServesTheWaitingContainer() {
        val (container, manager) = container()
        val units = AdData(listOf(UnitInfo("Vungle", "BANNER_TOP", 0, 2.0)))
        val queue = BannerQueue(AdType.Banner, units, floatArrayOf(), AdSize.BANNER).apply { setSettings(manager) }
        // The queue is driven from the SDK looper, so enqueue is posted there and idle runs it.
        CASHandler.post { queue.enqueue(container, null) }
        idle()
        assertEquals(listOf("shown:Vungle", "paid:2.0"), events.list)
        // The queue's own pass loaded the unit, so its configs must not be marked as failed.
        assertFalse(queue.configs.isLoadingFailed())
    }

    @Test
    fun nativeBannerIsLaidIntoANativeView() {
        // With BANNER_TOP unfilled, the ad that loads is native. It is laid into a CASNativeView
        // whose headline names NATIVE_TOP, and it pays 1.0.
        Vungle.unfilled.add("BANNER_TOP")
        val (container, _) = container()
        container.loadNextAd()
        idle()
        val view = container.getChildAt(0) as CASNativeView
        assertEquals("Title NATIVE_TOP", view.headlineView!!.text.toString())
        assertEquals(listOf("shown:Vungle", "paid:1.0"), events.list)
    }

    @Test
    fun failedLoadEmptiesTheContainerOrShowsTheLastPageAd() {
        Vungle.unfilled.addAll(listOf("BANNER_TOP", "NATIVE_TOP"))
        val (container, manager) = container()
        container.loadNextAd()
        // idleUntil keeps driving the loopers until the failure event has arrived.
        idleUntil { events.list.isNotEmpty() }
        assertEquals(listOf("failed:No fill"), events.list)
        assertEquals(0, container.childCount)

        // With last-page content set, the same failed load shows a LinearLayout whose first child
        // is the headline. It is reported as the LastPage network.
        manager.lastPageAdContent = LastPageAdContent("Our app", "Try it", "https://app.example")
        container.loadNextAd()
        idle()
        val headline = (container.getChildAt(0) as LinearLayout).getChildAt(0) as TextView
        assertEquals("Our app", headline.text.toString())
        assertEquals("shown:LastPage", events.list[1])
    }

    @Test
    fun containerOfAnotherSizeOrManagerIsNotServed() {
        val (container, manager) = container()
        val queue = manager.bannerQueue(AdSize.BANNER)
        // Both containers go to the manager's BANNER queue, one with another size and one with no
        // manager. Neither may get an ad or a child view.
        val wrongSize = BannerContainer(container.context, manager, AdSize.LEADERBOARD)
        val wrongManager = BannerContainer(container.context, null, AdSize.BANNER)
        CASHandler.post {
            queue.enqueue(wrongSize, null)
            queue.enqueue(wrongManager, null)
        }
        idle()
        assertTrue(!wrongSize.isAdReady && !wrongManager.isAdReady)
        assertEquals(0, wrongSize.childCount + wrongManager.childCount)
    }
}
