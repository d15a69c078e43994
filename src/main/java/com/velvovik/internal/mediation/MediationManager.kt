/*
 * Gives a unit its ad type, banner size and context, and receives its status reports, log lines
 * and agent removals. MediationAgent uses the app context when it has no manager.
 */
package com.velvovik.internal.mediation

import android.content.Context
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

/**
 * Owner of units: the waterfall or the bidding of one controller.
 */
internal interface MediationManager {
    val adType: AdType
    val adSize: AdSize?
    val context: Context

    fun reportStatus(unit: MediationUnit)

    fun log(message: String, unit: MediationUnit, verbose: Boolean)

    fun warning(message: String, unit: MediationUnit)

    fun removeAgent(agent: MediationAgent)
}
