/*
 * Checks how CAS.buildManager().initialize resolves managers. A test-mode manager loads the demo
 * configuration. An empty id throws without a listener and yields an Invalid manager with one. A
 * repeated id returns the existing manager, and an unknown id reports an error that names it.
 */
package com.velvovik

import com.velvovik.internal.services.Services
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManagerInitTest {
    private val results = ArrayList<InitialConfiguration>()

    /**
     * Services.managers is process-wide, so it is cleared to keep an earlier test's manager from
     * being returned.
     */
    @Before
    fun reset() {
        Services.managers.clear()
    }

    @Test
    fun testModeManagerInitializesFromDemoConfiguration() {
        val (_, manager) = startHost()
        assertEquals("demo", manager.managerID)
        assertSame(manager, CAS.manager)
        assertTrue(manager.isInitialized)
        // The demo configuration lists INTER_HIGH and then INTER_LOW for interstitials.
        assertEquals(listOf("INTER_HIGH", "INTER_LOW"), manager.controller.configs.units.map { it.identifier })
        assertTrue(manager.isEnabled(AdType.Rewarded))
    }

    @Test
    fun emptyIdWithoutListenerThrows() {
        // Without a completion listener, the empty-id error surfaces as a RuntimeException.
        val failure = runCatching { CAS.buildManager().initialize(RuntimeEnvironment.getApplication()) }
        assertTrue(failure.exceptionOrNull() is RuntimeException)
    }

    @Test
    fun emptyIdErrorReachesListenerWithInvalidManager() {
        val manager = CAS.buildManager().withCompletionListener { results.add(it) }
            .initialize(RuntimeEnvironment.getApplication())
        assertEquals("Invalid", manager.managerID)
        assertNotNull(results.single().error)
    }

    @Test
    fun sameIdReturnsTheExistingManager() {
        val (_, manager) = startHost()
        val again = CAS.buildManager().withManagerId("demo").withCompletionListener { results.add(it) }
            .initialize(RuntimeEnvironment.getApplication())
        assertSame(manager, again)
        // The second builder's listener still gets a result, and it carries the existing manager.
        assertSame(manager, results.single().manager)
    }

    @Test
    fun missingConfigurationIsAnInitializationError() {
        CAS.buildManager().withManagerId("absent").withCompletionListener { results.add(it) }
            .initialize(RuntimeEnvironment.getApplication())
        // The missing configuration is reported only after the loopers have run.
        idle()
        assertTrue(results.single().error!!.contains("absent"))
    }
}
