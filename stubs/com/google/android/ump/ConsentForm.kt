// Stand-in for the UMP consent SDK (not served here): a plain two-button consent dialog.
@file:Suppress("DEPRECATION")

package com.google.android.ump

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class ConsentForm(private val context: Context) {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(formError: FormError?) }

    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        if (activity.isFinishing || activity.isDestroyed) {
            listener.onConsentFormDismissed(FormError(FormError.ErrorCode.INVALID_OPERATION, "Activity is destroyed."))
            return
        }
        val dialog = Dialog(activity)
        // Either button stores a one-character IABTCF_VendorConsents value, "1" or "0", and sets
        // the status to OBTAINED, whereas the real form records the user's full TCF choices.
        fun answer(value: String) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("IABTCF_VendorConsents", value).apply()
            context.getSharedPreferences("ump_standin", Context.MODE_PRIVATE).edit()
                .putInt("status", ConsentInformation.ConsentStatus.OBTAINED).apply()
            dialog.dismiss()
            listener.onConsentFormDismissed(null)
        }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = "We and our partners use data to personalise ads. Do you consent?" })
            addView(Button(activity).apply { text = "Consent"; tag = "consent"; setOnClickListener { answer("1") } })
            addView(Button(activity).apply { text = "Do not consent"; tag = "do_not_consent"; setOnClickListener { answer("0") } })
        }
        dialog.setCancelable(false)
        dialog.setContentView(layout)
        dialog.show()
    }
}
