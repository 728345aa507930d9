/*
 * Tests IdleLearningActivity: the live coolant, battery and rpm readouts with their readiness
 * badges, the timed pedal guide, the ECU command and its verdict, and the rule that an open screen
 * blocks ATLP on disconnect. The readings come from ObdSession, fed by the test adapter, so each
 * wait advances the clock until new samples land.
 */
package com.seltanex.app

import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.seltanex.app.core.ConnectionState
import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.ObdSession
import com.seltanex.app.ui.IdleLearningActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Locale

class IdleLearningActivityTest : AppTest() {

    /**
     * Starts a session from the stored config without any UI and blocks until it reports
     * Connected.
     */
    private fun connect() {
        ObdSession.connect(app, Prefs.config())
        waitFor("Connected") { ObdSession.connection.value is ConnectionState.Connected }
    }

    @Test
    fun opensFromScannerShowsPrerequisitesRunsTheGuideAndSendsTheEcuCommand() {
        val a = startAdapter()
        Prefs.languagePromptShown = true
        val mainCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainCtl.get()
        runStartedService()
        // Advances 400 ms per try until samples exist for "05", "ATRV", "0C" and "11", the values
        // the learning screen reads.
        waitFor("first samples") { advance(400); ObdSession.values.value.keys.containsAll(listOf("05", "ATRV", "0C", "11")) }
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        idle()
        // Selecting the tab also started the permission request; clearing it leaves the
        // idle-learning launch as the next started activity.
        shadowOf(app).clearNextStartedActivities()  // the permission request
        main.supportFragmentManager.findFragmentByTag("tab1")!!.requireView()
            .findViewById<View>(R.id.btnIdleLearn).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(IdleLearningActivity::class.java.name, intent.component?.className)
        mainCtl.pause()  // as the system does when the new screen comes up
        // Built from the captured intent, so the screen starts as the button launched it.
        val idle = Robolectric.buildActivity(IdleLearningActivity::class.java, intent).setup().get()
        fun text(id: Int) = idle.findViewById<TextView>(id).text.toString()

        // Formatted with Locale.US, so the expected readouts use a dot as the decimal mark.
        assertEquals(String.format(Locale.US, "%.0f °C", a.coolant), text(R.id.txtLiveCoolant))
        assertEquals(String.format(Locale.US, "%.1f V", a.volt), text(R.id.txtLiveBattery))
        assertEquals(String.format(Locale.US, "%.0f rpm", a.rpm), text(R.id.txtLiveRpm))
        assertEquals("✅ Siap (70-100°C)", text(R.id.badgeCoolant))
        assertEquals("✅ Voltase Siap", text(R.id.badgeBattery))
        assertEquals("✅ Idle Normal (700-750)", text(R.id.badgeRpm))
        assertEquals("✅ SEMUA PRASYARAT TERPENUHI — SIAP LEARNING", text(R.id.txtPrereqBanner))

        val start = idle.findViewById<View>(R.id.btnStartPedalGuide)
        start.performClick()
        // The first step lasts 3 s, so advancing 3000 ms must reach step 2; a click on start then
        // skips to step 3, and reset returns to the preparation title.
        assertEquals("LANGKAH 1 DARI 5: TUNGGU 3 DETIK", text(R.id.txtStepTitle))
        advance(3000)
        assertEquals("LANGKAH 2 DARI 5: POMPA PEDAL GAS 5x !", text(R.id.txtStepTitle))
        start.performClick()  // skips ahead
        assertEquals("LANGKAH 3 DARI 5: TUNGGU 7 DETIK", text(R.id.txtStepTitle))
        idle.findViewById<View>(R.id.btnResetPedalGuide).performClick()
        assertEquals("SIAPKAN KENDARAAN", text(R.id.txtStepTitle))

        val send = idle.findViewById<View>(R.id.btnSendEcuCommand)
        send.performClick()
        // The send button stays disabled while the exchange runs and is enabled again once the
        // verdict is shown.
        waitFor("verdict") { send.isEnabled }
        assertTrue(text(R.id.txtEcuCommandLog), text(R.id.txtEcuCommandLog).contains("✅ BERHASIL"))
        // Only the two ECU requests are kept from all the traffic; each must appear exactly once,
        // in this order.
        val sent = a.received.filter { it == "10C0" || it == "310101" }
        assertEquals(listOf("10C0", "310101"), sent)

        a.coolant = 60.0
        // 60 °C is below the 70 °C bound; the badge updates once a new coolant sample is read.
        waitFor("cold engine") { advance(400); text(R.id.badgeCoolant) == "⚠️ Mesin Masih Dingin" }
        assertEquals("⚠️ SUHU MASIH DI BAWAH 70 °C — PANASKAN MESIN DAHULU", text(R.id.txtPrereqBanner))
        send.performClick()
        waitFor("verdict") { send.isEnabled }
        // With the engine cold, the log must show the "7F 22" status rather than success.
        assertTrue(text(R.id.txtEcuCommandLog), text(R.id.txtEcuCommandLog).contains("STATUS 7F 22"))
    }

    @Test
    fun adapterIsNotSentToLowPowerWhileLearningIsOpen() {
        val a = startAdapter()
        Prefs.elmLowPowerEnabled = true
        connect()
        // Low power is enabled, so the only thing that keeps ATLP away on the first disconnect is
        // the open activity; after destroy, the next disconnect sends it.
        val ctl = Robolectric.buildActivity(IdleLearningActivity::class.java).setup()
        ObdSession.disconnect()
        assertFalse(a.received.contains("ATLP"))

        connect()
        ctl.destroy()
        ObdSession.disconnect()
        assertTrue(a.received.contains("ATLP"))
    }
}
