/*
 * Logs at error level, with the throwable's string form appended directly to the message.
 */
package com.velvovik.internal

import android.util.Log

internal object ErrorLogger {
    fun logError(error: Throwable, message: String, tag: String, cause: Throwable) {
        Log.e(tag, message + error, cause)
    }
}
