/*
 * Consent dialog tests. The first manager presents the dialog, and accept and decline store
 * statuses 1 and 2. They also cover the form mode, a disabled mode, a flow with no activity, and a
 * waterfall held while the dialog is up. startHost(consent = 0) leaves consent unanswered so that
 * the dialog can appear.
 */
package com.velvovik

import android.app.Activity
import android.preference.PreferenceManager
import android.widget.TextView
import com.velvovik.internal.AdData
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.mediation.PendingMediationUnit
import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.internal.services.Services
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Clicks a view of the latest dialog by resource id, then idles so the dismiss listener has run
 * before the assertions.
 */
private fun clickById(id: Int) {
    ShadowDialog.getLatestDialog().findViewById<TextView>(id)!!.performClick()
    idle()
}

@RunWith(RobolectricTestRunner::class)
class ConsentTest {

    @Test
    fun firstManagerPresentsTheDialogAndAcceptStoresOne() {
        val statuses = ArrayList<Int>()
        // Giving the first manager a consent flow is enough for the dialog to show during
        // startHost.
        startHost(consent = 0) { it.withConsentFlow(ConsentFlow().withDismissListener { statuses.add(it) }) }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        clickById(R.id.cas_consent_accept)
        assertEquals(listOf(1), statuses)
        assertEquals(1, Services.privacy().getConsentFlowStatus())
    }
}

@RunWith(RobolectricTestRunner::class)
class ConsentRulesTest {
    private val statuses = ArrayList<Int>()

    private fun showOnDemand(activity: Activity?, mode: Int = 1) {
        // Sets the private mode field by reflection. These tests use 1 for the default dialog, 2
        // for the UMP form test and 0 for the disabled test.
        Services.consentManager().javaClass.getDeclaredField("mode").apply { isAccessible = true }
            .setInt(Services.consentManager(), mode)
        ConsentFlow().withUIContext(activity).withDismissListener { statuses.add(it) }.show()
        idle()
    }

    @Test
    fun declineStoresTwoAndReadsDoNotSellUnderCcpa() {
        val (host, _) = startHost(consent = 0)
        // Under the ccpa regulation, the decline button shows the do-not-sell string.
        Services.privacy().regulation = "ccpa"
        showOnDemand(host.get())
        val decline = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.cas_consent_decline)!!
        assertEquals(host.get().getString(R.string.cas_consent_do_not_sell), decline.text.toString())
        clickById(R.id.cas_consent_decline)
        assertEquals(listOf(2), statuses)
        assertEquals(2, Services.privacy().getConsentFlowStatus())
    }

    @Test
    fun umpFormFinishesWithTheStatusOfTheStoredVendorConsents() {
        val (host, _) = startHost(consent = 0)
        showOnDemand(host.get(), mode = 2)
        clickInDialog("do_not_consent")
        // Refusing in the form stores "0" as IABTCF_VendorConsents in the default shared
        // preferences, and the listener gets 2.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(host.get()).getString("IABTCF_VendorConsents", null))
        assertEquals(listOf(2), statuses)
    }

    @Test
    fun disabledFlowCallsTheListenerAtOnce() {
        val (host, _) = startHost(consent = 0)
        showOnDemand(host.get(), mode = 0)
        // A disabled flow reports 0 at once and never starts presenting.
        assertEquals(listOf(0), statuses)
        assertFalse(Services.consentManager().isPresenting)
    }

    @Test
    fun flowWithoutActivityWaitsForTheNextResumedOne() {
        val (host, _) = startHost(consent = 0)
        // The host is destroyed, so no activity is resumed when the flow is shown with a null UI
        // context.
        host.pause().stop().destroy()
        showOnDemand(null)
        val before = ShadowDialog.getLatestDialog()
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog !== before && dialog.isShowing)
        // The waiting presenter takes the next resumed activity as its UI context.
        assertSame(next, Services.consentManager().presenter!!.flow.uiContext)
    }

    @Test
    fun waterfallRequestWaitsWhileTheDialogIsUp() {
        val (host, manager) = startHost(consent = 0)
        showOnDemand(host.get())
        val controller = MediationController(AdType.Interstitial, AdData(listOf(UnitInfo("Vungle", "INTER_LOW", 0, 4.0))), FloatArray(0), null)
        controller.setSettings(manager)
        CASHandler.post { controller.loadNextAd() }
        idle()
        // While the dialog is up, the unit stays a PendingMediationUnit. Accepting lets the load
        // go on, so an agent with cpm 4.0 is found afterwards.
        assertTrue(controller.configs.units[0] is PendingMediationUnit)
        clickById(R.id.cas_consent_accept)
        assertEquals(4.0, controller.findAgent(false)!!.cpm, 0.0)
    }
}
