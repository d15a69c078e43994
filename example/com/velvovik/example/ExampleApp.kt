/*
 * Runs the SDK end to end under Robolectric. ExampleActivity builds a test-mode manager with a
 * consent flow and adds a banner container. The test then drives the consent dialog, an
 * interstitial, a rewarded ad and a banner load against a local ad server. Printer logs every
 * callback, so the sequence of events shows up in the test output. Each step is followed by run,
 * which pumps the main and SDK loopers so posted work finishes before the next step starts.
 */
package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.stubs.LocalAdServer
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The app's part: one activity with a test-mode manager and a banner.
 */
class ExampleActivity : Activity() {
    lateinit var manager: MediationManager
    lateinit var banner: BannerContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(layout)
        // initialize returns at once; the completion listener prints later, after the
        // configuration has been read on the SDK handler.
        manager = CAS.buildManager()
            .withTestAdMode(true)
            .withConsentFlow(ConsentFlow().withDismissListener { println("Consent flow dismissed, status $it") })
            .withCompletionListener { println("Manager ${it.manager.managerID} initialized, error: ${it.error}") }
            .initialize(this)
        // The container is given this manager, so its banner loads go through the same
        // configuration.
        banner = BannerContainer(this, manager, AdSize.BANNER)
        banner.adListener = Printer("Banner")
        layout.addView(banner)
    }
}

/**
 * Overrides all six callbacks, including revenue, so every event of a format is printed with its
 * name as prefix.
 */
class Printer(private val name: String) : AdPaidCallback {
    override fun onShown(ad: AdStatusHandler) = println("$name shown: ${ad.network} ${ad.identifier}, cpm ${ad.cpm}")
    override fun onAdRevenuePaid(ad: AdStatusHandler) = println("$name paid: ${ad.cpm} (accuracy ${ad.priceAccuracy})")
    override fun onShowFailed(message: String) = println("$name failed: $message")
    override fun onClicked() = println("$name clicked")
    override fun onComplete() = println("$name completed")
    override fun onClosed() = println("$name closed")
}

/**
 * Robolectric is the host: it runs the activity, and the loopers are driven by hand.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    private fun run(seconds: Long = 0) {
        // Loops for about 300 ms of real time, idling both loopers every 20 ms, because work
        // posted from background threads, such as bid replies, arrives later than one idle pass.
        val end = System.currentTimeMillis() + 300
        do {
            // With seconds above zero the fake clock moves forward on every pass, so delayed jobs
            // such as timeouts can fire within the loop.
            if (seconds > 0) ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(CASHandler.sdk.looper).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun tap(tag: String) {
        // Clicks the view with this tag in the newest dialog; this throws if the dialog has no
        // window or no such view.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>(tag).performClick()
        run()
    }

    @Test
    fun main() {
        // Port 18089 with two bids keyed by name; the server is stopped in finally even when a
        // step throws.
        val server = LocalAdServer(18089, mapOf("INTER_BID_A" to 12.0, "REWARDED_BID" to 3.0)).start()
        try {
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            run()
            val consent = ShadowDialog.getLatestDialog()
            // The safe call prints null when the dialog has no body view.
            println("Consent dialog: " + consent.findViewById<TextView>(R.id.cas_consent_body)?.text)
            consent.findViewById<View>(R.id.cas_consent_accept)!!.performClick()
            // run(1) also advances the clock, so delayed work that follows the consent answer can
            // run.
            run(1)

            activity.manager.showInterstitial(activity, Printer("Interstitial"))
            run()
            tap("click")
            tap("close")

            activity.manager.showRewardedAd(activity, Printer("Rewarded"))
            run()
            tap("close")

            activity.banner.loadNextAd()
            run()
            // Prints the class name of the container's first child, or null when no view was
            // added.
            println("Banner view: " + activity.banner.getChildAt(0)?.javaClass?.simpleName)
        } finally {
            server.stop()
        }
    }
}
