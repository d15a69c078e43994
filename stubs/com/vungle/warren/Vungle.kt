// Stand-in for the Vungle SDK (not served here): SDK state, init, and full-screen load and play.
package com.vungle.warren

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference
import java.util.Collections

object Vungle {
    /**
     * Placements listed here fail every load with NO_SERVE; the real SDK has no such set and
     * decides fill on its server.
     */
    val unfilled: MutableSet<String> = Collections.synchronizedSet(HashSet())

    private val main = Handler(Looper.getMainLooper())
    private val loaded: MutableSet<String> = Collections.synchronizedSet(HashSet())
    @Volatile private var placements: Set<String> = emptySet()
    @Volatile private var initialized = false
    @Volatile private var registered = false
    @Volatile private var playing = false
    @Volatile private var current: WeakReference<Activity>? = null
    @Volatile internal var appContext: Context? = null
        private set

    internal fun post(block: () -> Unit) {
        main.post(block)
    }

    internal fun key(placementId: String, markup: String?) = "$placementId|${markup.orEmpty()}"

    /**
     * Only an empty app ID fails here; the real SDK validates the app ID with its server.
     */
    fun init(placements: Collection<String>, appId: String, context: Context, callback: InitCallback) = post {
        if (appId.isEmpty()) {
            callback.onError(VungleException(VungleException.CONFIGURATION_ERROR))
            return@post
        }
        val app = context.applicationContext
        appContext = app
        if (context is Activity) current = WeakReference(context)
        this.placements = placements.toSet()
        if (!registered && app is Application) {
            registered = true
            app.registerActivityLifecycleCallbacks(Tracker)
        }
        initialized = true
        callback.onSuccess()
    }

    fun isInitialized(): Boolean = initialized

    internal fun check(placementId: String): VungleException? = when {
        !initialized -> VungleException(VungleException.VUNGLE_NOT_INITIALIZED)
        placementId.isEmpty() || placementId !in placements ->
            VungleException(VungleException.PLACEMENT_NOT_FOUND)
        placementId in unfilled -> VungleException(VungleException.NO_SERVE)
        else -> null
    }

    fun canPlayAd(placementId: String, markup: String?): Boolean = key(placementId, markup) in loaded

    fun loadAd(placementId: String, markup: String?, config: AdConfig, callback: LoadAdCallback) = post {
        val e = check(placementId)
        if (e != null) {
            callback.onError(placementId, e)
        } else {
            loaded.add(key(placementId, markup))
            callback.onAdLoad(placementId)
        }
    }

    fun playAd(placementId: String, markup: String?, config: AdConfig, callback: PlayAdCallback) = post {
        val activity = current?.get()
        val code = when {
            key(placementId, markup) !in loaded -> VungleException.AD_UNABLE_TO_PLAY
            playing -> VungleException.ALREADY_PLAYING
            activity == null -> VungleException.AD_UNABLE_TO_PLAY
            else -> 0
        }
        if (activity == null || code != 0) {
            callback.onError(placementId, VungleException(code))
            return@post
        }
        loaded.remove(key(placementId, markup))
        playing = true
        var clicked = false
        // Shows a dialog over the last resumed activity, where the real SDK opens its own
        // full-screen activity.
        val dialog = Dialog(activity)
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(TextView(activity).apply { text = "Ad: $placementId" })
        layout.addView(Button(activity).apply {
            text = "Install"
            tag = "click"
            setOnClickListener {
                clicked = true
                callback.onAdClick(placementId)
            }
        })
        layout.addView(Button(activity).apply {
            text = "Close"
            tag = "close"
            setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                    playing = false
                    // Close always reports a reward and a completed view, which the real SDK does
                    // only for rewarded placements watched to the end.
                    callback.onAdRewarded(placementId)
                    callback.onAdEnd(placementId, true, clicked)
                    callback.onAdEnd(placementId)
                }
            }
        })
        dialog.setContentView(layout)
        dialog.setCancelable(false)
        dialog.show()
        callback.creativeId("creative-$placementId")
        callback.onAdStart(placementId)
        callback.onAdViewed(placementId)
    }

    private object Tracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            current = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            if (current?.get() === activity) current = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
