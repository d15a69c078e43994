/*
 * Shows the built-in consent dialog. show() applies the stored status at once when consent is
 * already known; otherwise it schedules run() on the main thread. showDialog builds a dialog
 * through ConsentFactory and binds its text, colours, agreement list and buttons. Accept maps to
 * result 1 and decline to result 2, and finish() dismisses the dialog before the base class posts
 * the result. Under ccpa the decline label and one agreement line change.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.PaintDrawable
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import com.velvovik.internal.services.Services

internal class GdprConsentPresenter(flow: ConsentFlow) : ConsentPresenter(flow), View.OnClickListener {

    /**
     * Holds at most one dialog; showDialog dismisses the previous one before building another.
     */
    private var dialog: Dialog? = null

    override fun onClick(v: View?) {
        val result = when (v?.id) {
            R.id.cas_consent_accept -> 1
            R.id.cas_consent_decline -> 2
            else -> return
        }
        // Disabling the pressed button keeps a second tap from finishing again.
        v?.isEnabled = false
        finish(result)
    }

    override fun show(context: Context, force: Boolean) {
        // Unless forced, a user consent of 1 or a positive flow status skips the dialog, and the
        // stored status is applied directly rather than posted.
        if (!force && (Services.privacy().getUserConsent() == 1
                    || Services.privacy().getConsentFlowStatus() > 0)
        ) {
            applyResult(Services.privacy().getConsentFlowStatus())
        } else {
            CASHandler.main(this)
        }
    }

    override fun showDialog(activity: Activity) {
        dialog?.dismiss()
        dialog = null

        // Checked again at display time, since consent may have changed after show() scheduled
        // this call. Here the status goes through finish, so it is posted.
        if (Services.privacy().getUserConsent() == 1
            || Services.privacy().getConsentFlowStatus() > 0
        ) {
            finish(Services.privacy().getConsentFlowStatus())
            return
        }

        try {
            val newDialog = ConsentFactory.createDialog(activity)
            bindDialogViews(newDialog, activity)
            newDialog.show()
            // Stored only after show() succeeds, so after a failure the field stays null.
            dialog = newDialog
        } catch (e: Throwable) {
            Log.e("CAS.AI", "Create GDPR dialog failed: " + e.javaClass.name, e)
            // A build failure passes the stored status to finish instead of leaving the presenter
            // open.
            finish(Services.privacy().getConsentFlowStatus())
        }
    }

    private fun bindDialogViews(dialog: Dialog, context: Context) {
        val typedValue = TypedValue()
        // With resolveRefs set to true, data holds the resolved colour; a null theme counts as not
        // found.
        val hasColorPrimary = context.theme?.resolveAttribute(
            R.attr.colorPrimary, typedValue,
            true
        ) ?: false

        val colorPrimary = if (hasColorPrimary) {
            typedValue.data
        } else 0xFF1976D2.toInt() /*default blue*/

        dialog.findViewById<ImageView>(R.id.cas_consent_logo)?.setColorFilter(
            colorPrimary,
            PorterDuff.Mode.SRC_IN
        )

        dialog.findViewById<TextView>(R.id.cas_consent_body)?.apply {
            val appName = context.packageManager
                .getApplicationLabel(context.applicationInfo)
            val policyPhrase = "$appName personalizes your advertising experience by showing you ads that our partners believe are more relevant and useful to you. Refer to our " +
                    "<a href=\"" + getPrivacyPolicyUrl() + "\">Privacy Policy</a> for details."
            text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(
                    policyPhrase,
                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE
                )
            } else Html.fromHtml(policyPhrase)
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(colorPrimary)
        }

        dialog.findViewById<Button>(R.id.cas_consent_accept)?.apply {
            setOnClickListener(this@GdprConsentPresenter)
            // With a theme colour on API 21 and later, the button's own background is tinted.
            // Otherwise a pill-shaped PaintDrawable with radius 100 replaces it.
            if (hasColorPrimary && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                backgroundTintList = ColorStateList.valueOf(colorPrimary)
            } else {
                background = PaintDrawable(colorPrimary).apply {
                    setCornerRadius(100f)
                }
            }
            // Text colour follows luminance: below 0.5 gives white, otherwise black. For the
            // fallback blue before API 24: 0.2126·25/255 + 0.7152·118/255 + 0.0722·210/255 ≈ 0.41,
            // so the text is white.
            setTextColor(
                if ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Color.luminance(colorPrimary)
                    } else {
                        (Color.red(colorPrimary) / 255.0 * 0.2126
                                + Color.green(colorPrimary) / 255.0 * 0.7152
                                + Color.blue(colorPrimary) / 255.0 * 0.0722).toFloat()
                    }) < 0.5
                ) {
                    Color.WHITE
                } else Color.BLACK
            )
        }

        dialog.findViewById<TextView>(R.id.cas_consent_decline)?.apply {
            setOnClickListener(this@GdprConsentPresenter)
            if (Services.privacy().getPrivacyRegulation() == "ccpa") {
                setText(resources.getText(R.string.cas_consent_do_not_sell))
            }
        }

        // Adds three rows: two fixed rows, and a third whose wording depends on whether the
        // regulation is ccpa.
        dialog.findViewById<LinearLayout>(R.id.cas_consent_agrees)?.apply {
            addView(createAgreementItem(context, "You would like a personalized ad experience", R.drawable.cas_megaphone))
            addView(createAgreementItem(context, "You help to keep our content free for everyone", R.drawable.cas_heart))
            if (Services.privacy().getPrivacyRegulation() == "ccpa") {
                addView(createAgreementItem(context, "You authorize the sale or sharing of device information", R.drawable.cas_file))
            } else {
                addView(createAgreementItem(context, "You authorize the store or access to device information", R.drawable.cas_file))
            }
        }
    }

    override fun finish(result: Int) {
        // The dialog is dismissed even for results below -1, which the base class then ignores.
        dialog?.dismiss()
        super.finish(result)
    }

    companion object {
        private fun createAgreementItem(context: Context, title: String, icon: Int): TextView {
            return TextView(context).apply {
                text = title
                setTextColor(Color.BLACK)

                val metrics = context.resources.displayMetrics
                // Converts 5dp to pixels with rounding; at density 2.0 this is 10.5, which
                // truncates to 10.
                compoundDrawablePadding = (metrics.density * 5 + 0.5f).toInt()
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            }
        }
    }
}
