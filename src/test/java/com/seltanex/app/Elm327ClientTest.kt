/*
 * Exercises Elm327Client over a WifiTransport to the local test adapter. It checks the init
 * sequence for each protocol family, how command and commandRaw treat echo and SEARCHING lines,
 * failure when the adapter goes silent or stops, and when close sends ATLP. The adapter's received
 * list records every command in order, which most assertions compare against.
 */
package com.seltanex.app

import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.Elm327Client
import com.seltanex.app.obd.WifiTransport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Elm327Adapter
import java.io.IOException

class Elm327ClientTest : AppTest() {

    /**
     * Opens the transport to the adapter's port before returning, so each test can send at once.
     */
    private fun client(a: Elm327Adapter) = Elm327Client(WifiTransport("127.0.0.1", a.port())).apply { open() }

    @Test
    fun initializeSelectsEachProtocolFamily() {
        // Maps each protocol key to the setup commands expected between the common reset and
        // format commands and the ATI, ATDP and ATRV queries.
        val setups = mapOf("NISSAN_FC" to listOf("ATSP5", "ATSH8110FC"),
            "NISSAN_SLOW" to listOf("ATSP4", "ATIIA10", "ATSH8110F1"), "6" to listOf("ATSP6"))
        for ((protocol, setup) in setups) {
            val a = startAdapter(protocol) { volt = 13.8 }
            val info = client(a).initialize(protocol)
            // The whole received list is compared, so a change in order or an extra command fails.
            assertEquals(listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATAT1") + setup + listOf("ATI", "ATDP", "ATRV"), a.received)
            assertEquals(Elm327Adapter.ID, info.version)
            // Protocol "6" must report ISO 15765 and the Nissan keys ISO 14230.
            assertTrue(info.protocol, info.protocol.contains(if (protocol == "6") "15765" else "14230"))
            assertEquals(a.volt, info.voltage!!, 1e-9)
        }
    }

    @Test
    fun commandStripsEchoAndSearchingWhileCommandRawKeepsThem() {
        val a = startAdapter()
        val c = client(a)
        // No ATE0 has been sent yet, so the raw reply starts with the echoed command, then
        // SEARCHING....
        val raw = c.commandRaw("0100", 2000).lines()       // echo is still on, protocol automatic
        assertEquals(listOf("0100", "SEARCHING..."), raw.take(2))
        c.command("ATZ", 2000)                              // searches again
        // The speed goes in as two hex digits: a speed of 60 expects "41 0D 3C".
        assertEquals("41 0D %02X".format(a.speed.toInt()), c.command("01 0D", 2000))
        assertEquals(Elm327Adapter.ID, c.command("ATI", 2000))
    }

    @Test
    fun silentOrLostAdapterFailsTheExchangeNotTheClient() {
        val a = startAdapter()
        val c = client(a)
        a.silent = true
        // A silent adapter makes the 300 ms exchange throw; once it answers again, the same client
        // still works.
        assertThrows(IOException::class.java) { c.command("ATRV", 300) }
        a.silent = false
        assertEquals(Elm327Adapter.ID, c.command("ATI", 2000))

        a.stop()
        val t1 = System.currentTimeMillis()
        // With the adapter stopped, the 5 s exchange must fail within 2 s, and batteryVoltage
        // returns null rather than throwing.
        assertThrows(IOException::class.java) { c.command("ATI", 5000) }
        assertNull(c.batteryVoltage())
        assertTrue(System.currentTimeMillis() - t1 < 2000)
    }

    @Test
    fun closeSendsLowPowerOnlyWhenEnabledAndNotKeptAwake() {
        val a = startAdapter()
        // Each call opens a fresh client, sends one command, closes it, and reports whether ATLP
        // arrived.
        fun closeSendsAtlp(): Boolean {
            a.received.clear()
            client(a).apply { command("ATE0", 2000) }.close()
            return "ATLP" in a.received
        }
        assertFalse(closeSendsAtlp())
        Prefs.elmLowPowerEnabled = true
        // Keep-awake mode is set on Elm327Client itself, and it must suppress ATLP even with low
        // power enabled.
        Elm327Client.setKeepAwakeMode(true)
        assertFalse(closeSendsAtlp())
        Elm327Client.setKeepAwakeMode(false)
        assertTrue(closeSendsAtlp())
    }
}
