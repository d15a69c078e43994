package com.velvovik.sdk.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * A native ad's root view; the ad content is laid into its slots.
 */
class CASNativeView(context: Context) : FrameLayout(context) {
    var headlineView: TextView? = null
    var bodyView: TextView? = null
    var callToActionView: TextView? = null
    var iconView: ImageView? = null
    var mediaView: ViewGroup? = null
    var adChoicesView: ViewGroup? = null
    /**
     * A fixed list instance: callers add and remove entries rather than replacing it.
     */
    val clickableViews: MutableList<View> = ArrayList()
}
