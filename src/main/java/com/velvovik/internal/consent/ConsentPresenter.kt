/*
 * Base for the consent presenters. It holds the flow and, as a Runnable, shows the dialog on the
 * flow's Activity when that Activity is usable. A result travels through finish, which posts
 * applyResult; applyResult stores the status and tells ConsentManager that this presenter is done.
 * attachActivity and onActivityDestroyed tie the dialog to the Activity lifecycle.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.content.ContentAd
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal abstract class ConsentPresenter(val flow: ConsentFlow) : Runnable {

    override fun run() {
        val uiContext = flow.uiContext
        // If another ad agent is showing, or the activity is the Google ads activity, no dialog is
        // shown and run() does not retry by itself.
        if (uiContext != null && !uiContext.isFinishing) {
            if (ContentAd.AdLaunchHelper.getCurrentAgent() == null
                && uiContext.javaClass.name != "com.google.android.gms.ads.AdActivity"
            ) {
                showDialog(uiContext)
            }
            return
        }
        if (Services.isDebugMode()) {
            Log.d("CAS.AI", "The consent flow is waiting for the Activity.")
        }
    }

    abstract fun show(context: Context, force: Boolean)

    abstract fun showDialog(activity: Activity)

    fun getPrivacyPolicyUrl(): String {
        val appPolicyUrl = flow.privacyPolicyUrl
        return if (appPolicyUrl.isNullOrEmpty()) "https://www.sdk-vendor.example/privacy-policy.html"
        else appPolicyUrl
    }

    fun attachActivity(activity: Activity) {
        // Attaching the same activity again is ignored, so the dialog is not shown twice.
        if (activity == flow.uiContext) return
        flow.uiContext = activity
        run()
    }

    fun onActivityDestroyed(activity: Activity) {
        if (activity == flow.uiContext) {
            // -2 is below the finish threshold, so the presenter ends without storing a status or
            // notifying the manager.
            finish(-2)
        }
    }

    open fun finish(result: Int) {
        // Results below -1 are dropped; -1 and above are applied later through CASHandler.post.
        if (result < -1) return
        CASHandler.post {
            applyResult(result)
        }
    }

    open fun applyResult(result: Int) {
        Services.privacy().setConsentFlowStatus(result)
        Services.consentManager().onPresenterDismissed(this)
    }

}
