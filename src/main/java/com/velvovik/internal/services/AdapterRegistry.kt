/*
 * Holds one adapter per network name. initialize creates the Vungle adapter only on its first
 * call. findAdapter returns null for any network never registered.
 */
package com.velvovik.internal.services

import android.app.Application
import com.velvovik.adapters.vungle.VungleAdapter
import com.velvovik.mediation.MediationAdapter

/**
 * Network name to adapter.
 */
internal object AdapterRegistry {
    private val adapters = HashMap<String, MediationAdapter>()

    @Synchronized
    fun initialize(application: Application) {
        adapters.getOrPut("Vungle") { VungleAdapter(application) }
    }

    @Synchronized
    fun findAdapter(network: String): MediationAdapter? = adapters[network]
}
