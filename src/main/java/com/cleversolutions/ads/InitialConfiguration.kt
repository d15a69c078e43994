/*
 * Result passed to initialization listeners: an error message or null, the manager, the country
 * code and whether consent is required.
 */
package com.cleversolutions.ads

class InitialConfiguration(
    val error: String?,
    val manager: MediationManager,
    val countryCode: String?,
    val isConsentRequired: Boolean
)

fun interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}
