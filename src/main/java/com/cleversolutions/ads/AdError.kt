/*
 * Wraps an ad error code; message and toString both resolve it through ActivityUtils.text.
 */
package com.cleversolutions.ads

import com.velvovik.internal.ActivityUtils

class AdError(val code: Int) {
    val message: String get() = ActivityUtils.text(code)

    override fun toString(): String = message
}
