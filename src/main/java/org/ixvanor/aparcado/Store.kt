/*
 * Keeps the app's local state in one SharedPreferences file: the car's Bluetooth address and name,
 * the parking history as a JSON array string, the connection flag with its change time, and two
 * toggles. The history is read whole, edited as a list and written back whole on every change. It
 * is kept newest first, so the latest entry is always at index 0.
 */
package org.ixvanor.aparcado

import android.content.Context
import org.json.JSONArray

/** Estado mínimo local.
 *  Historial: más reciente primero, máximo 20. */
object Store {
    private const val PREFS = "aparcado"
    private fun sp(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns the pair of address and name, using the address as the name when no name is stored;
     * null means no car has been chosen.
     */
    fun coche(c: Context): Pair<String, String>? =
        sp(c).getString("bt_mac", null)?.let { it to (sp(c).getString("bt_nombre", it) ?: it) }

    fun setCoche(c: Context, mac: String, nombre: String) =
        sp(c).edit().putString("bt_mac", mac).putString("bt_nombre", nombre).apply()

    fun historial(c: Context): List<Aparcamiento> {
        // An absent key parses as an empty list; an entry without lat, lon or t makes
        // Aparcamiento.de throw.
        val arr = JSONArray(sp(c).getString("historial", "[]"))
        return (0 until arr.length()).map { Aparcamiento.de(arr.getJSONObject(it)) }
    }

    fun ultimo(c: Context): Aparcamiento? = historial(c).firstOrNull()

    /** Añade al principio (más reciente primero), tope 20. */
    fun guardar(c: Context, a: Aparcamiento) {
        // The new entry plus at most 19 old ones caps the list at 20; with 20 already stored, the
        // oldest is dropped.
        val lista = listOf(a) + historial(c).take(19)
        sp(c).edit().putString("historial", JSONArray(lista.map { it.json() }).toString()).apply()
    }

    /**
     * Only the newest entry's note changes; with an empty history nothing is written.
     */
    fun setNota(c: Context, nota: String) {
        val lista = historial(c).toMutableList()
        if (lista.isEmpty()) return
        lista[0] = lista[0].copy(nota = nota)
        sp(c).edit().putString("historial", JSONArray(lista.map { it.json() }).toString()).apply()
    }

    /**
     * Unlike borrarTodo, this keeps the car and the settings.
     */
    fun borrarHistorial(c: Context) = sp(c).edit().remove("historial").apply()

    /** Marca conexión con el coche y cuándo cambió. */
    fun marcarConexion(c: Context, conectado: Boolean) = sp(c).edit()
        .putBoolean("conectado", conectado).putLong("cambio", System.currentTimeMillis()).apply()
    fun conectado(c: Context): Boolean = sp(c).getBoolean("conectado", false)

    /** Guiado hasta el coche aparcado. ON por defecto. */
    fun guia(c: Context): Boolean = sp(c).getBoolean("guia", true)
    fun setGuia(c: Context, v: Boolean) = sp(c).edit().putBoolean("guia", v).apply()
    /** Vibrar al llegar. ON por defecto. */
    fun vibrarLlegar(c: Context): Boolean = sp(c).getBoolean("vibrar_llegar", true)
    fun setVibrarLlegar(c: Context, v: Boolean) = sp(c).edit().putBoolean("vibrar_llegar", v).apply()

    /**
     * This also clears conectado, but keeps the cambio time, the history and the toggles.
     */
    fun olvidarCoche(c: Context) = sp(c).edit().remove("bt_mac").remove("bt_nombre").remove("conectado").apply()
    fun borrarTodo(c: Context) = sp(c).edit().clear().apply()
}
