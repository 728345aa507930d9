package com.seltanex.app.obd

import com.seltanex.app.core.AdapterInfo
import com.seltanex.app.core.Prefs
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * Klien ELM327 di atas [Transport]: satu perintah sekali waktu, balasan dibaca sampai prompt '>'.
 *
 * Thread pembaca (dimulai di [open]) memompa byte dari transport ke antrean; setiap exchange
 * menunggu antrean itu dengan deadline, jadi timeout tidak bergantung pada transport
 * (read-nya blocking, dan WifiTransport tidak memasang socket timeout).
 */
class Elm327Client(private val transport: Transport) {

    /** Satu exchange sekaligus: polling, Scanner dan idle learning memakai klien dari thread berbeda. */
    private val lock = ReentrantLock()
    private val inbox = LinkedBlockingQueue<Int>()
    @Volatile private var linkDown = false

    @Throws(IOException::class)
    fun open() {
        transport.open()
        // Pembaca: byte masuk → inbox. EOF atau galat (mis. link ditutup) → linkDown + penanda EOF.
        thread(isDaemon = true, name = "elm327-reader") {
            val buf = ByteArray(256)
            try {
                while (true) {
                    val n = transport.read(buf)
                    if (n < 0) break
                    for (i in 0 until n) inbox.put(buf[i].toInt() and 0xFF)
                }
            } catch (_: Exception) {
            }
            linkDown = true
            inbox.put(EOF)
        }
    }

    /**
     * Tutup link. Bila ELM low-power aktif di Settings dan keep-awake mati, adaptor disuruh
     * tidur dulu (ATLP). Exchange yang sedang jalan hanya ditunggu sebentar.
     */
    fun close() {
        if (Prefs.elmLowPowerEnabled && !keepAwake && !linkDown && transport.isOpen &&
            lock.tryLock(500, TimeUnit.MILLISECONDS)) {
            try { runCatching { exchange("ATLP", 1000) } } finally { lock.unlock() }
        }
        transport.close()
    }

    /**
     * Reset ELM327 ke kondisi dikenal, lalu pilih protokol dari nilai Settings:
     * "0","3","4","5","6","7" = digit ATSP; NISSAN_* = K-line KWP2000 ke ECU 10
     * (header 81 10 FC / 81 10 F1: format byte, ECU, tester).
     */
    @Throws(IOException::class)
    fun initialize(protocol: String): AdapterInfo {
        command("ATZ", 5000)
        // Echo off, tanpa linefeed/spasi/header (ObdParser mencari header di mana pun), adaptive timing.
        for (c in listOf("ATE0", "ATL0", "ATS0", "ATH0", "ATAT1")) command(c, 2000)
        val setup = when (protocol) {
            "NISSAN_FC" -> listOf("ATSP5", "ATSH8110FC")               // fast init, tester FC
            "NISSAN_F1" -> listOf("ATSP5", "ATSH8110F1")               // fast init, tester F1
            "NISSAN_SLOW" -> listOf("ATSP4", "ATIIA10", "ATSH8110F1")  // 5-baud init ke ECU 10
            else -> listOf("ATSP$protocol")
        }
        for (c in setup) command(c, 2000)
        val version = command("ATI", 2000)
        val proto = command("ATDP", 2000)
        return AdapterInfo(version, proto, batteryVoltage())
    }

    /**
     * Satu request; balasan tanpa echo, prompt, dan "SEARCHING...", baris digabung '\n'.
     * IOException bila timeout atau link tertutup.
     */
    @Throws(IOException::class)
    fun command(cmd: String, timeoutMs: Long): String {
        val lines = commandRaw(cmd, timeoutMs).lines()
            .map { it.replace("SEARCHING...", "").trim() }
            .filter { it.isNotEmpty() }
        // Echo (masih aktif sebelum ATE0): baris pertama sama dengan perintah.
        val echoed = lines.firstOrNull()?.replace(" ", "").equals(cmd.replace(" ", ""), ignoreCase = true)
        return (if (echoed) lines.drop(1) else lines).joinToString("\n").trim()
    }

    /** Seperti [command], tapi balasan apa adanya (tanpa prompt; CR jadi baris baru) — untuk konsol/log. */
    @Throws(IOException::class)
    fun commandRaw(cmd: String, timeoutMs: Long): String =
        lock.withLock { exchange(cmd, timeoutMs) }.trim()

    /** Tegangan aki dari ATRV ("12.6V" → 12.6); null bila tak terbaca. */
    fun batteryVoltage(): Double? =
        runCatching { command("ATRV", 2000) }.getOrNull()
            ?.let { Regex("""\d+(\.\d+)?""").find(it)?.value?.toDoubleOrNull() }

    /** Kirim cmd + CR lalu baca sampai '>' dalam [timeoutMs]. Hanya dengan [lock] dipegang. */
    private fun exchange(cmd: String, timeoutMs: Long): String {
        inbox.clear()  // sisa exchange lama (mis. yang timeout) dibuang
        if (linkDown) throw IOException("Koneksi adaptor terputus")
        transport.write("$cmd\r".toByteArray(Charsets.US_ASCII))
        val sb = StringBuilder()
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (true) {
            val left = deadline - System.nanoTime()
            val b = (if (left > 0) inbox.poll(left, TimeUnit.NANOSECONDS) else null)
                ?: throw IOException("Timeout $timeoutMs ms menunggu balasan $cmd")
            when (b) {
                EOF -> throw IOException("Koneksi adaptor terputus")
                '>'.code -> return sb.toString()
                '\r'.code -> sb.append('\n')
                0 -> {}  // sebagian clone mengirim NUL
                else -> sb.append(b.toChar())
            }
        }
    }

    companion object {
        private const val EOF = -1

        @Volatile private var keepAwake = false

        /** Keep-awake (idle learning): selama aktif, close() tidak menyuruh adaptor low power. */
        fun setKeepAwakeMode(on: Boolean) {
            keepAwake = on
        }
    }
}
