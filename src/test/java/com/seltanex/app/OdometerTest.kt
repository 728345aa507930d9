package com.seltanex.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.seltanex.app.core.ConnectionState
import com.seltanex.app.core.OdoTrackingSource
import com.seltanex.app.core.OdometerTracker
import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.ObdSession
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Elm327Adapter

class OdometerTest : AppTest() {

    /**
     * Moves the clock [ms] on, waits for the speed sample the next poll pass reads, then until the
     * stand-in gets no more requests: the pass has stamped its reads before the clock moves again.
     */
    private fun drive(a: Elm327Adapter, ms: Long) {
        val last = ObdSession.values.value["0D"]
        advance(ms)
        waitFor("a new speed sample") { ObdSession.values.value["0D"].let { it != null && it !== last } }
        do { val n = a.received.size; Thread.sleep(50) } while (a.received.size != n)
    }

    @Test
    fun obdSpeedAddsDistanceOnlyWhenTheSourceUsesObd() {
        Prefs.odoTrackingSource = OdoTrackingSource.OBD_ONLY
        val a = startAdapter { speed = 200.0 }  // Nissan 0D is A*2: the stand-in sends 100
        ObdSession.connect(app, Prefs.config())
        waitFor("connected") { ObdSession.connection.value is ConnectionState.Connected }
        val odo = Prefs.currentOdometer
        drive(a, 1600)  // the first speed sample only sets the base (the fake clock starts at 100 ms)

        val steps = 5
        val stepMs = 4000L
        repeat(steps) { drive(a, stepMs) }
        // Trapezoid of a constant speed: km/h × ms / 3600 gives metres.
        val meters = steps * a.speed * stepMs / 3600.0
        assertEquals(odo + (meters / 1000).toInt(), Prefs.currentOdometer)
        assertEquals(meters % 1000, Prefs.odoFractionalMeters, 0.01)

        for (source in listOf(OdoTrackingSource.OFF, OdoTrackingSource.GPS_ONLY)) {
            Prefs.odoTrackingSource = source
            repeat(2) { drive(a, stepMs) }
            assertEquals(odo + (meters / 1000).toInt(), Prefs.currentOdometer)
            assertEquals(source.name, meters % 1000, Prefs.odoFractionalMeters, 0.01)
        }
    }

    @Test
    fun gpsFixesAddTheDistanceBetweenThem() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Prefs.odoTrackingSource = OdoTrackingSource.GPS_ONLY
        OdometerTracker.startTracking()
        val odo = Prefs.currentOdometer

        // A fix [i] × 2 s in, at [latitude] (0.003° is about 333 m).
        fun fix(i: Int, latitude: Double) = Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude; it.longitude = 106.8; it.elapsedRealtimeNanos = i * 2_000_000_000L
        }
        // Three fixes 2 s and about 670 m apart: each step is under the 1 km jump filter, together over 1 km.
        val fixes = (0..2).map { i -> fix(i, -6.2 + i * 0.006) }
        for (fix in fixes) shadowOf(lm).simulateLocation(fix)
        idle()
        val meters = fixes.zipWithNext { p, q -> q.distanceTo(p).toDouble() }.sum()
        assertEquals(odo + (meters / 1000).toInt(), Prefs.currentOdometer)
        assertEquals(meters % 1000, Prefs.odoFractionalMeters, 0.01)

        // Hybrid: a fix that comes while speed readings are fresh is skipped, as the speed covers
        // it; once they are stale, the next fix counts only the way from the skipped one.
        Prefs.odoTrackingSource = OdoTrackingSource.HYBRID
        val (skipped, next) = (1..2).map { i -> fix(2 + i, fixes.last().latitude + i * 0.003) }
        OdometerTracker.onObdSpeed(60.0, 0)
        advance(1000)
        OdometerTracker.onObdSpeed(60.0, 0)  // 60 km/h for 1 s
        shadowOf(lm).simulateLocation(skipped)
        advance(4000)
        shadowOf(lm).simulateLocation(next)
        idle()
        val total = meters + 60 * 1000 / 3600.0 + next.distanceTo(skipped)
        assertEquals(odo + (total / 1000).toInt(), Prefs.currentOdometer)
        assertEquals(total % 1000, Prefs.odoFractionalMeters, 0.01)
    }
}
