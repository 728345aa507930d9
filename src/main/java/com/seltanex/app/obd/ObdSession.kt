package com.seltanex.app.obd

import android.content.Context
import android.os.SystemClock
import com.seltanex.app.core.AdapterType
import com.seltanex.app.core.AlertEvent
import com.seltanex.app.core.ConnectionState
import com.seltanex.app.core.CustomPid
import com.seltanex.app.core.ObdConfig
import com.seltanex.app.core.OdoTrackingSource
import com.seltanex.app.core.OdometerTracker
import com.seltanex.app.core.PidSample
import com.seltanex.app.core.Prefs
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Singleton session: satu koneksi adaptor, polling aktif, dan StateFlow yang
 * di-observe UI.
 */
object ObdSession {

    /**
     * With SupervisorJob, a failing child does not cancel the scope or other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null
    private var appContext: Context? = null
    @Volatile private var config: ObdConfig? = null
    // Klien ELM327 disimpan di field volatile supaya bisa ditutup dari thread mana pun.
    @Volatile private var client: Elm327Client? = null
    private var csv: CsvLogger? = null
    private var alarm: AlarmEngine? = null

    /** True saat polling loop OBD di-pause oleh layar (Pemindai selama tampil). */
    @Volatile var paused = false

    @Volatile private var reconnecting = false  // guard reconnect concurrent

    private val _connection = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connection: StateFlow<ConnectionState> = _connection

    private val _values = MutableStateFlow<Map<String, PidSample>>(emptyMap())
    val values: StateFlow<Map<String, PidSample>> = _values

    /**
     * tryEmit never suspends; when all 16 extra slots are full, new alerts are dropped.
     */
    private val _alerts = MutableSharedFlow<AlertEvent>(extraBufferCapacity = 16)
    val alerts: SharedFlow<AlertEvent> = _alerts

    /** Mutex: hanya SATU pemakai klien sesaat (polling di-pause). */
    private val cmdLock = Mutex()

    fun connect(ctx: Context, cfg: ObdConfig) {
        val cur = _connection.value
        // Connected or Connecting ignores the call; Disconnected or Failed starts a new attempt.
        if (cur is ConnectionState.Connected || cur is ConnectionState.Connecting) return
        appContext = ctx.applicationContext
        config = cfg
        pollJob?.cancel()
        pollJob = scope.launch { runConnection(cfg) }
    }

    fun disconnect() {
        pollJob?.cancel()
        pollJob = null
        closeClient()
        _values.value = emptyMap()
        _connection.value = ConnectionState.Disconnected
    }

    /** Tutup klien & logger; error saat menutup diabaikan. */
    private fun closeClient() {
        runCatching { client?.close() }
        client = null
        runCatching { csv?.close() }
        csv = null
    }

    /** Buka transport → init ELM327 → mulai polling. Return true kalau berhasil boot. */
    private suspend fun runConnection(cfg: ObdConfig): Boolean {
        _connection.value = ConnectionState.Connecting
        _values.value = emptyMap()
        alarm = null
        // Holds the client from open() until it is handed off, so the catch block can close it if
        // open, initialize or a probe throws.
        var pending: Elm327Client? = null  // open()-in progress: tutup kalau gagal sebelum handoff
        return try {
            // Reconnect: bersihkan sisa sesi lama
            closeClient()
            val transport: Transport = when (cfg.adapterType) {
                AdapterType.BLUETOOTH -> BluetoothTransport(cfg.btMac)
                AdapterType.WIFI -> WifiTransport(cfg.wifiHost, cfg.wifiPort)
            }
            val c = Elm327Client(transport)
            pending = c
            c.open()
            val info = c.initialize(cfg.protocol)
            // smoke test: non-Nissan pakai mode 01 PID 00 (supported PIDs),
            // Nissan pakai Mode 22 DID 1101.
            val isNissan = cfg.protocol.startsWith("NISSAN")
            val probeCmd = if (isNissan) "221101" else "0100"
            // Deteksi koneksi gagal:
            //  - Non-Nissan: NO DATA atau kosong → coba probe cadangan 0105.
            //  - Nissan: kosong atau NO DATA → kirim 2212010401 lalu ulangi probe 221101.
            var probe = runCatching { c.command(probeCmd, timeoutMs = 8000L) }.getOrDefault("")
            // Nissan gets a second chance after 2212010401, probing 221101 again with a shorter
            // timeout.
            if (isNissan && (probe.isBlank() || ObdParser.isNoData(probe))) {
                runCatching { c.command("2212010401", timeoutMs = 8000L) }
                probe = runCatching { c.command("221101", timeoutMs = 6000L) }.getOrDefault("")
            }
            // Probe fallback (non-Nissan): kalau "0100" tidak merespons (NO DATA),
            // coba "0105" (Coolant Temp) sebagai cadangan apakah mesin on.
            if (!isNissan && (probe.isBlank() || probe.contains("NO DATA", ignoreCase = true))) {
                val pCoolant = runCatching { c.command("0105", timeoutMs = 8000L) }.getOrDefault("")
                if (pCoolant.isNotBlank() && !pCoolant.contains("NO DATA", ignoreCase = true) &&
                    !pCoolant.contains("UNABLE TO CONNECT", ignoreCase = true))
                    probe = pCoolant  // Mesin on & ia merespon — koneksi valid
            }
            // A blank reply, UNABLE TO CONNECT, or a Nissan NO DATA means the adapter answered but
            // the ECU did not.
            if (probe.isBlank() || probe.contains("UNABLE TO CONNECT", ignoreCase = true) ||
                (isNissan && ObdParser.isNoData(probe))) {  // Nissan: probe NO DATA → gagal
                runCatching { c.close() }
                _connection.value = ConnectionState.Failed(
                    "Adaptor terhubung, tetapi ECU tidak merespons. Periksa kontak/ignition switch.")
                return false
            }

            // The client is published only after the probe passes, so useClient keeps throwing
            // "not connected" while the ECU is still unverified.
            client = c
            _connection.value = ConnectionState.Connected(info.version, info.protocol)
            // Voltase dari hasil init langsung jadi sample
            info.voltage?.let { publish(PidSample("ATRV", it, System.currentTimeMillis())) }

            alarm = AlarmEngine(
                rulesProvider = { Prefs.alarmRules() },
                unitFor = { pid -> Pids.find(pid, Prefs.customPids())?.unit ?: "" },
                onAlert = { _alerts.tryEmit(it) },
            )
            appContext?.let { ctx ->
                if (Prefs.logEnabled) csv = CsvLogger.create(ctx)
            }
            startPolling(c)
            true
        } catch (e: Exception) {
            runCatching { pending?.close() }
            closeClient()
            _connection.value = ConnectionState.Failed(e.message ?: "Gagal menghubungkan adaptor")
            false
        }
    }

    private fun startPolling(c: Elm327Client) {
        pollJob?.cancel()
        pollJob = scope.launch {
            var consecutiveErrors = 0  // error pembacaan ATRV tidak dihitung
            val lastPoll = HashMap<String, Long>()
            while (isActive) {
                // Pause: adaptor dipakai useClient — yield cepat,
                // poll lanjut otomatis begitu flag dilepas.
                if (paused || cmdLock.isLocked) { delay(50); continue }
                val customPids = Prefs.customPids()  // re-baca tiap iterasi (custom PID bisa ditambah runtime)
                val odoOn = Prefs.odoTrackingSource != OdoTrackingSource.OFF &&
                    Prefs.odoTrackingSource != OdoTrackingSource.GPS_ONLY
                val odoPid = if (odoOn) listOf("0D") else emptyList<String>()
                // ATRV (voltase adaptor) selalu ikut dipoll
                val basePids = (Prefs.dashboardPids() + "ATRV" + odoPid).distinct()
                val now = SystemClock.elapsedRealtime()
                var didWork = false
                for (pid in basePids) {
                    // A screen pausing the session stops the pass here; an operation in useClient
                    // holds cmdLock, so each poll waits for it to end.
                    if (!isActive || paused) break
                    // Interval per PID (ms): speed/RPM/coolant sering, sisanya lebih jarang
                    val interval = when (pid) {
                        "0D", "0C", "05" -> 400L
                        "ATRV", "04", "11" -> 900L
                        else -> 1600L
                    }
                    // A missing entry counts as 0, so every PID is polled on the first pass.
                    val last = lastPoll[pid] ?: 0L
                    // With 400 ms for 0D, a pass at 1000 ms after a stamp at 700 ms skips it,
                    // since 300 < 400.
                    if (now - last < interval) continue
                    didWork = true
                    // ATRV reads neither count as errors nor reset the counter, so a working
                    // voltage read never hides a silent ECU and never triggers a reconnect by
                    // itself.
                    try { cmdLock.withLock { pollOnce(c, pid, customPids) }; if (pid != "ATRV") consecutiveErrors = 0 }
                    catch (e: Exception) { if (pid != "ATRV") consecutiveErrors++ }
                    // stamp setelah query (SystemClock, bukan System.currentTimeMillis)
                    lastPoll[pid] = SystemClock.elapsedRealtime()
                    // berhenti lebih awal kalau error beruntun sudah mencapai batas
                    if (consecutiveErrors >= 6) break
                }
                // Six PID failures in a row end this loop and hand off to the reconnect watchdog.
                if (consecutiveErrors >= 6) {
                    handleDisconnect("Koneksi ke ECU terputus (mencoba sambung ulang)")
                    return@launch
                }
                // Tidur singkat kalau ada yang di-sweep, lama kalau semua masih cooldown
                delay(if (didWork) 15 else 60)
            }
        }
    }

    /** Satu siklus polling untuk satu PID. */
    @Throws(IOException::class)
    private suspend fun pollOnce(c: Elm327Client, pid: String, customPids: List<CustomPid>) {
        if (pid == "ATRV") {
            c.batteryVoltage()?.let { publish(PidSample("ATRV", it, System.currentTimeMillis())) }
            return
        }
        val def = Pids.find(pid, customPids) ?: return
        val resp = c.command(def.request, timeoutMs = 2000)
        // NO DATA dihitung sebagai error supaya ECU yang diam memicu reconnect.
        if (ObdParser.isNoData(resp)) throw IOException("ECU merespons NO DATA untuk $pid: $resp")
        val bytes = ObdParser.hexBytes(resp, def.request)
            ?: throw IOException("Gagal decode respons $pid: $resp")
        val v = def.compute(bytes) ?: throw IOException("Gagal kalkulasi nilai $pid")
        publish(PidSample(def.pid, v, System.currentTimeMillis()))
    }

    @Throws(IOException::class)
    private fun publish(sample: PidSample) {
        // update merges atomically; a new sample replaces the previous one for the same PID.
        _values.update { it + (sample.pid to sample) }
        alarm?.evaluate(sample)
        csv?.write(sample)
        if (sample.pid == "0D")
            // Only speed (0D) feeds the odometer.
            OdometerTracker.onObdSpeed(sample.value, sample.ts)
    }

    // === Reconnect watchdog ===

    /** Putus terdeteksi: coba sambung ulang sampai 5 percobaan (3 dtk jeda).
     * Gagal 5x → Failed, user klik Hubungkan manual. */
    private suspend fun handleDisconnect(reason: String) {
        // Only one reconnect sequence runs at a time; a second caller returns at once.
        if (reconnecting) return
        reconnecting = true
        try {
            val cfg = config ?: return
            closeClient()
            // Each of the 5 attempts waits 3 s first, so giving up takes at least 15 s of waiting
            // plus the connection attempts.
            val delayMs = 3000L  // jeda juga sebelum percobaan pertama
            repeat(5) {
                _connection.value = ConnectionState.Connecting
                delay(delayMs)
                // A successful attempt returns from handleDisconnect itself, and finally still
                // clears the flag.
                if (runConnection(cfg)) return
            }
            // Semua percobaan gagal: status Failed dengan alasan putus
            _connection.value = ConnectionState.Failed("$reason — klik Hubungkan untuk mencoba lagi")
        } finally {
            reconnecting = false
        }
    }

    /**
     * Pakai klien sesaat untuk operasi non-poll.
     * Polling di-pause, lock dipegang, lalu dilepas bersih. Melempar kalau belum
     * terhubung.
     */
    suspend fun <T> useClient(block: suspend (Elm327Client) -> T): T =
        cmdLock.withLock {
            val c = client ?: throw IllegalStateException("Belum terhubung ke adaptor")
            block(c)
        }
}
