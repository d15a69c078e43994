/*
 * An adapter tells this listener, on the SDK thread, once its initialization succeeds or fails.
 */
package com.velvovik.mediation

interface MediationInitListener {
    fun onMediationInitialized(wrapper: MediationAdapter)
}
