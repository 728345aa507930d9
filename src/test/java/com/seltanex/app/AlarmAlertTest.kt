package com.seltanex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import com.seltanex.app.core.AlarmRule
import com.seltanex.app.core.ConnectionState
import com.seltanex.app.core.PidSample
import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.AlarmEngine
import com.seltanex.app.obd.ObdSession
import com.seltanex.app.obd.Pids
import com.seltanex.app.ui.AlertActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.util.Locale
import kotlin.math.roundToInt

class AlarmAlertTest : AppTest() {
    @Test
    fun sustainedCoolantBreachRaisesTheFullAlarmAndDismissStopsIt() {
        // Every rule for PID 05 gets a one-second sustain time, so the alert comes after about a
        // second; the rule used below is the first enabled one.
        Prefs.saveAlarmRules(Prefs.alarmRules().map { if (it.pid == "05") it.copy(sustainSeconds = 1) else it })
        val rule = Prefs.alarmRules().first { it.pid == "05" && it.enabled }
        val unit = Pids.find("05")!!.unit
        // Coolant sits 4 above the threshold, so every sample the session reads is a breach.
        val a = startAdapter { coolant = rule.threshold + 4 }
        val am = app.getSystemService(AudioManager::class.java)
        // The alarm stream starts at volume 1, so the alarm visibly raises it and dismissing must
        // bring it back to 1.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        val players = mutableListOf<MediaPlayer>()
        // Each created MediaPlayer is recorded so the siren can be found later; the media info
        // gives the siren resource a 600000 ms duration, so it is still playing when checked.
        ShadowMediaPlayer.setCreateListener { mp, _ -> players += mp }
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.alarm_siren}"), MediaInfo(600_000, 0))
        Prefs.languagePromptShown = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app).clearNextStartedActivities()  // the permission request
        runStartedService()
        waitFor("Connected") { ObdSession.connection.value is ConnectionState.Connected }

        // The clock is moved 400 ms per round until a coolant sample exists; its timestamp marks
        // the start of the breach.
        waitFor("coolant sample") { advance(400); ObdSession.values.value["05"] != null }
        val since = ObdSession.values.value["05"]!!.ts
        Thread.sleep(50)
        idle()
        assertNull("no alert before the sustain time", shadowOf(app).nextStartedActivity)
        lateinit var intent: Intent
        waitFor("alert") { advance(400); shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        // The alert came only after the sustain time, measured from that first breaching sample.
        assertTrue(System.currentTimeMillis() - since >= 1000)

        assertEquals(AlertActivity::class.java.name, intent.component?.className)
        assertEquals(rule.name, intent.getStringExtra(AlertActivity.EXTRA_TITLE))
        assertEquals(a.coolant, intent.getDoubleExtra(AlertActivity.EXTRA_VALUE, 0.0), 0.0)
        assertEquals(unit, intent.getStringExtra(AlertActivity.EXTRA_UNIT))
        assertEquals(rule.message, intent.getStringExtra(AlertActivity.EXTRA_MESSAGE))

        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("alarm", n.channelId)
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE)!!.contains(rule.name))
        assertEquals(rule.message, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The last player with the siren resource is the one the alarm started.
        val siren = players.last { shadowOf(it).sourceResId == R.raw.alarm_siren }
        assertEquals(State.STARTED, shadowOf(siren).state)
        // The target is the stream maximum times the percent setting, rounded; for example, a
        // maximum of 7 at 80% gives 5.6, which rounds to 6.
        val target = (am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * Prefs.alarmTargetVolumePercent / 100.0).roundToInt()
        assertEquals(target, am.getStreamVolume(AudioManager.STREAM_ALARM))

        val banner = main.findViewById<View>(R.id.cardAlarm)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(rule.message, main.findViewById<TextView>(R.id.txtAlarm).text.toString())

        // The alert screen is built from the captured intent, so its texts come from that intent's
        // extras.
        val alert = Robolectric.buildActivity(AlertActivity::class.java, intent).setup().get()
        fun text(id: Int) = alert.findViewById<TextView>(id).text.toString()
        assertEquals("⚠️ ${rule.name}", text(R.id.txtHeader))
        assertEquals(rule.name.uppercase(Locale.ROOT), text(R.id.txtSensorName))
        // The value is shown with one decimal in US format, followed by the unit.
        assertEquals(String.format(Locale.US, "%.1f %s", a.coolant, unit), text(R.id.txtSensorValue))
        assertEquals(rule.message, text(R.id.txtAlertMessage))
        alert.findViewById<View>(R.id.btnDismiss).performClick()
        assertEquals(State.END, shadowOf(siren).state)
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(alert.isFinishing)

        // The main screen's banner has its own OK button, which hides it separately from the alert
        // screen.
        main.findViewById<View>(R.id.btnAlarmOk).performClick()
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun alertsOncePerBreachAndRearmsOnlyPastTheHysteresis() {
        val hot = AlarmRule(pid = "05", name = "hot", above = true, threshold = 100.0, hysteresis = 3.0,
            sustainSeconds = 0, message = "m")
        val low = AlarmRule(pid = "ATRV", name = "low", above = false, threshold = 11.8, hysteresis = 0.3,
            sustainSeconds = 0, message = "v")
        val off = hot.copy(id = "off", name = "off", threshold = 0.0, enabled = false)
        val got = mutableListOf<String>()
        // The unit lookup returns "u" for every PID, and each event is recorded as "name value
        // unit".
        val engine = AlarmEngine({ listOf(hot, low, off) }, { "u" }) { got += "${it.ruleName} ${it.value} ${it.unit}" }
        fun feed(pid: String, vararg v: Double) = v.forEach { engine.evaluate(PidSample(pid, it, 0)) }

        // The first 101 alerts. 105 is still the same breach. 98 is above 100 − 3 = 97, so the
        // last 101 raises nothing.
        feed("05", 101.0, 105.0, 98.0, 101.0)  // one alert; 98 is inside the band, so no re-arm
        // No rule watches 0C, so this sample raises nothing.
        feed("0C", 9000.0)
        feed("05", 97.0, 100.0, 100.5)  // 97 re-arms; exactly the threshold is no breach
        // The low rule alerts below 11.8 and re-arms at 12.1. So 11.7 alerts, 11.9 and 11.6 stay
        // in the same breach, 12.2 re-arms and 11.5 alerts again.
        feed("ATRV", 11.7, 11.9, 11.6, 12.2, 11.5)
        // The disabled "off" rule never fires, although every coolant sample is above its
        // threshold of 0.
        assertEquals(listOf("hot 101.0 u", "hot 100.5 u", "low 11.7 u", "low 11.5 u"), got)
    }
}
