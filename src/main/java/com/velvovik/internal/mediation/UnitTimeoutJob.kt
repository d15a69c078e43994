/*
 * Calls a unit's onRequestTimeout once, after the configured request timeout, unless it is
 * cancelled first. start cancels any pending run, calls beginRequest on the unit, holds the unit
 * weakly and posts this job. cancel removes the job from the Handler stored through setThread. run
 * clears the handler and the unit, and fires only if the unit is still reachable. matchesUnit is
 * true when no unit is held or when it is the same unit.
 */
package com.velvovik.internal.mediation

import android.os.Handler
import com.velvovik.internal.requestTimeout
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

internal open class UnitTimeoutJob : CASJob {
    private var unitRef: WeakReference<MediationUnit>? = null
    private var handler: Handler? = null

    final override fun cancel() {
        unitRef = null
        handler?.removeCallbacks(this)
        handler = null
    }

    final override fun getThread(): Handler? {
        return handler
    }

    final override fun isActive(): Boolean {
        return unitRef?.get() != null
    }

    final override fun run() {
        handler = null
        unitRef?.get()?.onRequestTimeout()
        unitRef = null
    }

    final override fun setThread(handler: Handler?) {
        this.handler = handler
    }

    fun start(unit: MediationUnit) {
        cancel()
        unit.beginRequest()
        unitRef = WeakReference(unit)
        // Fires after the configured request timeout.
        CASHandler.post(CAS.settings.requestTimeout, this)
    }

    fun matchesUnit(unit: MediationUnit): Boolean {
        val currentUnit = unitRef?.get()
        return currentUnit == null || currentUnit == unit
    }
}
