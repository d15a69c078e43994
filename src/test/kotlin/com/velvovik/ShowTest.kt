/*
 * Show tests for interstitial and rewarded ads on the demo test-mode manager, plus the Events
 * recorder and clickInDialog helper that other tests share. Events appends one string per
 * callback, so each test compares the whole ordered list. The tests cover a normal impression and
 * rewarded completion. They also cover the failures for a paused app, a launcher restart,
 * unreachable tracking, a second show and the impression interval.
 */
package com.velvovik

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import com.velvovik.internal.services.Services
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Records each event of one impression.
 */
class Events : AdPaidCallback {
    /**
     * Strings such as shown:Vungle or paid:8.0 let one assertEquals check both the callbacks and
     * their order.
     */
    val list = ArrayList<String>()
    /**
     * Keeps each shown handler, for checks on fields the strings leave out, such as priceAccuracy.
     */
    val shown = ArrayList<AdStatusHandler>()

    override fun onShown(ad: AdStatusHandler) {
        shown.add(ad)
        list.add("shown:" + ad.network)
    }
    override fun onAdRevenuePaid(ad: AdStatusHandler) { list.add("paid:" + ad.cpm) }
    override fun onShowFailed(message: String) { list.add("failed:$message") }
    override fun onClicked() { list.add("clicked") }
    override fun onComplete() { list.add("complete") }
    override fun onClosed() { list.add("closed") }
}

/**
 * Clicks the view with the tag in the latest dialog.
 */
fun clickInDialog(tag: String) {
    // Looks the view up by tag, such as click or close, in the dialog window's decor view, then
    // idles so the callbacks have run.
    ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>(tag).performClick()
    idle()
}

@RunWith(RobolectricTestRunner::class)
class ShowTest {

    @Test
    fun interstitialIsShownClickedAndClosedThenTheNextLoads() {
        val (host, manager) = startHost()
        val events = Events()
        manager.showInterstitial(host.get(), events)
        idle()
        clickInDialog("click")
        clickInDialog("close")
        assertEquals(listOf("shown:Vungle", "paid:8.0", "clicked", "complete", "closed"), events.list)
        // After the close, the controller already has the next agent loaded.
        assertNotNull(manager.controller.findAgent(false))
    }

    @Test
    fun rewardedAdReportsCompletion() {
        val (host, manager) = startHost()
        val events = Events()
        manager.showRewardedAd(host.get(), events)
        idle()
        clickInDialog("close")
        assertEquals(listOf("shown:Vungle", "paid:6.0", "complete", "closed"), events.list)
    }

    @Test
    fun showWhileTheAppIsInTheBackgroundFails() {
        val (host, manager) = startHost()
        // Pausing and stopping the host puts the app in the background, so the show fails with
        // Application is paused.
        host.pause().stop()
        val events = Events()
        manager.showInterstitial(host.get(), events)
        idle()
        assertEquals(listOf("failed:Application is paused"), events.list)
    }

    @Test
    fun managerBuiltAfterTheActivityResumedShows() {
        Services.managers.clear()
        CAS.settings.userConsent = 1
        // setup() resumes the activity before any manager exists, so the manager has to work with
        // an activity that is already resumed.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = CAS.buildManager().withTestAdMode(true).initialize(activity)
        idle()
        val events = Events()
        manager.showInterstitial(activity, events)
        idle()
        assertEquals(listOf("shown:Vungle", "paid:8.0"), events.list)
        clickInDialog("close")
    }

    @Test
    fun launcherRestartDuringAnImpressionFailsItTwoSecondsLater() {
        val (host, manager) = startHost()
        val activity = host.get()
        // Makes the activity a single-task launcher entry and then restarts it during the
        // impression. At 1.5 s nothing has failed yet; by 2.5 s the impression fails with Internal
        // error.
        activity.intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(activity.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = activity.componentName.className
            packageName = activity.packageName
            launchMode = ActivityInfo.LAUNCH_SINGLE_TASK
        })
        val events = Events()
        manager.showInterstitial(activity, events)
        idle()
        host.pause().stop().restart().resume()
        idle(1500)
        assertEquals(listOf("shown:Vungle", "paid:8.0"), events.list)
        idle(1000)
        assertEquals(listOf("shown:Vungle", "paid:8.0", "failed:Internal error"), events.list)
    }

    @Test
    fun unreachableTrackingEndpointCostsOnlyTheEvent() {
        val (host, manager) = startHost()
        // With test mode off, tracking goes to an endpoint nothing serves. Two impressions in a
        // row must still report every callback.
        Services.isTestMode = false
        repeat(2) {
            val events = Events()
            manager.showInterstitial(host.get(), events)
            idle()
            clickInDialog("close")
            assertEquals(listOf("shown:Vungle", "paid:8.0", "complete", "closed"), events.list)
        }
    }

    @Test
    fun secondShowWhileOneIsDisplayedFails() {
        val (host, manager) = startHost()
        manager.showInterstitial(host.get(), Events())
        idle()
        val second = Events()
        manager.showInterstitial(host.get(), second)
        idle()
        // The first dialog is still open, so the second show fails at once.
        assertEquals(listOf("failed:Another ad is already displayed"), second.list)
        clickInDialog("close")
    }

    @Test
    fun showInsideTheInterstitialIntervalFails() {
        val (host, manager) = startHost()
        manager.showInterstitial(host.get(), Events())
        idle()
        clickInDialog("close")
        // A 60 s interval right after an impression blocks the next interstitial. The finally
        // block resets it, because CAS.settings is shared with later tests.
        CAS.settings.interstitialInterval = 60
        try {
            val second = Events()
            manager.showInterstitial(host.get(), second)
            idle()
            assertEquals(listOf("failed:Interval between impressions has not yet passed"), second.list)
        } finally {
            CAS.settings.interstitialInterval = 0
        }
    }
}
