package org.ixvanor.aparcado

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.File

/** Preferencias del mapa y diagnóstico de Play Services y de red. */
object Mapa {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("mapa", Context.MODE_PRIVATE)
    /**
     * Volatile so a value written on one thread is visible to readers on another.
     */
    @Volatile
    var estado: String? = null   // diagnóstico

    fun satelite(c: Context) = prefs(c).getBoolean("satelite", false)
    fun setSatelite(c: Context, v: Boolean) = prefs(c).edit().putBoolean("satelite", v).apply()

    /** null si Google Play Services está disponible; si no, el motivo concreto. */
    fun playServices(c: Context): String? {
        val r = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c)
        // null means available; any other result code becomes a readable reason.
        return if (r == ConnectionResult.SUCCESS) null
               else "Google Play Services no disponible (${GoogleApiAvailability.getInstance().getErrorString(r)})"
    }

    /** Borra los datos de OSMDroid si existen. */
    fun limpiarOsm(c: Context) {
        // Removes the osmdroid files folder and its preferences file. It does nothing if neither
        // exists.
        File(c.filesDir, "osmdroid").let { if (it.exists()) it.deleteRecursively() }
        c.deleteSharedPreferences("osmdroid")
    }

    /** Diagnóstico de red: a qué red estamos y si hay Internet validado. */
    fun red(c: Context): String {
        val cm = c.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork ?: return "Sin red activa"
        val caps = cm.getNetworkCapabilities(net) ?: return "Red sin datos"
        // VPN is checked first so that a VPN running over Wi-Fi or mobile data is reported as VPN.
        val clase = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Datos móviles"
            else -> "Otra"
        }
        // VALIDATED means the system confirmed real Internet access, so a captive portal shows
        // "sin Internet validado".
        val internet = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            "con Internet" else "sin Internet validado"
        // Shown only when Data Saver restricts this app; an app on the allow list shows nothing.
        val ahorro = if (cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
            " · Ahorro de datos ON" else ""
        // For example: "Wi-Fi · con Internet · Ahorro de datos ON".
        return "$clase · $internet$ahorro"
    }
}
