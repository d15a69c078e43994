/*
 * Wraps the parsed configuration JSON. Scalar settings are read once, at construction. Per-format
 * units and floors are read from the object named after the AdType each time they are requested.
 */
package com.velvovik.internal

import com.velvovik.internal.mediation.UnitInfo
import com.cleversolutions.ads.AdType
import org.json.JSONArray
import org.json.JSONObject

/**
 * A manager's configuration, read from the app asset named after the manager ID.
 */
internal class ManagerConfig(private val json: JSONObject) {
    /**
     * optString returns an empty string for a missing key, and ifEmpty turns it into null, so a
     * missing value and a blank value both become null.
     */
    val admobAppId: String? = json.optString("admobAppId").ifEmpty { null }
    val trackingId: String? = json.optString("trackingId").ifEmpty { null }
    val trackingEndpoint: String? = json.optString("trackingEndpoint").ifEmpty { null }
    val bidEndpoint: String? = json.optString("bidEndpoint").ifEmpty { null }

    /**
     * 0 disabled, 1 built-in dialog, 2 UMP form.
     */
    val consentFlowMode: Int = json.optInt("consentFlowMode", 1)
    val privacyRegulation: String? = json.optString("privacyRegulation").ifEmpty { null }
    val integrationTest: Boolean = json.optBoolean("integrationTest")
    /**
     * A missing appIds object becomes an empty one, so optString lookups on it still work.
     */
    val appIds: JSONObject = json.optJSONObject("appIds") ?: JSONObject()

    fun data(type: AdType): AdData {
        // A format absent from the JSON gives two empty lists, not an error.
        val format = json.optJSONObject(type.name) ?: return AdData()
        return AdData(units(format.optJSONArray("units")), units(format.optJSONArray("bidders")))
    }

    /**
     * For example, "floors": [1.5, 0.8] gives 1.5f and 0.8f in that order; a missing array gives
     * an empty one.
     */
    fun floors(type: AdType): FloatArray {
        val floors = json.optJSONObject(type.name)?.optJSONArray("floors") ?: return FloatArray(0)
        return FloatArray(floors.length()) { floors.getDouble(it).toFloat() }
    }

    /**
     * Every placement of the network, in all formats.
     */
    fun placements(net: String): List<String> = AdType.values().flatMap { data(it).networks + data(it).bidders }
        .filter { it.net == net }.map { it.placement }

    /**
     * A null array gives size 0, so the !! is never reached. net and id are required and throw
     * JSONException when absent; lvl, cpm and settings fall back to defaults.
     */
    private fun units(array: JSONArray?): List<UnitInfo> = List(array?.length() ?: 0) {
        val unit = array!!.getJSONObject(it)
        UnitInfo(
            unit.getString("net"), unit.getString("id"), unit.optInt("lvl"),
            unit.optDouble("cpm", 0.0), unit.optString("settings")
        )
    }
}
