// Stand-in for the UMP consent SDK (not served here): debug settings, kept but not acted upon.
package com.google.android.ump

import android.content.Context

class ConsentDebugSettings(
    val debugGeography: Int,
    val forceTesting: Boolean,
    val testDeviceHashedIds: List<String>
) {
    /**
     * Has only two of UMP's debug geography values.
     */
    object DebugGeography {
        const val DEBUG_GEOGRAPHY_DISABLED = 0
        const val DEBUG_GEOGRAPHY_EEA = 1
    }

    class Builder(context: Context) {
        private var geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED
        private var force = false
        private val ids = mutableListOf<String>()

        fun setDebugGeography(geography: Int): Builder = apply { this.geography = geography }
        fun setForceTesting(force: Boolean): Builder = apply { this.force = force }
        fun addTestDeviceHashedId(id: String): Builder = apply { ids += id }
        fun build(): ConsentDebugSettings = ConsentDebugSettings(geography, force, ids.toList())
    }
}
