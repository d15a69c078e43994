// Stand-in for the UMP consent SDK (not served here): parameters of a consent info update request.
package com.google.android.ump

/**
 * ConsentInformation here ignores these parameters.
 */
class ConsentRequestParameters(
    val tagForUnderAgeOfConsent: Boolean,
    val adMobAppId: String?,
    val consentDebugSettings: ConsentDebugSettings?
) {
    class Builder {
        private var tag = false
        private var appId: String? = null
        private var debug: ConsentDebugSettings? = null

        fun setTagForUnderAgeOfConsent(tag: Boolean): Builder = apply { this.tag = tag }
        fun setAdMobAppId(appId: String?): Builder = apply { this.appId = appId }
        fun setConsentDebugSettings(settings: ConsentDebugSettings?): Builder = apply { debug = settings }
        fun build(): ConsentRequestParameters = ConsentRequestParameters(tag, appId, debug)
    }
}
