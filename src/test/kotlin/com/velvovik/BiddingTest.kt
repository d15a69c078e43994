/*
 * Bidding tests against a LocalAdServer on port 18089, set up with the prices 12.0 and 9.0 for the
 * two bid placements. They check the winner and the floor, a bid that never returns, and the price
 * and tracking of an ad shown from a bid.
 */
package com.velvovik

import com.velvovik.stubs.LocalAdServer
import com.vungle.warren.Vungle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    /**
     * Each test instance starts its own server, and stop closes it so that the port is free for
     * the next test.
     */
    private val server = LocalAdServer(18089, mapOf("INTER_BID_A" to 12.0, "INTER_BID_B" to 9.0)).start()

    @After
    fun stop() {
        server.stop()
    }

    @Test
    fun higherBidderWinsAndRaisesTheFloor() {
        val (_, manager) = startHost()
        val controller = manager.controller
        idleUntil { controller.biddingSettings.agent != null }
        val (a, b) = controller.biddingSettings.biddingUnits()
        // Status 3 with No bid is what BiddingUnit.onBidResponse sets for a null markup.
        assertEquals(3, b.statusCode)
        assertEquals("No bid", b.error)
        val agent = controller.findAgent(false)!!
        assertEquals("INTER_BID_A", agent.identifier)
        assertEquals(12.0, agent.cpm, 0.0)
        // The winning cpm also becomes the controller's floor.
        assertEquals(12.0, controller.floor, 0.0)
        assertTrue(Vungle.canPlayAd("INTER_BID_A", a.markup))
    }

    @Test
    fun bidThatNeverComesBackExpiresAndTheFlowGoesOn() {
        server.silent.add("INTER_BID_A")
        val (_, manager) = startHost()
        val controller = manager.controller
        val (a, _) = controller.biddingSettings.biddingUnits()
        idleUntil { a.statusCode == 2 }
        // A silent placement is still at 2 after 5 s and reaches 4 only after 25 s in total. Only
        // then does the flow go on to INTER_BID_B.
        idle(5000)
        assertEquals(2, a.statusCode)
        idle(20000)
        assertEquals(4, a.statusCode)
        idleUntil { controller.biddingSettings.agent != null }
        assertEquals("INTER_BID_B", controller.findAgent(false)!!.identifier)
    }

    @Test
    fun adShownFromABidReportsItsPriceAndIsTracked() {
        val (host, manager) = startHost { it.withManagerId("demo").withTestAdMode(false) }
        idleUntil { manager.controller.biddingSettings.agent != null }
        val events = Events()
        manager.showInterstitial(host.get(), events)
        idle()
        clickInDialog("close")
        assertEquals(1, events.shown.single().priceAccuracy)
        assertEquals("paid:12.0", events.list[1])
        idleUntil { server.events.size >= 2 }
        // The first event the server receives must be a TryShow that names the winning placement.
        assertTrue(server.events[0].contains("\"action\":\"TryShow\"") && server.events[0].contains("INTER_BID_A"))
    }
}
