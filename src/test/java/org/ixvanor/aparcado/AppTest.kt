/*
 * Drives MainActivity and the Bluetooth receiver under Robolectric, using shadows for location,
 * Bluetooth broadcasts, notifications, toasts, dialogs, network and vibrator. abrir runs the full
 * start-up, so the activity is resumed and guidance is live. fijar moves the main looper on 2 s
 * and injects a GPS fix. Results are read back as the visible screen text from pantalla, or
 * straight from Store. The last three tests check Store, Aparcamiento.de and Ubicacion without any
 * screen.
 */
package org.ixvanor.aparcado

import android.Manifest.permission.*
import android.app.*
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice.*
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager.*
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.*
import android.os.*
import android.widget.*
import org.json.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = shadowOf(app.getSystemService(android.location.LocationManager::class.java))
    /**
     * A fixed address that the tests pick as the chosen car. emitir sends it by default.
     */
    private val coche = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")

    /**
     * Fine location is enough for the falta checks in guardarAqui and pedirFondo, so saves don't
     * stop at a permission request.
     */
    @Before fun permisos() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Accuracy 5 is what shows up as "±5 m". The current times make the fix count as fresh.
     */
    private fun lugar(lat: Double, proveedor: String = GPS_PROVIDER) = Location(proveedor).apply {
        latitude = lat; longitude = -3.7; accuracy = 5f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    /** A fix 2 s after the last one, as often as MainActivity asks for them. */
    private fun fijar(lat: Double) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); lm.simulateLocation(lugar(lat)); idle() }
    /**
     * Sends an ACL broadcast naming the device with the given address, then idles so the receiver
     * has run before the asserts.
     */
    private fun emitir(accion: String, mac: String = coche.address) {
        app.sendBroadcast(Intent(accion).putExtra(EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))); idle()
    }
    /**
     * Titles of every posted notification, in order.
     */
    private fun avisos() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }
    /**
     * setup takes the activity through create, start and resume, so enFrente is true and pintar
     * has registered the GPS listener.
     */
    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Builds a fresh menu and runs both create and prepare, so the checked state reflects the
     * current stored values.
     */
    private fun menu(a: Activity, titulo: String) = RoboMenu(a).also { a.onCreateOptionsMenu(it); a.onPrepareOptionsMenu(it) }
        .let { m -> (0 until m.size()).map(m::getItem).first { it.title == titulo } }
    private fun elegir(a: Activity, titulo: String) { a.onOptionsItemSelected(menu(a, titulo)); idle() }
    private fun pulsar(a: Activity, texto: String) { vistas(a.window.decorView).first { it is Button && it.text == texto }.performClick(); idle() }
    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Saves with timestamp 0 and accuracy 5.
     */
    private fun aparcar(lat: Double = 40.4, origen: String = "manual") = Store.guardar(app, Aparcamiento(lat, -3.7, 5f, 0, origen))

    @Test fun receptorSoloAtiendeAlCocheElegido() {
        Store.setCoche(app, coche.address, "Coche")
        emitir(ACTION_ACL_CONNECTED)
        assertTrue(Store.conectado(app))
        // Gives the receiver a fix at 40.4 before the disconnection it saves on.
        fijar(40.4)
        emitir(ACTION_ACL_DISCONNECTED, "66:77:88:99:AA:BB")
        // A disconnection from another address leaves the chosen car marked as connected.
        assertTrue(Store.conectado(app))
        emitir(ACTION_ACL_DISCONNECTED)
        assertFalse(Store.conectado(app))
        // t is reset with copy before comparing, so only place, accuracy and origin are checked.
        assertEquals(listOf(Aparcamiento(40.4, -3.7, 5f, 0, "bluetooth")), Store.historial(app).map { it.copy(t = 0) })
        assertEquals(listOf("Coche aparcado aquí"), avisos())
    }

    @Test fun receptorSinUbicacionNoGuardaYAvisa() {
        Store.setCoche(app, coche.address, "Coche")
        // With GPS off and no last-known fix, the receiver saves nothing and posts the failure
        // notice.
        lm.setProviderEnabled(GPS_PROVIDER, false)
        emitir(ACTION_ACL_DISCONNECTED)
        assertNull(Store.ultimo(app))
        assertEquals(listOf("No pude guardar dónde aparcaste"), avisos())
    }

    @Test fun guardarAquiSinSenalYConElla() {
        val act = abrir()
        assertTrue(pantalla(act).contains("Aún no has guardado dónde aparcas."))
        lm.setProviderEnabled(GPS_PROVIDER, false)
        pulsar(act, "Guardar aquí")
        assertEquals("Sin señal de ubicación: no he guardado nada.", ShadowToast.getTextOfLatestToast())
        assertNull(Store.ultimo(app))
        lm.setProviderEnabled(GPS_PROVIDER, true)
        // Supplies a fix with accuracy 5 before the second press, which the screen then shows as
        // "±5 m".
        fijar(40.4)
        pulsar(act, "Guardar aquí")
        assertTrue(pantalla(act).contains(" · a mano · ±5 m"))
    }

    @Test fun elegirCocheTrasPermisoYOlvidarlo() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(coche))
        shadowOf(coche).setName("Mi coche")
        val act = abrir()
        elegir(act, "Elegir coche")
        // The first choice only requests BLUETOOTH_CONNECT under Coche.RC_BT.
        assertEquals(Coche.RC_BT, shadowOf(act).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        // Delivering the grant by hand re-enters elegirCoche, which opens the device list; item 0
        // is the only bonded device.
        act.onRequestPermissionsResult(Coche.RC_BT, arrayOf(BLUETOOTH_CONNECT), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(dialogo()).clickOnItem(0)
        idle()
        assertTrue(pantalla(act).contains("Coche: Mi coche · desconectado"))
        fijar(40.4)
        emitir(ACTION_ACL_DISCONNECTED)
        assertEquals("bluetooth", Store.ultimo(app)!!.origen)
        elegir(act, "Olvidar coche")
        assertNull(Store.coche(app))
        assertTrue(pantalla(act).contains("Elige el Bluetooth de tu coche"))
    }

    @Test fun sinVinculadosAvisaYNoGuardaCoche() {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        // Bluetooth is allowed but nothing is bonded, so only a toast appears.
        pulsar(abrir(), "Elegir coche")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No hay dispositivos Bluetooth vinculados."))
        assertNull(Store.coche(app))
    }

    @Test fun notaSoloConAparcamiento() {
        val act = abrir()
        elegir(act, "Nota")
        assertEquals("Aún no hay ningún aparcamiento guardado.", ShadowToast.getTextOfLatestToast())
        // With no parking, nota leaves before building any dialog.
        assertNull(dialogo())
        aparcar()
        elegir(act, "Nota")
        (vistas(dialogo().window!!.decorView).first { it is EditText } as EditText).setText("Planta -2")
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(pantalla(act).contains("Nota: Planta -2"))
    }

    @Test fun historialYBorrarlo() {
        aparcar(1.0)
        aparcar(2.0, "bluetooth")
        val act = abrir()
        elegir(act, "Historial")
        val texto = shadowOf(dialogo()).message.toString()
        // Both saves share t = 0, so the later save must be listed first.
        assertTrue(texto, texto.indexOf("por Bluetooth") in 0 until texto.indexOf("a mano"))
        dialogo().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(pantalla(act).contains("Aún no has guardado dónde aparcas."))
    }

    @Test fun borrarTodo() {
        Store.setCoche(app, coche.address, "Coche")
        aparcar()
        Store.setGuia(app, false)
        elegir(abrir(), "Borrar todo")
        // The wipe clears car and parking and puts guidance back to true.
        assertEquals(listOf(null, null, true), listOf(Store.coche(app), Store.ultimo(app), Store.guia(app)))
    }

    @Test fun sateliteSeGuardaYSeMarca() {
        val act = abrir()
        elegir(act, "Satélite")
        assertTrue(Mapa.satelite(app))
        assertTrue(menu(act, "Satélite").isChecked)
    }

    @Test fun diagnosticoYReglasDeLaRed() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Wi-Fi plus VPN with no validated capability, and Data Saver on. Play Services is invalid
        // here, so no map is created and the map state carries the same reason.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            listOf(TRANSPORT_WIFI, TRANSPORT_VPN).forEach(shadowOf(it)::addTransportType)
        })
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        elegir(abrir(), "Diagnóstico")
        assertEquals("Google Play Services no disponible (SERVICE_INVALID)\nRed: VPN · sin Internet validado · Ahorro de datos ON" +
            "\nMapa: Sin mapa: Google Play Services no disponible (SERVICE_INVALID)", shadowOf(dialogo()).message)
        // With no active network, red reports that instead of transports.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("Sin red activa", Mapa.red(app))
    }

    @Test fun alArrancarBorraLoDeOsmdroid() {
        // The folder exists before start-up and must be gone once onCreate has run.
        File(app.filesDir, "osmdroid/tiles").mkdirs()
        abrir()
        assertFalse(File(app.filesDir, "osmdroid").exists())
    }

    @Test fun guiaHastaElCocheYVibraUnaVez() {
        aparcar()
        val act = abrir()
        val vibrador = shadowOf(act.getSystemService(Vibrator::class.java))
        // 0.01° of latitude is about 1110 m, far beyond the 20 m arrival radius.
        fijar(40.41)
        assertTrue(pantalla(act).contains("Tu coche está a 1110 m"))
        // The same point as the parking gives distance 0, so arrival shows and the 400 ms
        // vibration starts.
        fijar(40.4)
        assertTrue(pantalla(act).contains("Has llegado a tu coche."))
        assertTrue(vibrador.isVibrating)
        // Two seconds later the vibration has ended, and llegadoA already holds this parking's t,
        // so none starts again.
        fijar(40.4)
        assertFalse(vibrador.isVibrating)
    }

    @Test fun sinVibrarNiGuiado() {
        aparcar()
        val act = abrir()
        // Vibration is now off: arrival is still announced, but silently.
        elegir(act, "Vibrar al llegar")
        fijar(40.4)
        assertTrue(pantalla(act).contains("Has llegado a tu coche."))
        assertFalse(shadowOf(act.getSystemService(Vibrator::class.java)).isVibrating)
        // Guidance off makes pintar drop the listener, so no GPS request is left.
        elegir(act, "Guiado")
        assertFalse(menu(act, "Guiado").isChecked)
        assertEquals(listOf<Any>(), lm.getLocationRequests(GPS_PROVIDER))
    }

    // The rules that the jobs rest on.

    @Test fun historialRecientePrimeroVeinteComoMuchoYNotaAlUltimo() {
        Store.setNota(app, "nada")
        // setNota with no parking stored leaves the history empty.
        assertEquals(listOf<Aparcamiento>(), Store.historial(app))
        (1..21).forEach { Store.guardar(app, Aparcamiento(0.0, 0.0, 1f, it.toLong(), "manual")) }
        Store.setNota(app, "aquí")
        assertEquals((21 downTo 2).map { it to if (it == 21) "aquí" else "" }, Store.historial(app).map { it.t.toInt() to it.nota })
    }

    @Test fun aparcamientoLeidoConValoresPorDefecto() {
        // Missing precision reads as 0 and missing origin as "manual". A missing lat throws
        // JSONException.
        assertEquals(Aparcamiento(1.5, 2.5, 0f, 7, "manual"), Aparcamiento.de(JSONObject("""{"lat":1.5,"lon":2.5,"t":7}""")))
        assertThrows(JSONException::class.java) { Aparcamiento.de(JSONObject("""{"lon":2.5,"t":7}""")) }
    }

    @Test fun sinGpsTomaLaMejorUbicacionReciente() {
        // With GPS off, a fresh network fix is taken. It is checked without idling, so the
        // callback must run before capturar returns.
        lm.setProviderEnabled(GPS_PROVIDER, false)
        lm.setLastKnownLocation(NETWORK_PROVIDER, lugar(1.0, NETWORK_PROVIDER))
        var fijado: Location? = null
        Ubicacion.capturar(app) { fijado = it }
        assertEquals(1.0, fijado!!.latitude, 0.0)
    }
}
