/*
 * Captures one GPS fix and hands it to a callback, falling back to the most accurate recent
 * last-known location when no fix arrives. capturar starts a GPS request together with a timeout
 * posted to the main looper. The request and the timeout both report through fin, which passes on
 * only the first result.
 */
package org.ixvanor.aparcado

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper

object Ubicacion {

    @SuppressLint("MissingPermission")
    fun capturar(c: Context, maxMs: Long = 25_000L, listo: (Location?) -> Unit) {
        val lm = c.getSystemService(LocationManager::class.java)
        val main = Handler(Looper.getMainLooper())
        var hecho = false
        // Delivers only the first result; without a fix it falls back to the best recent known location.
        fun fin(loc: Location?) {
            if (hecho) return
            hecho = true
            listo(loc ?: mejorConocida(lm))
        }
        try {
            // With GPS off, the fallback is reported at once instead of waiting for the timeout.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) { fin(null); return }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val cancel = CancellationSignal()
                // After maxMs (25 s by default) the pending request is cancelled and the fallback
                // is used.
                main.postDelayed({ cancel.cancel(); fin(null) }, maxMs)
                lm.getCurrentLocation(
                    LocationManager.GPS_PROVIDER, cancel, c.mainExecutor,
                ) { loc -> fin(loc) }
            } else {
                val ll = object : LocationListener {
                    // The listener is removed before reporting so no further updates reach it.
                    override fun onLocationChanged(l: Location) { lm.removeUpdates(this); fin(l) }
                }
                lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, ll, Looper.getMainLooper())
                main.postDelayed({ lm.removeUpdates(ll); fin(null) }, maxMs)
            }
        } catch (e: SecurityException) {
            // Without location permission the fallback is still attempted, and mejorConocida
            // catches its own SecurityException.
            fin(null)
        }
    }

    @SuppressLint("MissingPermission")
    fun mejorConocida(lm: LocationManager): Location? = try {
        // Fixes older than ten minutes are dropped and the smallest accuracy radius wins. For
        // example, network at 40 m three minutes ago loses to passive at 15 m two minutes ago. If
        // no location is left, the result is null.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 10 * 60_000L }
            .minByOrNull { it.accuracy }
    } catch (e: SecurityException) { null }
}
