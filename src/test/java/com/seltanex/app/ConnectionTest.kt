package com.seltanex.app

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.seltanex.app.core.AdapterType
import com.seltanex.app.core.ConnectionState
import com.seltanex.app.core.ObdConfig
import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.BluetoothTransport
import com.seltanex.app.obd.ObdSession
import com.seltanex.app.obd.Pids
import com.seltanex.app.service.Elm327Service
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.Elm327Adapter
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.roundToInt

class ConnectionTest : AppTest() {

    /** Sends [action] to the service as the app's buttons do (a new service unless [ctl] runs). */
    private fun send(action: String, ctl: ServiceController<Elm327Service>? = null): ServiceController<Elm327Service> {
        val intent = Intent(app, Elm327Service::class.java).setAction(action)
        return (ctl?.withIntent(intent) ?: Robolectric.buildService(Elm327Service::class.java, intent).create())
            .startCommand(0, 1).also { services += it }
    }

    /** Text of the service's status notification (id 1). */
    private fun statusText(): String =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
            .extras.getCharSequence("android.text").toString()

    private fun waitForValues() {
        waitFor("connected") { ObdSession.connection.value is ConnectionState.Connected }
        advance(1600)  // the fake clock starts at 100 ms; the PIDs fall due once it passes their interval
        waitFor("live values") { ObdSession.values.value.keys.containsAll(Prefs.dashboardPids()) }
    }

    private fun value(pid: String) = ObdSession.values.value.getValue(pid).value

    @Test
    fun wifiConnectShowsAdapterAndLiveNissanValuesAndDisconnectStopsTheService() {
        val a = startAdapter { rpm = 1725.0; coolant = 93.0; speed = 62.0; throttle = 20.0 }
        val ctl = send(Elm327Service.ACTION_CONNECT)
        assertEquals(1, shadowOf(ctl.get()).lastForegroundNotificationId)
        waitForValues()

        // NISSAN_FC selects ATSP5, which the stand-in's ATDP names; ATI gives the adapter text.
        val kwpFast = "ISO 14230-4 (KWP FAST)"
        assertEquals(ConnectionState.Connected(Elm327Adapter.ID, kwpFast), ObdSession.connection.value)
        assertEquals("${Elm327Adapter.ID} · $kwpFast", statusText())
        // Mode 22 decoders: coolant A-50, rpm (A*256+B)*12.5, speed A*2, throttle A*100/255.
        assertEquals(a.coolant, value("05"), 0.0)
        assertEquals((a.rpm / 12.5).roundToInt() * 12.5, value("0C"), 0.0)
        assertEquals((a.speed / 2).roundToInt() * 2.0, value("0D"), 0.0)
        assertEquals((a.throttle * 2.55).roundToInt() / 2.55, value("11"), 1e-9)
        assertEquals(a.volt, value("ATRV"), 0.0)

        send(Elm327Service.ACTION_DISCONNECT, ctl)
        assertEquals(ConnectionState.Disconnected, ObdSession.connection.value)
        assertTrue(ObdSession.values.value.isEmpty())
        assertTrue(shadowOf(ctl.get()).isStoppedBySelf)
        assertTrue(shadowOf(ctl.get()).notificationShouldRemoved)
    }

    @Test
    fun bluetoothAdapterOnACanProtocolIsReadThroughMode01() {
        val mac = "00:1D:A5:68:98:8B"
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val bt = BluetoothAdapter.getDefaultAdapter()
        shadowOf(bt).setEnabled(true)
        // The device shadow hands the same socket to every create call, so the app gets this one.
        val link = shadowOf(bt.getRemoteDevice(mac).createRfcommSocketToServiceRecord(BluetoothTransport.SPP_UUID))
        val a = Elm327Adapter().apply { rpm = 1725.0; coolant = 93.0; speed = 62.0 }
        thread(isDaemon = true) { runCatching { a.serve(link.outputStreamSink, link.inputStreamFeeder) } }
        Prefs.saveConfig(ObdConfig(AdapterType.BLUETOOTH, btMac = mac, protocol = "6"))
        try {
            send(Elm327Service.ACTION_CONNECT)
            waitForValues()
            assertEquals(ConnectionState.Connected(Elm327Adapter.ID, "ISO 15765-4 (CAN 11/500)"), ObdSession.connection.value)
            assertTrue(a.received.contains("0100"))
            // Mode 01 decoders: coolant A-40, rpm (A*256+B)/4, speed A.
            assertEquals(a.coolant, value("05"), 0.0)
            assertEquals(a.rpm, value("0C"), 0.0)
            assertEquals(a.speed, value("0D"), 0.0)
        } finally {
            a.stop()
        }
    }

    @Test
    fun connectFailuresShowTheirMessage() {
        // No Bluetooth MAC chosen: the service says so and does not connect.
        Prefs.saveConfig(ObdConfig(AdapterType.BLUETOOTH, btMac = ""))
        val ctl = send(Elm327Service.ACTION_CONNECT)
        assertEquals("Adaptor belum diatur di Setelan", statusText())
        assertEquals(ConnectionState.Disconnected, ObdSession.connection.value)

        // Nothing listens on the port (held by a socket that never listens): the Wi-Fi
        // transport's message.
        val held = Socket().apply { bind(InetSocketAddress("127.0.0.1", 0)) }
        val port = held.localPort
        Prefs.saveConfig(ObdConfig(AdapterType.WIFI, wifiHost = "127.0.0.1", wifiPort = port))
        send(Elm327Service.ACTION_CONNECT, ctl)
        waitFor("Failed") { ObdSession.connection.value is ConnectionState.Failed }
        val msg = (ObdSession.connection.value as ConnectionState.Failed).message
        assertTrue(msg, msg.startsWith("Gagal terhubung ke 127.0.0.1:$port — "))
        assertEquals(msg, statusText())
        held.close()
    }

    @Test
    fun lostAdapterIsReconnectedAndGivenUpWhenItStaysAway() {
        val a = startAdapter()
        send(Elm327Service.ACTION_CONNECT)
        waitForValues()

        // Polls fail once the clock makes them due again; after six failures the session reconnects.
        a.stop()
        waitFor("reconnecting") { advance(1000); ObdSession.connection.value == ConnectionState.Connecting }
        a.start(a.port())
        waitFor("reconnected") { ObdSession.connection.value is ConnectionState.Connected }

        a.stop()
        waitFor("reconnecting again") { advance(1000); ObdSession.connection.value == ConnectionState.Connecting }
        val end = "Koneksi ke ECU terputus (mencoba sambung ulang) — klik Hubungkan untuk mencoba lagi"
        waitFor("given up", 30_000) { ObdSession.connection.value == ConnectionState.Failed(end) }
        assertEquals(end, statusText())
    }

    @Test
    fun anOperationWaitsForThePollInFlightAndRunsAlone() {
        val a = startAdapter()
        send(Elm327Service.ACTION_CONNECT)
        waitForValues()
        // The stand-in stops answering as a poll pass starts: its first request waits out its timeout.
        a.silent = true
        val n = a.received.size
        advance(1600)
        waitFor("a poll request") { a.received.size > n }
        val seen = runBlocking {
            ObdSession.useClient { c ->
                a.silent = false
                val from = a.received.size
                c.command("0100", 5000)
                Thread.sleep(300)
                a.received.drop(from)
            }
        }
        assertEquals(listOf("0100"), seen)
    }

    @Test
    fun loggingWritesTheSamplesToACsvFile() {
        Prefs.logEnabled = true
        startAdapter()
        val ctl = send(Elm327Service.ACTION_CONNECT)
        waitForValues()
        val seen = ObdSession.values.value
        send(Elm327Service.ACTION_DISCONNECT, ctl)

        val rows = File(app.getExternalFilesDir(null), "logs").listFiles()!!.single().readLines()
        // Every sample of the pass but its last one (11), which may still be on its way to the file.
        for (s in seen.values.filter { it.pid != "11" }) {
            val row = "${s.ts},${s.pid},${Pids.byPid(s.pid)!!.name},${String.format(Locale.US, "%.3f", s.value)}"
            assertTrue("$row in $rows", row in rows)
        }
    }
}
