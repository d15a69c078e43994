/*
 * Callbacks reporting whether a MediationAgent loaded or failed to load.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationAgent

internal interface AgentListener {

    fun onLoaded(agent: MediationAgent)

    fun onFailedToLoad(agent: MediationAgent)
}
