/*
 * Tests the scanner tab against a local Elm327Adapter. Each test starts connected on tab 1 and
 * reads results from the fragment's view after tapping a button and waiting for the status line.
 * Expected texts are rebuilt from the adapter's own data, so they follow whatever codes and values
 * it serves.
 */
package com.seltanex.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.seltanex.app.core.ConnectionState
import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.DtcDatabase
import com.seltanex.app.obd.ObdSession
import com.seltanex.app.obd.Pids
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubs.Elm327Adapter
import java.util.Locale

class ScannerFragmentTest : AppTest() {
    private lateinit var a: Elm327Adapter
    private lateinit var ctrl: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var scanner: View

    @Before
    fun openScannerConnected() {
        // The adapter is started and the settings point at it before the activity exists, so the
        // service the activity asks for connects there. runStartedService fails the setup if no
        // start was asked for.
        a = startAdapter()
        Prefs.languagePromptShown = true
        ctrl = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = ctrl.get()
        runStartedService()
        waitFor("Connected") { ObdSession.connection.value is ConnectionState.Connected }
        tab(1)
        // The scanner fragment is found by the tag "tab1", and its view is kept for every lookup
        // below.
        scanner = main.supportFragmentManager.findFragmentByTag("tab1")!!.requireView()
    }

    private fun tab(i: Int) {
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(i)!!.select()
        idle()
    }

    private fun text(id: Int) = scanner.findViewById<TextView>(id).text.toString()

    /** Taps [id] and returns the shown result once the read is done. */
    private fun read(id: Int, out: Int = R.id.txtResult): String {
        scanner.findViewById<View>(id).performClick()
        // A read counts as done once the status line starts with "Selesai"; the result is then
        // taken from out, which is txtResult unless given.
        waitFor("read") { text(R.id.txtStatus).startsWith("Selesai") }
        return text(out)
    }

    /**
     * Expected listing: a header with the count, then one line per code made of the code, two
     * spaces, a dash, two spaces and its description.
     */
    private fun codes(title: String, list: List<String>) =
        (listOf("$title: ${list.size} kode") + list.map { "$it  —  ${DtcDatabase.describe(it)}" }).joinToString("\n")

    @Test
    fun readsInfoCodesFreezeFrameAndReadinessThenClearsAfterConfirmation() {
        assertTrue(ObdSession.paused)
        val info = read(R.id.btnInfo, R.id.txtInfo)
        assertTrue(info, info.startsWith("ELM327  : ${Elm327Adapter.ID}"))
        // Locale.US keeps a decimal point, so a voltage of 12.6 appears as "12.6 V" whatever the
        // device locale.
        assertTrue(info, info.contains("Tegangan : ${String.format(Locale.US, "%.1f V", a.volt)}"))
        assertTrue(info, info.contains("VIN      : ${a.vin}"))

        assertEquals(codes("Kode tersimpan", a.stored), read(R.id.btnStored))
        assertEquals(codes("Kode pending", a.pending), read(R.id.btnPending))
        assertEquals(codes("Kode permanen", a.permanent), read(R.id.btnPermanent))

        val frame = read(R.id.btnFreeze)
        val first = a.stored[0]
        assertTrue(frame, frame.startsWith("DTC pemicu: $first — ${DtcDatabase.describe(first)}"))
        for ((pid, v) in listOf("05" to a.coolant, "0C" to a.rpm)) {
            val def = Pids.byPid(pid)!!
            // Each freeze-frame line pads the name to 22 characters and the value to 8, using the
            // PID's own decimals; with 0 decimals a value of 90.0 is written as six spaces and
            // "90".
            val line = "%-22s %8.${def.decimals}f %s".format(Locale.US, def.name, v, def.unit)
            assertTrue("$line in\n$frame", frame.lines().contains(line))
        }

        var readiness = read(R.id.btnReadiness)
        assertTrue(readiness, readiness.startsWith("Lampu MIL (check engine): MENYALA\nJumlah DTC tersimpan: ${a.stored.size}"))

        scanner.findViewById<View>(R.id.btnClear).performClick()
        idle()
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // Cancelling must send nothing: "04", the OBD-II clear request, never reaches the adapter.
        assertFalse(a.received.contains("04"))
        scanner.findViewById<View>(R.id.btnClear).performClick()
        idle()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("clear") { text(R.id.txtStatus).startsWith("Selesai") }
        assertTrue(text(R.id.txtResult).startsWith("Kode DTC dihapus"))
        assertEquals("Kode tersimpan: 0 kode\nTidak ada kode.", read(R.id.btnStored))
        readiness = read(R.id.btnReadiness)
        assertTrue(readiness, readiness.startsWith("Lampu MIL (check engine): mati\nJumlah DTC tersimpan: 0"))
    }

    @Test
    fun supportedPidsAndConsoleWhilePollingStaysPausedUntilLeaving() {
        val supported = read(R.id.btnSupported)
        for (pid in listOf("05", "0C", "42")) {
            assertTrue(supported, supported.lines().contains(String.format("%-4s %s", pid, Pids.byPid(pid)!!.name)))
        }

        scanner.findViewById<View>(R.id.btnConsole).performClick()
        assertEquals(View.VISIBLE, scanner.findViewById<View>(R.id.consoleBar).visibility)
        scanner.findViewById<EditText>(R.id.etCommand).setText(" 01 0c ")
        // The typed command is sent without spaces and in upper case. The reply carries rpm times
        // four as four hex digits, so 800 rpm gives "410C0C80".
        assertEquals("> 010C\n410C%04X".format(Math.round(a.rpm * 4)), read(R.id.btnSend))
        assertEquals("> ATRV\n${String.format(Locale.US, "%.1fV", a.volt)}", read(R.id.chipAtrv))
        assertEquals("ATRV", text(R.id.etCommand))

        // Still shown after the reads: the session must not poll.
        assertTrue(ObdSession.paused)
        val sent = a.received.size
        // Looper time moves 2 s and the real sleep lets background threads run, yet the adapter
        // must see no new request.
        advance(2000)
        Thread.sleep(300)
        assertEquals(sent, a.received.size)

        tab(0)
        assertFalse(ObdSession.paused)
        // Polling is timed on the looper clock, so each check moves it 400 ms before counting
        // requests.
        waitFor("polling") { advance(400); a.received.size > sent }
    }

    @Test
    fun leavingTheScreenWhileAReadIsRunningEndsItQuietly() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Anything handed to this thread's uncaught-exception handler is collected; the old
        // handler returns in finally, so later tests are not affected.
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // A silent adapter leaves the "03" request unanswered, so the read is still running
            // when the activity is torn down.
            a.silent = true
            scanner.findViewById<View>(R.id.btnStored).performClick()
            waitFor("the request") { a.received.last() == "03" }
            ctrl.pause().stop().destroy()
            a.stop()  // the link ends, so the read returns into the cancelled screen
            waitFor("the session to poll again") { advance(400); ObdSession.connection.value !is ConnectionState.Connected }
            idle()
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
    }
}
