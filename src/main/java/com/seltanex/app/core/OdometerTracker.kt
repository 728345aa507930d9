package com.seltanex.app.core

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * OdometerTracker: calcula distancia con GPS y/o OBD y actualiza Prefs.currentOdometer.
 * Emite updates por SharedFlow (odometerUpdates). Llama init(context) para arrancar.
 */
object OdometerTracker {

    // ---- Flow público ----
    private val _odometerUpdates = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    /**
     * tryEmit never suspends. With no subscribers the value is dropped, and beyond 8 pending
     * values for slow collectors the emission is lost.
     */
    val odometerUpdates: SharedFlow<Int> = _odometerUpdates

    // ---- Estado interno ----
    private var appContext: Context? = null
    private var locationManager: LocationManager? = null

    private var lastLocation: Location? = null
    private var distanceMetersAccumulator: Double = 0.0

    // Para integrar la velocidad OBD con dt.
    private var lastObdSpeedTs: Long = 0L
    private var lastObdSpeedValue: Double = 0.0

    // Inicializa una sola vez; las llamadas posteriores no hacen nada
    fun init(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext
        // Carga del acumulado previo (metros)
        distanceMetersAccumulator = Prefs.odoFractionalMeters
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        startTracking()
    }

    // (Re)configura según la fuente seleccionada en Prefs
    fun startTracking() {
        val ctx = appContext ?: return
        when (Prefs.odoTrackingSource) {
            OdoTrackingSource.OFF -> stopGps()
            OdoTrackingSource.GPS_ONLY,
            OdoTrackingSource.HYBRID -> {
                // Failures, such as missing location permission, are swallowed, leaving GPS
                // tracking off.
                runCatching {
                    val lm = locationManager
                        ?: ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // Intervalo razonable para batería + precisión
                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        lm.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            /* minTimeMs */ 2000L,
                            /* minDistanceM */ 5f,
                            locationListener
                        )
                    }
                }
            }

            OdoTrackingSource.OBD_ONLY -> {
                // no GPS
                stopGps()
            }
        }
    }

    fun stopGps() {
        runCatching {
            locationManager?.removeUpdates(locationListener)
        }
        // Clearing the last fix keeps the gap while stopped from being counted on resume.
        lastLocation = null
    }

    /**
     * Llama esto cada vez que se lea la velocidad OBD (km/h).
     * Se integra para estimar distancia en los modos HYBRID/OBD_ONLY.
     * El intervalo se mide con SystemClock.elapsedRealtime(); ts no se usa.
     */
    fun onObdSpeed(speedKmH: Double, ts: Long) {
        val src = Prefs.odoTrackingSource
        if (src == OdoTrackingSource.OFF || src == OdoTrackingSource.GPS_ONLY) return

        val now = SystemClock.elapsedRealtime()
        if (lastObdSpeedTs > 0L) {
            // Only gaps of 100–4000 ms with a nonzero previous speed are integrated, so the first
            // reading after a pause or stop only sets the baseline.
            val dt = now - lastObdSpeedTs
            // Evitar saltos enormes si hubo pausa
            if (dt in 100..4000 && lastObdSpeedValue > 0.0) {
                // Trapezoide: promedio entre anterior y actual
                val v1 = lastObdSpeedValue
                val v2 = speedKmH
                // Trapezoid rule: v1=50 and v2=70 km/h over dt=1000 ms give 60 km/h × 1/3600 h ≈
                // 0.0167 km ≈ 16.7 m.
                val distKm = ((v1 + v2) / 2.0) * (dt / 3_600_000.0) // km
                val distM = distKm * 1000.0
                addDistanceMeters(distM)
            }
        }
        lastObdSpeedTs = now
        lastObdSpeedValue = speedKmH
    }

    // ================= Internals ================
    private fun onGpsLocation(loc: Location) {
        val src = Prefs.odoTrackingSource
        if (src == OdoTrackingSource.OFF || src == OdoTrackingSource.OBD_ONLY) return

        // En HYBRID, si ya tenemos lecturas OBD muy recientes, se omite el GPS
        if (src == OdoTrackingSource.HYBRID) {
            // OBD counts as fresh for 3 s. A skipped fix still becomes lastLocation, so the next
            // fix measures only from there and the stretch the speed readings covered is not
            // counted twice.
            val obdFresh = (SystemClock.elapsedRealtime() - lastObdSpeedTs) < 3_000L
            if (obdFresh && lastObdSpeedValue > 0.0) { lastLocation = loc; return }
        }

        val prev = lastLocation
        if (prev != null) {
            val d = loc.distanceTo(prev).toDouble() // metros
            // Filtro de ruido simple: ignora cambios < 3 m y saltos > 1 km
            if (d >= 3.0 && d <= 1000.0) {
                addDistanceMeters(d)
            }
        }
        lastLocation = loc
    }

    private fun addDistanceMeters(meters: Double) {
        // Single increments above 5 km are discarded.
        if (meters <= 0.0 || meters > 5000.0) return // evita raros picos
        distanceMetersAccumulator += meters

        // convierte a km enteros y actualiza odómetro
        if (distanceMetersAccumulator >= 1000.0) {
            // Example: 2350 m adds 2 km to the odometer and keeps 350 m.
            val km = (distanceMetersAccumulator / 1000.0).toInt()
            val newOdo = Prefs.currentOdometer + km
            Prefs.currentOdometer = newOdo
            // conserva la parte fraccional en metros
            distanceMetersAccumulator %= 1000.0

            // notifica a la UI
            _odometerUpdates.tryEmit(newOdo)
        }

        // persistencia del acumulador fraccional
        Prefs.odoFractionalMeters = distanceMetersAccumulator
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onGpsLocation(location)

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            // No-op
        }

        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }
}
