// Stand-in for the UMP consent SDK (not served here): entry point handing out consent info and forms.
package com.google.android.ump

import android.content.Context

object UserMessagingPlatform {
    fun interface OnConsentFormLoadSuccessListener { fun onConsentFormLoadSuccess(form: ConsentForm) }
    fun interface OnConsentFormLoadFailureListener { fun onConsentFormLoadFailure(formError: FormError) }

    private var info: ConsentInformation? = null

    @Synchronized
    fun getConsentInformation(context: Context): ConsentInformation =
        info ?: ConsentInformation(context.applicationContext).also { info = it }

    /**
     * Never calls failure, unlike UMP, which can.
     */
    fun loadConsentForm(
        context: Context,
        success: OnConsentFormLoadSuccessListener,
        failure: OnConsentFormLoadFailureListener
    ) {
        success.onConsentFormLoadSuccess(ConsentForm(context.applicationContext))
    }
}
