/*
 * Lets the user pick which bonded Bluetooth device is the car. It checks the connect permission,
 * lists the bonded devices sorted by name in a dialog, marks the one already saved, stores the
 * chosen address and name through Store, and then runs the caller's callback.
 */
package org.ixvanor.aparcado

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast

/** Selección del Bluetooth del coche entre los dispositivos vinculados. */
object Coche {
    const val RC_BT = 2

    fun elegir(act: Activity, alElegir: () -> Unit) {
        // Android 12+ exige BLUETOOTH_CONNECT para leer los dispositivos vinculados.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            act.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // After asking for the permission it returns without showing anything, and nothing
            // here retries, so the list appears only on a later call to elegir.
            act.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), RC_BT)
            return
        }
        val bm = act.getSystemService(BluetoothManager::class.java)
        // A missing adapter, or any exception while reading bonded devices, yields an empty list
        // and falls into the message below; devices without a name sort first, as empty strings.
        val vinculados = runCatching { bm?.adapter?.bondedDevices?.toList() }.getOrNull()
            .orEmpty().sortedBy { it.name ?: "" }
        if (vinculados.isEmpty()) {
            Toast.makeText(act, "No hay dispositivos Bluetooth vinculados. Vincula antes el coche en Ajustes de Android.", Toast.LENGTH_LONG).show()
            return
        }
        // The saved car is ticked by comparing each address with the first element of Store.coche,
        // which is the stored MAC.
        val nombres = vinculados.map { "${it.name ?: it.address}${if (it.address == Store.coche(act)?.first) "  ✓" else ""}" }
        AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("¿Cuál es el Bluetooth de tu coche?")
            .setItems(nombres.toTypedArray()) { _, i ->
                Store.setCoche(act, vinculados[i].address, vinculados[i].name ?: vinculados[i].address)
                // The callback runs only after an item is picked; Cancel closes the dialog without
                // calling it.
                Toast.makeText(act, "Al desconectarse «${vinculados[i].name ?: vinculados[i].address}», guardaré dónde aparcas", Toast.LENGTH_LONG).show()
                alElegir()
            }
            .setNegativeButton("Cancelar", null).show()
    }
}
