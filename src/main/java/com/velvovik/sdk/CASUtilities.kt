/*
 * Tells whether code runs in the app's main process, the one named after the package.
 */
package com.velvovik.sdk

import android.app.Application
import android.os.Build

object CASUtilities {
    @JvmStatic
    fun isMainProcess(application: Application): Boolean {
        val process = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else null
        // A null name, as below API 28, counts as main.
        return process == null || process == application.packageName
    }
}
