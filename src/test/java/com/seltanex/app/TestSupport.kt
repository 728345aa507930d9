package com.seltanex.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ApplicationProvider
import com.seltanex.app.core.AdapterType
import com.seltanex.app.core.ObdConfig
import com.seltanex.app.core.OdometerTracker
import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.Elm327Client
import com.seltanex.app.obd.ObdSession
import com.seltanex.app.service.AlarmAudioPlayer
import com.seltanex.app.service.Elm327Service
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubs.Elm327Adapter
import java.util.concurrent.TimeUnit

/**
 * Base of the app's Robolectric tests. The app keeps its state in Kotlin objects (Prefs,
 * ObdSession, OdometerTracker, AlarmAudioPlayer) that outlive one test in Robolectric's sandbox;
 * after each test they are put back to their never-started state, so the next test's App.onCreate
 * sets them up again for its own application.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val adapters = mutableListOf<Elm327Adapter>()
    /** Services a test ran; destroyed after it, so none keeps listening in the next test. */
    val services = mutableSetOf<ServiceController<Elm327Service>>()

    /** Starts the ELM327 stand-in on a free loopback port and points the app's settings at it. */
    fun startAdapter(protocol: String = "NISSAN_FC", setup: Elm327Adapter.() -> Unit = {}): Elm327Adapter {
        val a = Elm327Adapter().apply(setup).start(0)
        adapters += a
        Prefs.saveConfig(ObdConfig(AdapterType.WIFI, wifiHost = "127.0.0.1", wifiPort = a.port(), protocol = protocol))
        return a
    }

    /** Runs the main looper and waits (real time) until [cond] holds. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Moves the clock on by [ms] and runs what fell due on the main looper. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** Runs the Elm327Service start that the app asked for last, as the system would. */
    fun runStartedService(): ServiceController<Elm327Service> {
        val intent: Intent = checkNotNull(shadowOf(app).nextStartedService) { "no service started" }
        return Robolectric.buildService(Elm327Service::class.java, intent).create().startCommand(0, 1)
            .also { services += it }
    }

    /** The dialog shown last (MaterialAlertDialogBuilder builds appcompat's AlertDialog). */
    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps row [i] of a dialog's item list. */
    fun AlertDialog.clickItem(i: Int) {
        shadowOf(listView).performItemClick(i)
        idle()
    }

    @After
    fun resetAppState() {
        services.forEach { it.destroy() }
        adapters.forEach { it.stop() }
        ObdSession.disconnect()
        ObdSession.paused = false
        AlarmAudioPlayer.stopAlarm()
        Elm327Client.setKeepAwakeMode(false)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        reset(Prefs, "sp" to null, "rulesCache" to null, "customCache" to null, "serviceCache" to null)
        reset(OdometerTracker, "appContext" to null, "locationManager" to null, "lastLocation" to null,
            "distanceMetersAccumulator" to 0.0, "lastObdSpeedTs" to 0L, "lastObdSpeedValue" to 0.0)
    }

    private fun reset(obj: Any, vararg fields: Pair<String, Any?>) {
        for ((name, value) in fields) {
            obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }
}
