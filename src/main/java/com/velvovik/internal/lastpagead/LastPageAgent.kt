/*
 * Serves the app's own ad. A request succeeds at once. Used as a banner, it has a view only when a
 * context was given. showAd builds the same headline-and-text layout in a fullscreen dialog with a
 * close button. A click on the layout reports a click and then opens the destination address; a
 * failure to open it is only logged.
 */
package com.velvovik.internal.lastpagead

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.mediation.MediationConfigs
import com.velvovik.internal.mediation.UnitInfo
import com.velvovik.mediation.MediationBannerAgent
import com.cleversolutions.ads.LastPageAdContent

/**
 * Shows the app's own ad, as a banner view or as a fullscreen dialog. A click opens its
 * destination.
 */
internal class LastPageAgent(
    viewContext: Context?,
    private val content: LastPageAdContent,
    configs: MediationConfigs
) : MediationBannerAgent(content.destinationURL) {

    constructor(content: LastPageAdContent, configs: MediationConfigs) : this(null, content, configs)

    /**
     * With no context, as from the two-argument constructor, the agent has no banner view.
     */
    override val view: View? = viewContext?.let { createView(it) }

    init {
        initManager(configs, 0.0, UnitInfo("LastPage", content.destinationURL, 0, 0.0))
        statusCode = 0
    }

    override fun requestAd() {
        onAdLoaded()
    }

    override fun showAd(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val layout = createView(activity)
        layout.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener { dialog.dismiss() }
        })
        dialog.setContentView(layout)
        // Dismissal by the close button or by back both report the ad closed.
        dialog.setOnDismissListener { onAdClosed() }
        dialog.show()
        onAdShown()
    }

    private fun createView(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply { text = content.headline })
        addView(TextView(context).apply { text = content.adText })
        setOnClickListener {
            onAdClicked()
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is not an activity.
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Exception) {
                warning("Open destination failed: $e")
            }
        }
    }
}
