// Stand-in for the Vungle SDK (not served here): the SDK's exception with its error codes.
package com.vungle.warren.error

class VungleException(val exceptionCode: Int) : Exception(messageFor(exceptionCode)) {
    companion object {
        const val NO_SERVE = 1
        const val CONFIGURATION_ERROR = 3
        const val VUNGLE_NOT_INITIALIZED = 9
        const val AD_UNABLE_TO_PLAY = 10
        const val PLACEMENT_NOT_FOUND = 13
        const val ALREADY_PLAYING = 15

        private fun messageFor(code: Int): String = when (code) {
            NO_SERVE -> "No ad available"
            CONFIGURATION_ERROR -> "Configuration error"
            VUNGLE_NOT_INITIALIZED -> "Vungle is not initialized"
            AD_UNABLE_TO_PLAY -> "Unable to play ad"
            PLACEMENT_NOT_FOUND -> "Placement not found"
            ALREADY_PLAYING -> "An ad is already playing"
            else -> "Vungle error $code"
        }
    }
}
