/*
 * Checks rules that need no live adapter: Expr formulas over reply bytes, ObdParser's header
 * matching and hex parsing, DtcDatabase's decoding and descriptions, and how Pids picks requests
 * and formulas by protocol. The catalogue test also covers merging custom PIDs. Only the catalogue
 * test depends on stored state: Prefs.saveConfig sets the protocol that Pids reads.
 */
package com.seltanex.app

import com.seltanex.app.core.CustomPid
import com.seltanex.app.core.ObdConfig
import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.DtcDatabase
import com.seltanex.app.obd.Expr
import com.seltanex.app.obd.ObdParser
import com.seltanex.app.obd.Pids
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ObdRulesTest : AppTest() {

    @Test
    fun formulasFollowPrecedenceAndRejectWhatTheyCannotCompute() {
        // A is 26 and B is 248, so (A*256+B)/4 is 6904/4 = 1726; C has no byte and counts as 0,
        // which makes "C+1" equal 1.
        val ab = intArrayOf(26, 248)
        mapOf("(A*256+B)/4" to 1726.0, "2+3*4" to 14.0, "(2+3)*4" to 20.0, "10-2-3" to 5.0,
            "-A*2" to -52.0, "+B - -1" to 249.0, " A / 2 " to 13.0, "C+1" to 1.0, "0.5*4" to 2.0)
            .forEach { (f, v) -> assertEquals(f, v, Expr.eval(f, ab)) }
        // Each of these gives null: a lowercase name, a missing operator or parenthesis, an empty
        // string, a malformed number, an unknown operator, and division by zero (248/0 and 0/0).
        listOf("a", "A B", "(A+1", "A+", "", "1.2.3", "A%2", "B/(A-26)", "(A-26)/(A-26)")
            .forEach { assertNull(it, Expr.eval(it, ab)) }
    }

    @Test
    fun parserFindsTheDataAfterTheReplyHeader() {
        // Spaces and case are ignored; a mode 01 request accepts both the 41 and 61 reply headers,
        // mode 22 accepts 62 plus the PID, and AT commands have none.
        assertEquals(listOf("410C", "610C"), ObdParser.headersFor("01 0c"))
        assertEquals(listOf("621101"), ObdParser.headersFor("221101"))
        assertEquals(emptyList<String>(), ObdParser.headersFor("ATRV"))
        assertArrayEquals(intArrayOf(0x1A, 0xF8), ObdParser.hexBytes("SEARCHING...\n41 0c 1a f8", "010C"))
        assertArrayEquals(intArrayOf(0x12), ObdParser.hexBytes("61 0D 12", "010D"))
        // The CAN ID and length byte before "62 11 01" are skipped, leaving only 8A.
        assertArrayEquals(intArrayOf(0x8A), ObdParser.hexBytes("7E8 04 62 11 01 8A", "221101"))
        assertNull(ObdParser.hexBytes("NO DATA", "010C"))
        assertNull(ObdParser.hexBytes("41 0C", "010C"))              // header without data
        // Only lines that start with "43" count, so "47 00" is left out.
        assertEquals(2, ObdParser.hexBytesAll("43 01 03 01\n43 01 04 20\n47 00", "43").size)
        // A trailing odd digit is dropped: "4A5" gives 0x4A, while a lone digit gives null.
        assertArrayEquals(intArrayOf(0x4A), ObdParser.toBytes("4A5"))
        assertNull(ObdParser.toBytes("4"))
        assertTrue(listOf("NO DATA", "unable to connect", "STOPPED").all { ObdParser.isNoData(it) })
    }

    @Test
    fun dtcBytesDecodeToTheirLetterAndHexDigits() {
        // The first byte's top two bits pick P, C, B or U, and the rest become hex digits: 0x9A is
        // binary 10 011010, so B, then 1A, then BF.
        val codes = mapOf(intArrayOf(0x04, 0x71) to "P0471", intArrayOf(0x41, 0x23) to "C0123",
            intArrayOf(0x9A, 0xBF) to "B1ABF", intArrayOf(0xC1, 0x00) to "U0100", intArrayOf(0x3F, 0xED) to "P3FED")
        codes.forEach { (b, code) -> assertEquals(code, DtcDatabase.decode(b)) }
        // 00 00 decodes to no code, and a single byte is too short.
        assertNull(DtcDatabase.decode(intArrayOf(0, 0)))
        assertNull(DtcDatabase.decode(intArrayOf(0x01)))
        assertEquals("Kehilangan komunikasi dengan ECM/PCM", DtcDatabase.describe("U0100"))
        // An unknown code's description still contains the code.
        assertTrue(DtcDatabase.describe("P3FED").contains("P3FED"))
    }

    @Test
    fun catalogFollowsTheProtocolAndCustomPidsComeAfterIt() {
        // X1's spaced, lowercase request must come back as "22110A"; the custom "0C" repeats a
        // catalogue id, and X2's formula "a" cannot be evaluated.
        val custom = listOf(CustomPid("X1", "Oil", "°C", "22 11 0a", "A-50", 0.0, 200.0),
            CustomPid("0C", "Fake rpm", "", "2199", "A", 0.0, 1.0), CustomPid("X2", "Bad", "", "01", "a", 0.0, 1.0))
        for (proto in listOf("NISSAN_FC", "6")) {
            Prefs.saveConfig(ObdConfig(protocol = proto))
            val nissan = proto.startsWith("NISSAN")
            // Even with the custom list, "0C" resolves to the catalogue entry, as its request
            // shows.
            val rpm = Pids.find("0C", custom)!!
            assertEquals(if (nissan) "221201" else "010C", rpm.request)
            // 0x1AF8 is 6904: 86300 with the Nissan factor, 1726 with the standard /4.
            assertEquals(if (nissan) 0x1AF8 * 12.5 else 0x1AF8 / 4.0, rpm.compute(intArrayOf(0x1A, 0xF8))!!, 1e-9)
            assertNull(rpm.compute(intArrayOf(0x1A)))
            assertEquals("0110", Pids.find("10")!!.request)
            assertEquals("ATRV", Pids.find("ATRV")!!.request)
            val all = Pids.allWithCustom(custom)
            assertEquals("ATRV", all.first().pid)
            assertEquals(all.size - 1, all.map { it.pid }.toSet().size)   // only the custom 0C repeats an id
            assertEquals("0110", all.single { it.pid == "10" }.request)      // a standard PID the Nissan catalog lacks
            // Every catalogue entry after ATRV yields null when there are no bytes.
            Pids.allForCurrentProtocol().drop(1).forEach { assertNull(it.pid, it.compute(IntArray(0))) }
            val oil = Pids.find("X1", custom)!!
            assertEquals("22110A", oil.request)
            // 140 − 50 = 90.
            assertEquals(90.0, oil.compute(intArrayOf(140))!!, 1e-9)
            assertNull(Pids.find("X2", custom)!!.compute(intArrayOf(1)))
            assertNull(Pids.find("ZZ", custom))
        }
    }
}
