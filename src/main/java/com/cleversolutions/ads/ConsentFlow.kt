/*
 * Consent options are set by chaining: each with-method sets one field and returns the same flow.
 * show hands the flow to the consent manager with the force flag set.
 */
package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.internal.services.Services

class ConsentFlow(val isEnabled: Boolean = true) {
    var dismissListener: OnDismissListener? = null
        private set
    /**
     * Unlike the other two fields, this one is publicly settable as well as set through its
     * with-method.
     */
    var uiContext: Activity? = null
    var privacyPolicyUrl: String? = null
        private set

    fun withDismissListener(listener: OnDismissListener?) = apply { dismissListener = listener }

    fun withUIContext(activity: Activity?) = apply { uiContext = activity }

    fun withPrivacyPolicy(url: String?) = apply { privacyPolicyUrl = url }

    /**
     * Presents the consent form now, whatever the stored status.
     */
    fun show() {
        Services.consentManager().present(this, true)
    }

    fun interface OnDismissListener {
        fun onConsentFlowDismissed(status: Int)
    }
}
