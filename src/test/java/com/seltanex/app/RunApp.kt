package com.seltanex.app

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.seltanex.app.core.ConnectionState
import com.seltanex.app.obd.ObdSession
import com.seltanex.app.core.Prefs
import com.seltanex.app.ui.GaugeView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Elm327Adapter

/**
 * Starts the app as a user would (not part of `mvn test`): against the stand-in of
 * `java stubs/Elm327Adapter.java --port 35000` with
 * `mvn -B -q test -Dtest=RunApp -Delm.port=35000`, or alone (its own in-process stand-in).
 */
@Config(qualifiers = "id-w411dp-h891dp")
class RunApp : AppTest() {

    @Test
    fun run() {
        val given = System.getProperty("elm.port")
        // Without the elm.port property an Elm327Adapter is started in this process on port 0,
        // which takes a free port; the real number then comes from port().
        val own = if (given == null) Elm327Adapter().start(0) else null
        val port = given?.toInt() ?: own!!.port()
        println("ELM327 adapter: 127.0.0.1:$port" + if (own != null) " (in-process stand-in)" else "")
        try {
            val ctrl = Robolectric.buildActivity(MainActivity::class.java).setup()
            idle()
            // Picks the first item of the dialog shown at start and confirms it.
            latestDialog().apply { clickItem(0); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
            idle()
            val a = ctrl.get()
            fun tab(i: Int) { a.findViewById<TabLayout>(R.id.tabs).getTabAt(i)!!.select(); idle() }
            fun click(id: Int) { a.findViewById<View>(id).performClick(); idle() }

            tab(3)
            click(R.id.rbWifi)
            a.findViewById<EditText>(R.id.etHost).setText("127.0.0.1")
            a.findViewById<EditText>(R.id.etPort).setText("$port")
            click(R.id.btnSave)
            tab(0)
            click(R.id.btnConnect)
            val svc = runStartedService()
            waitFor("Connected") { ObdSession.connection.value is ConnectionState.Connected }
            // Live values count only once every PID on the dashboard has an entry in
            // ObdSession.values.
            waitFor("live values") { ObdSession.values.value.keys.containsAll(Prefs.dashboardPids()) }
            advance(20) // one frame: the gauge grid lays out
            println("--- screen ---")
            printTexts(a.window.decorView)

            click(R.id.btnConnect)
            // The second tap asks for another service start; its intent goes to the same running
            // service as start id 2.
            svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            waitFor("Disconnected") { ObdSession.connection.value is ConnectionState.Disconnected }
            println("--- after disconnect: " + a.findViewById<TextView>(R.id.txtStatus).text)
        } finally {
            // Only an adapter started here is stopped; one reached through elm.port runs in its
            // own process.
            own?.stop()
        }
    }

    private fun printTexts(v: View) {
        if (!v.isShown) return
        // GaugeView is checked first, so a gauge prints its contentDescription. Blank TextViews
        // print nothing, and groups are walked child by child, depth first, skipping hidden views.
        when {
            v is GaugeView -> println(v.contentDescription)
            v is TextView && v.text.isNotBlank() -> println(v.text)
            v is ViewGroup -> (0 until v.childCount).forEach { printTexts(v.getChildAt(it)) }
        }
    }
}
