/*
 * Checks that a first mediation unit with no fill records its error, stays barred from requesting
 * until the retry delay passes, and leaves an agent with a CPM of 4.0 to be found.
 */
package com.velvovik

import com.velvovik.mediation.MediationUnit
import com.vungle.warren.Vungle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaterfallTest {

    @Test
    fun failedFirstUnitFallsThroughToTheSecond() {
        // Added before startHost, so the stub fails every load of this placement.
        Vungle.unfilled.add("INTER_HIGH")
        val (_, manager) = startHost()
        val controller = manager.controller
        val first = controller.configs.units[0]
        assertEquals("INTER_HIGH", first.identifier)
        assertEquals(3, first.statusCode)
        assertEquals("No fill", first.error)
        assertFalse(first.isRequestAllowed)
        assertEquals(4.0, controller.findAgent(false)!!.cpm, 0.0)
        idle(MediationUnit.RETRY_DELAY.toLong())
        assertTrue(first.isRequestAllowed)
    }
}
