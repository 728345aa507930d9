/*
 * Drives MainActivity's dashboard through a connect, live readings, a gauge swap and a disconnect,
 * against the adapter that startAdapter starts. gauges() reads each bound gauge's content
 * description, and shown() builds the expected text from the PID catalogue and ObdSession's latest
 * values, so the two can be compared at every stage. The Prefs values set before the activity is
 * built decide how it starts. gauges() needs a view holder for every adapter position, and the
 * tall screen qualifier gives the list room to bind them.
 */
package com.seltanex.app

import android.graphics.Color
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.ObdSession
import com.seltanex.app.obd.Pids
import com.seltanex.app.ui.GaugeView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import stubs.Elm327Adapter
import java.util.Locale

@Config(qualifiers = "w400dp-h1400dp")
class DashboardFragmentTest : AppTest() {

    private lateinit var act: MainActivity
    private fun <T : android.view.View> view(id: Int): T = act.findViewById(id)

    private fun gauges(): List<String> {
        val rv = view<RecyclerView>(R.id.rvGauges)
        // Maps every adapter position, not just the visible children, so a row without a holder
        // fails on !! rather than silently shortening the list.
        return (0 until rv.adapter!!.itemCount).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<GaugeView>(R.id.gauge).contentDescription.toString()
        }
    }

    /** What a gauge of [pid] reads: "label value unit" from the PID's definition, "—" without a sample. */
    private fun shown(pid: String): String {
        val def = Pids.find(pid)!!
        // A PID with no sample gives "name —", and that dash is what the live wait below watches
        // disappear.
        val v = ObdSession.values.value[pid]?.value ?: return "${def.name} —"
        // The PID's decimals set the precision: with decimals 0 and unit "rpm", 812.4 reads "812
        // rpm"; trim drops the trailing space when the unit is empty.
        return "${def.name} " + String.format(Locale.getDefault(), "%.${def.decimals}f %s", v, def.unit).trim()
    }

    @Test
    fun connectShowsLiveGaugesAndBatteryColourAndAGaugeCanBeChanged() {
        Prefs.languagePromptShown = true
        Prefs.autoConnect = false
        val a = startAdapter()
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pids = Prefs.dashboardPids()
        // Before any connection, each gauge must already match shown() for its PID, in the order
        // of Prefs.dashboardPids.
        assertEquals(pids.map { shown(it) }, gauges())
        val button = view<Button>(R.id.btnConnect)

        button.performClick()
        runStartedService()
        // Advances the clock 100 ms per try until every gauge equals its expected text and none
        // still shows the dash.
        waitFor("live gauges") { advance(100); gauges() == pids.map { shown(it) } && "—" !in gauges().toString() }
        assertEquals(act.getString(R.string.status_connected), view<TextView>(R.id.txtStatus).text)
        // The detail line is the adapter's ID and the protocol description, joined by " · ".
        assertEquals("${Elm327Adapter.ID} · ISO 14230-4 (KWP FAST)", view<TextView>(R.id.txtStatusDetail).text)
        // The rpm gauge sits at the index of "0C" in the dashboard list and shows the adapter's
        // rpm as a whole number.
        assertEquals("Putaran mesin ${a.rpm.toInt()} rpm", gauges()[pids.indexOf("0C")])
        assertEquals(act.getString(R.string.btn_disconnect), button.text)

        // The voltage line and its colour at the bounds: green 12.5-15 V, amber from 11.8 V, red outside.
        val voltage = view<TextView>(R.id.txtVoltage)
        val green = Color.parseColor("#22C55E"); val amber = Color.parseColor("#F59E0B"); val red = Color.parseColor("#EF4444")
        // Each value sits on a bound or just past it: 12.5 and 15.0 are green, 15.1 is red above
        // the range, 11.8 is amber, and 11.7 is red below.
        for ((volt, colour) in listOf(12.5 to green, 15.0 to green, 15.1 to red, 11.8 to amber, 11.7 to red)) {
            a.volt = volt
            val text = String.format(Locale.getDefault(), "%.1f V", volt)
            // The label changes only after a new battery reading arrives, so the clock moves 1 s
            // per try; the text also serves as the assertion message.
            waitFor("$text") { advance(1000); voltage.text.toString() == text }
            assertEquals(text, colour, voltage.currentTextColor)
        }

        // Long-press the load gauge and pick the intake air temperature instead.
        val rv = view<RecyclerView>(R.id.rvGauges)
        // The adapter position equals the PID's index in the dashboard list, because the gauges
        // were shown in that order.
        rv.findViewHolderForAdapterPosition(pids.indexOf("04"))!!.itemView.performLongClick()
        idle()
        // The picker lists Pids.allWithCustom in order, so the index of "0F" there is the item to
        // click.
        latestDialog().clickItem(Pids.allWithCustom(Prefs.customPids()).indexOfFirst { it.pid == "0F" })
        val picked = pids.map { if (it == "04") "0F" else it }
        assertEquals(picked, Prefs.dashboardPids())
        // The swapped gauge keeps the old position and must show the adapter's intake temperature.
        waitFor("intake gauge") { advance(100); gauges()[pids.indexOf("04")] == "Suhu udara masuk ${a.intake.toInt()} °C" }

        button.performClick()
        runStartedService()
        waitFor("disconnected") { button.text == act.getString(R.string.btn_connect) }
        // After the disconnect, the gauges still match shown() for the new list, whatever values
        // ObdSession kept.
        assertEquals(picked.map { shown(it) }, gauges())
    }
}
