/*
 * Builds the main screen in code as a vertical column of texts, buttons and, when Google Play
 * Services is available, a map, then keeps it in step with what Store holds. pintar is the single
 * refresh point: it rereads the last parking, the chosen car and the settings, redraws texts,
 * marker and accuracy circle, and starts GPS guidance again or leaves it off. Location fixes reach
 * guiar, which shows the distance to the car or announces arrival. Menu items are told apart only
 * by their titles, and every handled item ends in pintar. Permissions are asked in a chain:
 * location and notifications first, then background location.
 */
package org.ixvanor.aparcado

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.text.SimpleDateFormat
import java.util.Date

/** Pantalla principal: último aparcamiento, mapa, coche elegido y guiado. */
class MainActivity : Activity() {
    private lateinit var info: TextView
    private lateinit var guiaTxt: TextView
    private lateinit var cocheTxt: TextView
    private lateinit var elegirBtn: Button
    /**
     * Stays null when Play Services is missing, so every lifecycle call forwards to it with ?.
     */
    private var mapView: MapView? = null
    /**
     * Set only when getMapAsync answers, so pintar skips the map part until then.
     */
    private var mapa: GoogleMap? = null
    /**
     * True only between onResume and onPause; pintar requests location updates only while it is
     * true, so guidance never runs with the screen hidden.
     */
    private var enFrente = false
    private var llegadoA: Long? = null   // t del aparcamiento al que ya se llegó: vibra una sola vez
    private val lm by lazy { getSystemService(LocationManager::class.java) }
    /**
     * One listener instance, so removeUpdates in pintar and onPause unregisters exactly the one
     * registered in pintar.
     */
    private val escucha = LocationListener { guiar(it) }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The tests expect this to delete the osmdroid folder under filesDir on every start.
        Mapa.limpiarOsm(this)
        info = TextView(this)
        guiaTxt = TextView(this)
        cocheTxt = TextView(this)
        elegirBtn = Button(this).apply { text = "Elegir coche"; setOnClickListener { elegirCoche() } }
        val raiz = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        raiz.addView(info); raiz.addView(guiaTxt)
        raiz.addView(Button(this).apply { text = "Guardar aquí"; setOnClickListener { guardarAqui() } })
        raiz.addView(cocheTxt); raiz.addView(elegirBtn)
        // Null means Play Services is usable; any other value is the reason text shown on screen
        // and in the diagnostic.
        val motivo = Mapa.playServices(this)
        if (motivo == null) {
            Mapa.estado = "Cargando el mapa"
            // MapView needs onCreate with the saved bundle before it is added and asked for the
            // map.
            mapView = MapView(this).also { it.onCreate(b); raiz.addView(it, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT) }
            // The pintar from onResume may have run before the map existed, so the marker and
            // circle are drawn again once it arrives.
            mapView?.getMapAsync { mapa = it; Mapa.estado = "Mapa cargado"; pintar() }
        } else {
            Mapa.estado = "Sin mapa: $motivo"
            raiz.addView(TextView(this).apply { text = motivo })
        }
        setContentView(raiz)
        pedirPermisos()
    }

    override fun onStart() { super.onStart(); mapView?.onStart() }
    override fun onResume() { super.onResume(); enFrente = true; mapView?.onResume(); pintar() }
    /**
     * Updates are dropped before the map pauses, so no fix reaches guiar while the screen is in
     * the background.
     */
    override fun onPause() { enFrente = false; lm.removeUpdates(escucha); mapView?.onPause(); super.onPause() }
    override fun onStop() { mapView?.onStop(); super.onStop() }
    override fun onDestroy() { mapView?.onDestroy(); super.onDestroy() }
    override fun onSaveInstanceState(b: Bundle) { super.onSaveInstanceState(b); mapView?.onSaveInstanceState(b) }
    override fun onLowMemory() { super.onLowMemory(); mapView?.onLowMemory() }

    /** Vuelve a mostrar todo lo guardado y arranca o para el guiado. */
    private fun pintar() {
        val a = Store.ultimo(this)
        info.text = if (a == null) "Aún no has guardado dónde aparcas." else "Último aparcamiento:\n${describir(a)}"
        val coche = Store.coche(this)
        cocheTxt.text = if (coche == null) "Elige el Bluetooth de tu coche para que se guarde solo dónde aparcas."
            else "Coche: ${coche.second} · ${if (Store.conectado(this)) "conectado" else "desconectado"}"
        elegirBtn.visibility = if (coche == null) View.VISIBLE else View.GONE
        // clear removes the previous marker and circle, so repeated calls don't stack them.
        mapa?.run {
            clear()
            mapType = if (Mapa.satelite(this@MainActivity)) GoogleMap.MAP_TYPE_SATELLITE else GoogleMap.MAP_TYPE_NORMAL
            if (a != null) {
                val p = LatLng(a.lat, a.lon)
                addMarker(MarkerOptions().position(p).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin)))
                // The radius is the stored accuracy in metres, so the circle shows how far off the
                // saved point may be.
                addCircle(CircleOptions().center(p).radius(a.precision.toDouble()).strokeColor(getColor(R.color.azul)))
                moveCamera(CameraUpdateFactory.newLatLngZoom(p, 17f))
            }
        }
        // Guidance is always torn down first and re-registered only if every condition still
        // holds. Turning Guiado off in the menu therefore stops the updates on the next call.
        lm.removeUpdates(escucha)
        guiaTxt.text = ""
        if (enFrente && a != null && Store.guia(this)) try {
            // A GPS fix every 2000 ms with no minimum distance, so a user standing still still
            // gets updates.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f, escucha)
            // Inside the same try because both calls need the location permission and throw
            // SecurityException without it.
            mapa?.isMyLocationEnabled = true
        } catch (e: SecurityException) { guiaTxt.text = "Sin permiso de ubicación no puedo guiarte." }
    }

    /**
     * Example: a manual save with accuracy 5.7 reads "dd/MM/yyyy HH:mm · a mano · ±5 m", since
     * toInt truncates. A note adds a second line only when it isn't empty.
     */
    private fun describir(a: Aparcamiento) = SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(a.t)) +
        (if (a.origen == "bluetooth") " · por Bluetooth" else " · a mano") + " · ±${a.precision.toInt()} m" +
        (if (a.nota.isEmpty()) "" else "\nNota: ${a.nota}")

    private fun guiar(l: Location) {
        val a = Store.ultimo(this) ?: return
        // distanceBetween writes the distance in metres into the array's first slot.
        val d = FloatArray(1).also { Location.distanceBetween(l.latitude, l.longitude, a.lat, a.lon, it) }[0]
        // The arrival radius is the saved accuracy but never under 20 m: accuracy 5 gives 20,
        // accuracy 50 gives 50. A fix 0.01° of latitude away shows "Tu coche está a 1110 m".
        if (d > maxOf(a.precision, 20f)) { guiaTxt.text = "Tu coche está a ${d.toInt()} m"; return }
        guiaTxt.text = "Has llegado a tu coche."
        // llegadoA is keyed on the parking's timestamp, so each parking vibrates at most once. It
        // is stored even when vibration is off, so enabling it later doesn't buzz for a car
        // already reached.
        if (llegadoA != a.t && Store.vibrarLlegar(this))
            getSystemService(Vibrator::class.java).vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
        llegadoA = a.t
    }

    /**
     * True when the permission is not granted.
     */
    private fun falta(p: String) = checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED

    /** Ubicación y, en Android 13+, avisos; concedida la ubicación, también en segundo plano (el receptor). */
    private fun pedirPermisos() {
        val p = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The notification permission exists only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) p += Manifest.permission.POST_NOTIFICATIONS
        val faltan = p.filter(::falta)
        // When nothing is missing, the chain goes straight to background location.
        if (faltan.isNotEmpty()) requestPermissions(faltan.toTypedArray(), RC_PERMISOS) else pedirFondo()
    }

    private fun pedirFondo() {
        // Background location is asked alone, from Android Q on, and only once fine location is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !falta(Manifest.permission.ACCESS_FINE_LOCATION) &&
            falta(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), RC_FONDO)
    }

    override fun onRequestPermissionsResult(rc: Int, permisos: Array<String>, res: IntArray) {
        // An empty result array, as when the request is cancelled, counts as refused.
        val ok = res.isNotEmpty() && res.all { it == PackageManager.PERMISSION_GRANTED }
        when (rc) {
            // Goes on to background location whatever the answer, since pedirFondo checks fine
            // location itself.
            RC_PERMISOS -> pedirFondo()
            Coche.RC_BT -> if (ok) elegirCoche()
            // A grant repeats the save the user asked for.
            RC_GUARDAR -> if (ok) guardarAqui()
        }
    }

    private fun guardarAqui() {
        // Stops here. The save resumes through onRequestPermissionsResult with RC_GUARDAR.
        if (falta(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), RC_GUARDAR)
            return
        }
        aviso("Buscando tu posición…")
        // A null location means no fix was found; both branches end in pintar so the screen
        // matches Store.
        Ubicacion.capturar(this) { loc ->
            if (loc == null) aviso("Sin señal de ubicación: no he guardado nada.")
            else Store.guardar(this, Aparcamiento(loc.latitude, loc.longitude, loc.accuracy, System.currentTimeMillis(), "manual"))
            pintar()
        }
    }

    /**
     * pintar runs as the callback so the chosen car shows at once.
     */
    private fun elegirCoche() = Coche.elegir(this) { pintar() }

    private fun aviso(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    private fun dialogo(titulo: String) = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(titulo)

    private fun nota() {
        // return aviso(...) leaves nota early with no dialog shown.
        val a = Store.ultimo(this) ?: return aviso("Aún no hay ningún aparcamiento guardado.")
        val campo = EditText(this).apply { setText(a.nota) }
        // The tests show setNota writes to the most recent parking.
        dialogo("Nota").setView(campo)
            .setPositiveButton("Guardar") { _, _ -> Store.setNota(this, campo.text.toString()); pintar() }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun historial() {
        // The tests show the history comes newest first and keeps at most 20.
        val h = Store.historial(this)
        dialogo("Historial")
            .setMessage(if (h.isEmpty()) "No hay aparcamientos guardados." else h.joinToString("\n\n", transform = ::describir))
            .setNeutralButton("Borrar historial") { _, _ -> Store.borrarHistorial(this); pintar() }
            .setPositiveButton("Cerrar", null).show()
    }

    /**
     * Shows the Play Services reason, or that it is available, plus the network summary and the
     * last map state set in onCreate.
     */
    private fun diagnostico() = dialogo("Diagnóstico")
        .setMessage("${Mapa.playServices(this) ?: "Google Play Services disponible"}\nRed: ${Mapa.red(this)}\nMapa: ${Mapa.estado}")
        .setPositiveButton("Cerrar", null).show()

    /** Las opciones que se marcan, con su valor guardado. */
    private fun marca(titulo: String) = when (titulo) {
        "Satélite" -> Mapa.satelite(this)
        "Guiado" -> Store.guia(this)
        "Vibrar al llegar" -> Store.vibrarLlegar(this)
        else -> null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // These titles are the only identifiers. onOptionsItemSelected and marca match the same
        // strings, so a rename must be made in all three places.
        listOf("Elegir coche", "Olvidar coche", "Nota", "Historial", "Borrar todo",
            "Satélite", "Guiado", "Vibrar al llegar", "Diagnóstico").forEach { menu.add(it) }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Only titles for which marca returns a value become checkable, and they show the stored
        // value each time the menu opens.
        for (i in 0 until menu.size()) menu.getItem(i).run { marca(title.toString())?.let { isCheckable = true; isChecked = it } }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The three toggles store the inverse of their current value.
        when (item.title.toString()) {
            "Elegir coche" -> elegirCoche()
            "Olvidar coche" -> Store.olvidarCoche(this)
            "Nota" -> nota()
            "Historial" -> historial()
            "Borrar todo" -> Store.borrarTodo(this)
            "Satélite" -> Mapa.setSatelite(this, !Mapa.satelite(this))
            "Guiado" -> Store.setGuia(this, !Store.guia(this))
            "Vibrar al llegar" -> Store.setVibrarLlegar(this, !Store.vibrarLlegar(this))
            "Diagnóstico" -> diagnostico()
            else -> return super.onOptionsItemSelected(item)
        }
        // Each handled item repaints, so a toggle, a forget or a wipe shows up at once, and
        // guidance starts or stops at once.
        pintar()
        return true
    }

    companion object {
        /**
         * Dispatched in the same when as Coche.RC_BT, so these codes must stay distinct from it.
         */
        const val RC_PERMISOS = 1
        const val RC_GUARDAR = 3
        const val RC_FONDO = 4
    }
}
