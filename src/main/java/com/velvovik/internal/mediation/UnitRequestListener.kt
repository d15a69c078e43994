/*
 * Callbacks for the result of a single MediationUnit request, plus the ad size, context and ad
 * type the request uses; onUnitRequestFailed also reports whether a retry is allowed.
 */
package com.velvovik.internal.mediation

import android.content.Context
import com.velvovik.mediation.MediationUnit
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

internal interface UnitRequestListener {
    val adSize: AdSize?
    val context: Context
    val adType: AdType

    fun onUnitLoaded(unit: MediationUnit)

    fun onUnitFailed(message: String, unit: MediationUnit)

    fun onUnitRequestFailed(message: String, unit: MediationUnit, canRetry: Boolean)
}
