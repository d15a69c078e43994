package com.velvovik

import android.app.Activity
import android.os.Looper
import com.velvovik.internal.impl.AdUnitSettings
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Drives the main and SDK loopers, first moving the clock on by the given time.
 */
fun idle(millis: Long = 0) {
    if (millis > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
    // Runs ten rounds because work on one looper can post to the other; a single pass would leave
    // that work queued.
    repeat(10) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(CASHandler.sdk.looper).idle()
    }
}

/**
 * Drives the loopers until the condition holds, for work that waits on real sockets.
 */
fun idleUntil(condition: () -> Boolean) {
    // Uses 10 s of wall time, since socket replies don't follow the shadow clock.
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        // Sleeps between checks so socket threads get time to reply.
        Thread.sleep(20)
        idle()
    }
}

/**
 * A started activity, and a test-mode manager made from it; the consent dialog is skipped unless
 * asked for.
 */
fun startHost(consent: Int = 1, init: (CAS.ManagerBuilder) -> Unit = {}): Pair<ActivityController<Activity>, AdUnitSettings> {
    // Forgets managers from earlier tests so the same id builds a new manager.
    Services.managers.clear()
    CAS.settings.userConsent = consent
    val controller = Robolectric.buildActivity(Activity::class.java).create()
    val results = ArrayList<InitialConfiguration>()
    val builder = CAS.buildManager().withTestAdMode(true).withCompletionListener { results.add(it) }
    init(builder)
    val manager = builder.initialize(controller.get()) as AdUnitSettings
    controller.start().resume().visible()
    idle()
    // Exactly one completion is expected, and any error fails the setup with its message.
    check(results.single().error == null) { results.single().error!! }
    return controller to manager
}
