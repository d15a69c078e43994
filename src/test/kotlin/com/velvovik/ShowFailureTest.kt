/*
 * Show-failure tests with every interstitial and rewarded placement unfilled. They check the
 * failure message and the statistics counter for each cause. They also check the last-page
 * fallback and the integration-test dialog that lists each unit's error.
 */
package com.velvovik

import android.app.Activity
import android.net.ConnectivityManager
import com.velvovik.internal.AdData
import com.velvovik.internal.content.ContentAd
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.internal.services.Services
import com.vungle.warren.Vungle
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShowFailureTest {

    @Before
    fun noFill() {
        // Set in Before so the placements are unfilled before startHost begins loading.
        Vungle.unfilled.addAll(listOf("INTER_HIGH", "INTER_LOW", "REWARDED_MAIN"))
    }

    private fun failure(show: (Events) -> Unit): String {
        val events = Events()
        show(events)
        idle()
        // single() fails the test if the show produced no event or more than one.
        return events.list.single()
    }

    @Test
    fun nothingLoadedFailsWithTheReason() {
        val (host, manager) = startHost()
        val activity: Activity = host.get()
        val controller = manager.controller
        // Waits until both the waterfall and bidding have failed, so that the show finds nothing
        // loaded rather than a load still running.
        idleUntil { controller.configs.isLoadingFailed() && controller.biddingSettings.isBiddingFailed() }

        assertEquals("failed:Ad is not ready", failure { manager.showInterstitial(activity, it) })
        assertEquals(1, Services.adStatistics.count("Interstitial", "NoFill"))

        // Clearing the active network turns the same show into a No internet connection failure,
        // counted as NoNet.
        shadowOf(activity.application.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("failed:No internet connection", failure { manager.showInterstitial(activity, it) })
        assertEquals(1, Services.adStatistics.count("Interstitial", "NoNet"))

        // A controller over empty AdData has no units, which gives Invalid configuration and the
        // NoConfig counter.
        val empty = MediationController(AdType.Interstitial, AdData(), FloatArray(0), null)
        empty.setSettings(manager)
        assertEquals("failed:Invalid configuration", failure { ContentAd(empty, it).show(activity) })
        assertEquals(1, Services.adStatistics.count("Interstitial", "NoConfig"))

        // This controller was never asked to load, so the message is Ad is not ready but the
        // counter is Loading, not NoFill.
        val waiting = MediationController(AdType.Interstitial, AdData(listOf(UnitInfo("Vungle", "INTER_LOW", 0, 4.0))), FloatArray(0), null)
        waiting.setSettings(manager)
        assertEquals("failed:Ad is not ready", failure { ContentAd(waiting, it).show(activity) })
        assertEquals(1, Services.adStatistics.count("Interstitial", "Loading"))
    }

    @Test
    fun lastPageAdIsShownWhenNothingIsLoaded() {
        val (host, manager) = startHost()
        // With last-page content, a rewarded show with nothing loaded opens the LastPage dialog,
        // pays 0.0 and closes on dismiss. No complete event is reported.
        manager.lastPageAdContent = LastPageAdContent("Our app", "Try it", "https://app.example")
        val events = Events()
        manager.showRewardedAd(host.get(), events)
        idle()
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertEquals(listOf("shown:LastPage", "paid:0.0", "closed"), events.list)
    }

    @Test
    fun integrationTestListsTheUnitsWhenNothingIsLoaded() {
        val (host, manager) = startHost()
        val controller = manager.controller
        idleUntil { controller.configs.isLoadingFailed() && controller.biddingSettings.isBiddingFailed() }
        // The flag makes the show open an alert titled with the manager id and the ad type. It
        // lists each waterfall unit and each bid unit with its error.
        Services.isIntegrationTest = true
        val events = Events()
        manager.showInterstitial(host.get(), events)
        idle()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("demo Interstitial", dialog.title)
        assertEquals(listOf("Vungle INTER_HIGH: Error No fill", "Vungle INTER_LOW: Error No fill",
            "Bid Vungle INTER_BID_A: Error No bid", "Bid Vungle INTER_BID_B: Error No bid"), dialog.items.map { it.toString() })
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        // Dismissing the alert reports a show with an empty network, 0.0 paid, then complete and
        // closed.
        assertEquals(listOf("shown:", "paid:0.0", "complete", "closed"), events.list)
    }
}
