package com.velvovik.mediation

import android.app.Activity
import android.app.Application
import android.content.Context

/**
 * The app's application and its current activity.
 */
interface ContextService {
    val application: Application
    val context: Context

    /**
     * Null when no activity is current.
     */
    fun getActivityOrNull(): Activity?

    fun getContextOrNull(): Context?
}
