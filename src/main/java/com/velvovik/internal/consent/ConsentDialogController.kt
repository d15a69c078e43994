/*
 * Runs the Google User Messaging Platform consent flow for a ConsentFlow. show either applies a
 * result at once or hands this controller to CASHandler.main. showDialog requests a consent info
 * update, and the success callback decides whether to load a form. A loaded form is shown on the
 * flow's uiContext, and its dismissal either finishes or goes back into the success path. The
 * shared formPending flag is set from show's force argument and is cleared only by a dismissal
 * that ends with status OBTAINED.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.velvovik.internal.impl.AdUnitSettings
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

internal class ConsentDialogController(
    flow: ConsentFlow,
    context: Context
) : ConsentPresenter(flow),
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentForm.OnConsentFormDismissedListener {

    private val consentInfo = UserMessagingPlatform.getConsentInformation(context)
    private var formPending = false

    override fun applyResult(result: Int) {
        val context = Services.contextService.context
        val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        val tcString = preferences.getString("IABTCF_VendorConsents", null)
        // The result is derived from the stored TCF vendor consents, not from the argument
        val intResult = when (tcString) {
            null -> 0
            "0" -> 2
            else -> 1
        }
        super.applyResult(intResult)
    }

    override fun showDialog(activity: Activity) {
        requestConsentInfo(activity)
    }

    private fun requestConsentInfo(activity: Activity) {
        val request = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(Services.privacy().taggedAudience == 1)
            .setAdMobAppId((CAS.manager as? AdUnitSettings)?.config?.admobAppId?.takeIf {
                it.startsWith("ca-app-pub-") && it.contains('~')
            })
            .setConsentDebugSettings(CAS.settings.testDeviceIDs.let { devices ->
                if (Services.isTestMode == true || devices.isNotEmpty()) {
                    val debugSettings = ConsentDebugSettings.Builder(activity)
                    debugSettings.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    debugSettings.setForceTesting(Services.isTestMode == true)
                    for (deviceId in devices)
                        debugSettings.addTestDeviceHashedId(deviceId)
                    debugSettings.build()
                } else null
            }).build()
        // This controller receives both the success and the failure callback of the update.
        consentInfo.requestConsentInfoUpdate(activity, request, this, this)
    }

    override fun onConsentFormDismissed(formError: FormError?) {
        formError?.let {
            // This error returns without finishing or retrying, so the flow is left open.
            if (it.message == "Activity is destroyed.") return
            Log.e("CAS.AI", "Consent form dismissed with error: ${it.message}")
        }
        // Any status other than OBTAINED re-enters the success path, which may load and show the
        // form again.
        if (consentInfo.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            formPending = false
            finish(0)
        } else onConsentInfoUpdateSuccess()
    }

    override fun onConsentFormLoadFailure(formError: FormError) {
        Log.e("CAS.AI", "Consent dialog: " + formError.message)
        // Network and time-out errors retry through the success path, which reloads the form if it
        // is still available. Other errors end the flow.
        if (formError.errorCode == FormError.ErrorCode.INTERNET_ERROR
            || formError.errorCode == FormError.ErrorCode.TIME_OUT) {
            onConsentInfoUpdateSuccess()
        } else {
            finish(0)
        }
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        // With no uiContext the loaded form is dropped and the flow is not finished.
        val activity = flow.uiContext ?: return
        val window = activity.window
        if (window == null || activity.isDestroyed) {
            if (Services.isDebugMode()) Log.d("CAS.AI", "The Consent dialog cannot be shown on Activity with null windows")
            // Retries every 1000 ms, but only while flow.uiContext is still the same activity.
            CASHandler.main(1000) {
                if (activity == flow.uiContext) {
                    onConsentFormLoadSuccess(form)
                }
            }
        } else form.show(activity, this)
    }

    override fun onConsentInfoUpdateFailure(formError: FormError) {
        Log.e("CAS.AI", "Consent dialog: " + formError.message)
        if (formError.errorCode == FormError.ErrorCode.INTERNET_ERROR
            || formError.errorCode == FormError.ErrorCode.TIME_OUT) {
            // A network or time-out error repeats the whole info request. If uiContext is null,
            // nothing further happens.
            val activity = flow.uiContext ?: return
            requestConsentInfo(activity)
        } else {
            finish(0)
        }
    }

    override fun onConsentInfoUpdateSuccess() {
        val status = consentInfo.consentStatus
        // Example: show(force = true) with status OBTAINED leaves formPending true, so the first
        // branch is skipped and an available form is loaded. Without force, OBTAINED and
        // NOT_REQUIRED finish, as does an unavailable form.
        when {
            !formPending
                    && status == ConsentInformation.ConsentStatus.OBTAINED -> {}
            status == ConsentInformation.ConsentStatus.NOT_REQUIRED -> {}
            consentInfo.isConsentFormAvailable -> {
                // The form is loaded with the service context, not the activity. The activity is
                // only needed later to show it.
                UserMessagingPlatform.loadConsentForm(Services.contextService.context, this, this)
                return
            }
        }
        if (Services.isDebugMode()) Log.d("CAS.AI", "The Consent dialog is not required")
        finish(0)
    }

    override fun show(context: Context, force: Boolean) {
        formPending = force
        val status = consentInfo.consentStatus
        // Show the dialog when forced or when no consent decision is known yet
        if (force
            || status == ConsentInformation.ConsentStatus.REQUIRED
            || status == ConsentInformation.ConsentStatus.UNKNOWN) {
            CASHandler.main(this)
        } else {
            applyResult(0)
        }
    }
}
