/*
 * Small helpers: detaching a view, naming a unit state code, giving the message of an ad error
 * code, and reading an activity's manifest entry.
 */
package com.velvovik.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup

internal object ActivityUtils {
    /**
     * Does nothing when the view has no parent or its parent is not a ViewGroup.
     */
    fun removeFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Codes outside 0 to 8 give an empty string.
     */
    fun stateToString(state: Int): String = when (state) {
        0 -> "Ready"
        1 -> "Pending"
        2 -> "Loading"
        3 -> "Error"
        4 -> "Timeout"
        5 -> "Init failed"
        6 -> "Not supported"
        7 -> "Ignored"
        8 -> "Skipped"
        else -> ""
    }

    /**
     * Message of an ad error code.
     */
    fun text(code: Int): String = when (code) {
        2 -> "No internet connection"
        3 -> "No fill"
        6 -> "Invalid configuration"
        1001 -> "Ad is not ready"
        1002 -> "Manager is not active or the format is disabled"
        2001 -> "Interval between impressions has not yet passed"
        2002 -> "Another ad is already displayed"
        2003 -> "Application is paused"
        else -> "Internal error"
    }

    /**
     * Looks up the running activity's component with no flags; PackageManager throws
     * NameNotFoundException when the component is unknown.
     */
    fun activityInfo(activity: Activity): ActivityInfo =
        activity.packageManager.getActivityInfo(activity.componentName, 0)
}
