/*
 * Runs bid requests against the manager's bid endpoint. request posts a JSON body from a new
 * thread, hands the parsed price and markup back through CASHandler.post, and arms an expiry job
 * for the same timeout. The tracker keeps only the latest unit; cancel clears it together with its
 * expiry. postJson does the HTTP POST and returns null for any status other than 200.
 */
package com.velvovik.internal.bidding

import android.content.Context
import com.velvovik.internal.requestTimeout
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends one unit's bid request at a time and hands the reply to the unit; a reply that does not
 * come within the timeout expires the bid.
 */
internal class BidResponseTracker(context: Context, private val adSize: AdSize?) {
    private val packageName = context.packageName
    private var unit: BiddingUnit? = null
    private var expiry: CASJob? = null

    fun isActive(): Boolean = unit != null

    fun isCurrent(unit: BiddingUnit): Boolean = this.unit === unit

    fun cancel() {
        expiry?.cancel()
        expiry = null
        unit = null
    }

    fun request(unit: BiddingUnit, floorCpm: Double) {
        val endpoint = (unit.manager as? BiddingSettings)?.endpoint
        // Without an endpoint the unit fails at once and nothing is sent; the tracker's current
        // unit is left unchanged.
        if (endpoint == null) {
            unit.onRequestFailed("No bid endpoint", 6, 360000)
            return
        }
        // Drops the previous unit and its expiry first, so isCurrent matches only this unit.
        cancel()
        this.unit = unit
        unit.beginRequest()
        val body = JSONObject().put("network", unit.network).put("placement", unit.placementId)
            .put("adType", unit.adType.name).put("floor", floorCpm).put("app", packageName)
        // Size fields are sent only when the tracker was made with a size.
        adSize?.let { body.put("width", it.width).put("height", it.height) }
        // With requestTimeout at 25000, onBidExpired is posted to run 25 s after sending, unless
        // cancel runs first.
        expiry = CASHandler.post(CAS.settings.requestTimeout) { unit.onBidExpired() }
        Thread {
            // Any network or JSON failure becomes a null reply, so the unit then gets a price of
            // 0.0 and no markup.
            val reply = try {
                postJson(endpoint, body.toString(), CAS.settings.requestTimeout)?.let { JSONObject(it) }
            } catch (e: Exception) {
                null
            }
            CASHandler.post {
                // Runs through CASHandler.post, not on the network thread; an empty markup is
                // passed as null.
                unit.onBidResponse(reply?.optDouble("price") ?: 0.0, reply?.optString("markup")?.ifEmpty { null })
            }
        }.start()
    }
}

/**
 * POSTs a JSON body; returns the reply body, or null when the reply has no content.
 */
internal fun postJson(url: String, body: String, timeoutMillis: Int): String? {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        // Both limits use the same value: with 25000, connecting and reading may each take up to
        // 25 s.
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        // Runs on both return paths and when an exception propagates.
        connection.disconnect()
    }
}
