/*
 * Calls Scanner directly over a WifiTransport to a local Elm327Adapter, checking how trouble
 * codes, readiness, supported PIDs and vehicle info are read and put together. Expected values
 * come from the adapter's own fields, so the tests follow whatever it is set up to serve.
 */
package com.seltanex.app

import com.seltanex.app.obd.DtcDatabase
import com.seltanex.app.obd.Elm327Client
import com.seltanex.app.obd.ObdParser
import com.seltanex.app.obd.Scanner
import com.seltanex.app.obd.WifiTransport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Elm327Adapter

class ScannerTest : AppTest() {

    /**
     * Each Scanner gets its own client, opened and initialised with the protocol before any read.
     */
    private fun scanner(a: Elm327Adapter, protocol: String) =
        Scanner(Elm327Client(WifiTransport("127.0.0.1", a.port())).apply { open(); initialize(protocol) })

    @Test
    fun dtcRepliesWithACountByteOrPaddedLinesGiveEachCodeOnce() {
        val codes = listOf("P0301", "C0123", "B1ABF", "U0100")
        for (protocol in listOf("6", "NISSAN_FC")) {          // CAN layout, then K-line layout
            val a = startAdapter(protocol) {
                stored.apply { clear(); addAll(codes) }
                pending.apply { clear(); addAll(listOf("P0171", "P0420", "P0171")) }
                permanent.clear()
            }
            val s = scanner(a, protocol)
            assertEquals(codes, s.readDtcs("03").map { it.code })
            // P0171 is served twice among the pending codes, yet readDtcs must list it once,
            // keeping first-seen order.
            assertEquals(listOf("P0171", "P0420"), s.readDtcs("07").map { it.code })
            // With no permanent codes the result is an empty list.
            assertEquals(emptyList<String>(), s.readDtcs("0A"))
            assertEquals(DtcDatabase.describe("P0301"), s.readDtcs("03")[0].description)
        }
    }

    @Test
    fun readinessReadsMilCountAndEachMonitorsOwnBits() {
        val a = startAdapter("6")
        val s = scanner(a, "6")
        var r = s.readiness()
        assertTrue(r, r.contains("MENYALA") && r.contains("Jumlah DTC tersimpan: ${a.stored.size}"))
        for (m in listOf("Misfire", "Sistem bahan bakar", "Komponen menyeluruh", "Catalyst", "EVAP"))
            assertTrue(r, r.contains("$m: selesai"))
        a.monitorsIncomplete = true                          // after a clear: non-continuous monitors run again
        a.stored.clear()
        r = s.readiness()
        assertTrue(r, r.contains("(check engine): mati") && r.contains("Jumlah DTC tersimpan: 0"))
        assertTrue(r, r.contains("Misfire: selesai") && r.contains("Catalyst: BELUM selesai") && r.contains("EVAP: BELUM selesai"))
    }

    @Test
    fun supportedPidsAreTheAnsweredOnesWithoutTheNextPageBits() {
        val a = startAdapter("6")
        val s = scanner(a, "6")
        val c = Elm327Client(WifiTransport("127.0.0.1", a.port())).apply { open(); initialize("6") }
        // Every PID from 01 to FF except the page requests 20, 40 through E0 (248 in all) is asked
        // directly over a second client; a PID is kept when that client gets a reply other than
        // no-data.
        val answered = (1..0xFF).filter { it % 0x20 != 0 }.map { "%02X".format(it) }
            .filter { !ObdParser.isNoData(c.command("01$it", 2000)) }
        assertEquals(answered, s.supportedPids())
        // though pages 00 and 20 set their bit 31 (a next page exists)
        assertTrue(listOf("00", "20").all { c.command("01$it", 2000).last().digitToInt(16) % 2 == 1 })
    }

    @Test
    fun vehicleInfoAssemblesVinCalIdCvn() {
        val a = startAdapter("6")
        val s = scanner(a, "6")
        assertEquals(a.vin, s.vin())
        assertEquals(a.calId, s.calId())
        // The CVN is shown as eight upper-case hex digits, so 0x1A2B becomes "00001A2B".
        assertEquals("%08X".format(a.cvn), s.cvn())
        a.vin = "SHORT1234"                                  // under 11 characters: no VIN line
        assertFalse(s.info().contains("VIN"))
    }
}
