// Stand-in for the UMP consent SDK (not served here): consent status kept in the stand-in's own prefs.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class ConsentInformation(private val context: Context) {
    /**
     * REQUIRED and NOT_REQUIRED are swapped against UMP, where REQUIRED is 2.
     */
    object ConsentStatus {
        const val UNKNOWN = 0
        const val REQUIRED = 1
        const val NOT_REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(formError: FormError) }

    private val prefs get() = context.getSharedPreferences("ump_standin", Context.MODE_PRIVATE)

    val consentStatus: Int get() = prefs.getInt("status", ConsentStatus.UNKNOWN)

    val isConsentFormAvailable: Boolean get() = true

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener,
        failure: OnConsentInfoUpdateFailureListener
    ) {
        // Every user is treated as being in a consent region.
        if (consentStatus != ConsentStatus.OBTAINED) prefs.edit().putInt("status", ConsentStatus.REQUIRED).apply()
        success.onConsentInfoUpdateSuccess()
    }
}
