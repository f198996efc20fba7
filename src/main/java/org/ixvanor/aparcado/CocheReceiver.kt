/*
 * Reacts to Bluetooth ACL connect and disconnect broadcasts, but only for the car saved in Store.
 * On disconnect it records the new state, keeps the broadcast alive with goAsync while Ubicacion
 * looks for a fix, saves an Aparcamiento with origen "bluetooth", and posts a notification whether
 * or not a location arrived. On connect it only records the state.
 */
package org.ixvanor.aparcado

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/** Se dispara al desconectarse del Bluetooth del coche: ahí guarda dónde deja el coche. */
class CocheReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val dev: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else @Suppress("DEPRECATION") i.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // Until a car has been chosen, every broadcast is ignored.
        val coche = Store.coche(c) ?: return
        // A missing device extra has a null address, so it never matches and is dropped as well.
        if (dev?.address != coche.first) return
        when (i.action) {
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                Store.marcarConexion(c, false)
                // goAsync lets the work outlive onReceive; finish sits in a finally block so that
                // it also runs if saving or notifying throws.
                val pending = goAsync()   // el broadcast vive el tiempo que tardemos en fijar
                Ubicacion.capturar(c) { loc ->
                    try {
                        if (loc != null) {
                            Store.guardar(c, Aparcamiento(
                                loc.latitude, loc.longitude, loc.accuracy,
                                System.currentTimeMillis(), "bluetooth"))
                            // Accuracy is truncated to whole metres: for example, 12.8 is shown as
                            // ±12 m.
                            avisar(c, "Coche aparcado aquí", "Precisión ±${loc.accuracy.toInt()} m · toca para verlo")
                        } else {
                            avisar(c, "No pude guardar dónde aparcaste", "Sin señal de ubicación. Abre Aparcado y pulsa «Guardar aquí».")
                        }
                    } finally { pending.finish() }
                }
            }
            BluetoothDevice.ACTION_ACL_CONNECTED -> Store.marcarConexion(c, true)
        }
    }

    private fun avisar(c: Context, titulo: String, texto: String) {
        // On Android 13 and later, without notification permission the notice is skipped silently,
        // but the position has already been saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val nm = c.getSystemService(NotificationManager::class.java)
        // Creating a channel with an id that already exists does not duplicate it, so this can run
        // before every notice.
        nm.createNotificationChannel(NotificationChannel("aparcado", "Coche aparcado", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        // The fixed id 1 makes each new notice replace the previous one.
        nm.notify(1, Notification.Builder(c, "aparcado")
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(titulo).setContentText(texto)
            .setContentIntent(open).setAutoCancel(true).build())
    }
}
