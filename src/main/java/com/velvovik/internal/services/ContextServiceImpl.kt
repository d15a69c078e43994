package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.velvovik.internal.content.ContentAd
import com.velvovik.mediation.ContextService
import java.lang.ref.WeakReference

/**
 * Tracks the app's activities: the resumed one is current, and the app is paused from an
 * activity's pause until the next activity resumes; an activity given at start is active.
 */
internal class ContextServiceImpl(
    override val application: Application,
    activity: Activity?
) : ContextService, Application.ActivityLifecycleCallbacks {
    /**
     * Held weakly so a destroyed activity can be collected.
     */
    private var current = activity?.let { WeakReference(it) }

    @Volatile
    var isAppPaused = activity == null
        private set

    override val context: Context get() = application

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * A finishing activity counts as no activity.
     */
    override fun getActivityOrNull(): Activity? = current?.get()?.takeUnless { it.isFinishing }

    /**
     * Never null: falls back to the application.
     */
    override fun getContextOrNull(): Context? = getActivityOrNull() ?: application

    fun attach(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        attach(activity)
        try {
            ContentAd.AdLaunchHelper.restartIfLauncher(activity)
        } catch (e: PackageManager.NameNotFoundException) {
            // Not an activity of this app
        }
        // Set after restartIfLauncher, which reads whether the app was paused before this resume
        isAppPaused = false
        // The consent presenter moves to each resumed activity.
        Services.consentManager().presenter?.attachActivity(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        Services.consentManager().presenter?.onActivityDestroyed(activity)
        // Cleared only when the destroyed activity is the current one; destroying another leaves
        // it set.
        if (current?.get() == activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPaused(activity: Activity) {
        // Set on every pause and cleared by the next resume, so a switch between activities reads
        // as paused in between.
        isAppPaused = true
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
