/*
 * Holds one parked-car position and converts it to and from a JSONObject, the form in which Store
 * keeps the history.
 */
package org.ixvanor.aparcado

import org.json.JSONObject

/** Un punto donde estuvo aparcado el coche. */
data class Aparcamiento(
    val lat: Double,
    val lon: Double,
    val precision: Float,
    val t: Long,           // epoch ms
    val origen: String,    // "bluetooth" | "manual"
    val nota: String = ""  // opcional
) {
    /**
     * precision is widened to Double here so that de can read it back with optDouble.
     */
    fun json() = JSONObject()
        .put("lat", lat).put("lon", lon).put("precision", precision.toDouble())
        .put("t", t).put("origen", origen).put("nota", nota)

    companion object {
        // Reading is lenient only on the optional keys: a missing precision becomes 0, origen
        // becomes "manual" and nota becomes empty, while a missing lat, lon or t makes getDouble
        // or getLong throw.
        fun de(o: JSONObject) = Aparcamiento(
            o.getDouble("lat"), o.getDouble("lon"), o.optDouble("precision", 0.0).toFloat(),
            o.getLong("t"), o.optString("origen", "manual"), o.optString("nota", "")
        )
    }
}
