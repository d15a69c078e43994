/*
 * Stands in for an ad during the integration test. A request reports loaded at once. Showing it
 * opens a dialog that lists each waterfall unit and each bidding unit of the controller with its
 * status and error. Closing the dialog reports the ad closed, so the caller sees the usual loaded,
 * shown and closed events.
 */
package com.velvovik.internal.integration

import android.app.Activity
import android.app.AlertDialog
import com.velvovik.internal.impl.AdUnitSettings
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.mediation.MediationAgent

/**
 * Shown instead of an ad in the integration test: lists the controller's units and their status.
 */
internal class IntegrationAgent(
    activity: Activity,
    private val controller: MediationController,
    private val settings: AdUnitSettings
) : MediationAgent("Integration") {

    init {
        // The controller's configs serve as the manager. Status 0 makes isAdCached true before any
        // request.
        initManager(controller.configs, 0.0, UnitInfo("", "Integration", 0, 0.0))
        statusCode = 0
    }

    override fun requestAd() {
        onAdLoaded()
    }

    override fun showAd(activity: Activity) {
        val units = controller.configs.units.map { "${it.network} ${it.identifier}: ${it.status} ${it.error}" } +
            controller.biddingSettings.biddingUnits().map { "Bid ${it.network} ${it.identifier}: ${it.status} ${it.error}" }
        AlertDialog.Builder(activity)
            .setTitle("${settings.managerID} ${controller.logName}")
            .setItems(units.toTypedArray(), null)
            .setPositiveButton("Close", null)
            .setOnDismissListener { onAdClosed() }
            .show()
        onAdShown()
    }
}
