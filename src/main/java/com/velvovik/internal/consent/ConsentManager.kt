/*
 * Decides whether, when and with which presenter the consent flow is shown. A pending flow starts
 * out enabled and can be replaced or cleared by updateFlow until onManagerReady consumes it.
 * onManagerReady reads the config mode and then either dismisses the flow (mode 0) or presents it
 * on the main thread. present picks the UMP-based controller or the built-in GdprConsentPresenter,
 * replaces any current presenter, and shows the new one. onPresenterDismissed clears the presenter
 * and calls the app's dismiss listener.
 */
package com.velvovik.internal.consent

import android.preference.PreferenceManager
import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.impl.AdUnitSettings
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal class ConsentManager {

    var presenter: ConsentPresenter? = null
        private set

    val isPresenting: Boolean
        get() = presenter != null

    /**
     * Stays non-null until the flow is consumed or disabled; once it is null, updateFlow does
     * nothing.
     */
    private var pendingFlow: ConsentFlow? = ConsentFlow()
    /**
     * Starts at 1 and is overwritten in onManagerReady, so a present() call made before that uses
     * mode 1.
     */
    private var mode = 1

    fun updateFlow(flow: ConsentFlow?) {
        if (pendingFlow == null) return
        if (flow == null) return
        if (!flow.isEnabled) {
            if (Services.isDebugMode()) {
                Log.d("CAS.AI", "Auto present Consent flow is disabled")
            }
            pendingFlow = null
            return
        }
        // Keeps a new flow built from the caller's values rather than holding the caller's object.
        pendingFlow = ConsentFlow(flow.isEnabled)
            .withDismissListener(flow.dismissListener)
            .withUIContext(flow.uiContext)
            .withPrivacyPolicy(flow.privacyPolicyUrl)
    }

    fun onManagerReady(manager: AdUnitSettings) {
        mode = manager.config.consentFlowMode
        val flow = pendingFlow ?: return
        // Cleared before presenting, so a second onManagerReady call finds nothing to show.
        pendingFlow = null
        if (!flow.isEnabled) return
        if (mode == 0) {
            dispatchDismiss(flow.dismissListener)
        } else {
            if (Services.isDebugMode()) {
                Log.d("CAS.AI", "The consent flow is presented automatically")
            }
            CASHandler.main {
                present(flow, false)
            }
        }
    }

    fun present(flow: ConsentFlow, force: Boolean) {
        // An explicit present consumes any pending flow, so onManagerReady will not present it
        // again.
        pendingFlow = null
        if (mode == 0) {
            Log.w("CAS.AI", "The Consent Flow is disabled")
            dispatchDismiss(flow.dismissListener)
            return
        }

        val privacyRule = Services.privacy().getPrivacyRegulation()
        // A null regulation does not stop the flow; only a known regulation other than gdpr or
        // ccpa ends it early.
        if (privacyRule != null && privacyRule != "gdpr" && privacyRule != "ccpa") {
            if (Services.isDebugMode()) {
                Log.d("CAS.AI", "The Consent Flow is not required")
            }
            dispatchDismiss(flow.dismissListener)
            return
        }

        val newFlow = ConsentFlow(flow.isEnabled)
            .withDismissListener(flow.dismissListener)
            .withUIContext(flow.uiContext)
            .withPrivacyPolicy(flow.privacyPolicyUrl)

        val uiContext = newFlow.uiContext
        if (uiContext != null) {
            Services.attachContext(uiContext)
        } else {
            newFlow.uiContext = Services.contextService
                .getActivityOrNull()
        }

        // uiContext is the value captured before the fallback above, so the application context
        // comes only from an activity the caller supplied.
        val context = uiContext?.applicationContext
            ?: Services.contextService.getContextOrNull()

        if (context == null) {
            Log.e("CAS.AI", "The Consent Flow failed without UI Context")
            dispatchDismiss(flow.dismissListener)
            return
        }

        // Without the UMP class, the GDPR presenter is used. In mode 2 the UMP-based presenter is
        // always used. In other modes UMP is chosen only if the IABTCF_VendorConsents preference
        // exists. Any throwable falls back to the GDPR presenter.
        val presenter: ConsentPresenter = try {
            val umpClass = try {
                Class.forName("com.google.android.ump.UserMessagingPlatform")
            } catch (e: Throwable) {
                null
            }
            if (umpClass != null) {
                when {
                    mode != 2 -> {
                        val preference = PreferenceManager
                            .getDefaultSharedPreferences(context.applicationContext)
                        if (preference.contains("IABTCF_VendorConsents")) {
                            ConsentFactory.createPresenter(newFlow, context)
                        } else GdprConsentPresenter(newFlow)
                    }
                    else -> ConsentFactory.createPresenter(newFlow, context)
                }
            } else GdprConsentPresenter(newFlow)
        } catch (e: Throwable) {
            GdprConsentPresenter(newFlow)
        }

        // The new presenter is installed before the old one finishes with -2. Results below -1 are
        // dropped, so the replaced presenter never reaches onPresenterDismissed.
        val previous = this.presenter
        this.presenter = presenter
        previous?.finish(-2)
        presenter.show(context, force)
    }

    fun onPresenterDismissed(model: ConsentPresenter) {
        // A presenter that is no longer current is ignored, so only one dismissal is dispatched
        // per present call.
        if (presenter == model) {
            presenter = null
            Services.onConsentFlowFinished()
            dispatchDismiss(model.flow.dismissListener)
        }
    }

    companion object {

        @JvmStatic
        fun dispatchDismiss(listener: ConsentFlow.OnDismissListener?) {
            listener ?: return
            // The listener runs on the main thread with the current consent status, and exceptions
            // from the app's listener are logged instead of propagated.
            CASHandler.main {
                try {
                    listener.onConsentFlowDismissed(
                        Services.privacy().getConsentFlowStatus()
                    )
                } catch (error: Throwable) {
                    ErrorLogger.logError(
                        error,
                        "Consent Flow on dismiss listener error: ",
                        "CAS.AI",
                        error
                    )
                }
            }
        }
    }
}
