/*
 * Tests the service reminder. This covers the list screen built from Prefs.serviceItems and its
 * dialogs for odometer, adding, resetting, editing, deleting and marking all serviced. It also
 * covers the due-item alerts raised by Elm327Service and by MainActivity. Status texts are checked
 * against numbers taken from the items themselves, formatted the Indonesian way, and every change
 * is read back from Prefs.
 */
package com.seltanex.app

import android.app.NotificationManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import com.seltanex.app.core.Prefs
import com.seltanex.app.service.Elm327Service
import com.seltanex.app.ui.ServiceAlertActivity
import com.seltanex.app.ui.ServiceReminderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.text.NumberFormat
import java.util.Locale

class ServiceReminderActivityTest : AppTest() {
    /**
     * Indonesian grouping uses dots, so 5000 km is expected as "5.000".
     */
    private val nf = NumberFormat.getNumberInstance(Locale("id", "ID"))

    private fun open() = Robolectric.buildActivity(ServiceReminderActivity::class.java).setup().get()

    /**
     * One child view per service item, in the order of Prefs.serviceItems, as the first test
     * asserts.
     */
    private fun ServiceReminderActivity.rows(): List<View> =
        findViewById<ViewGroup>(R.id.containerServiceItems).let { c -> (0 until c.childCount).map(c::getChildAt) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.tap(id: Int) { findViewById<View>(id).performClick(); idle() }

    /**
     * Collects every EditText of a dialog depth first, in layout order; callers destructure the
     * list, so the order of fields in the dialog decides which is which.
     */
    private fun edits(d: AlertDialog): List<EditText> {
        val out = mutableListOf<EditText>()
        fun walk(v: View) { if (v is EditText) out += v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(d.window!!.decorView)
        return out
    }
    private fun AlertDialog.ok() { getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    @Test
    fun listShowsTheItemsAndFollowsAnUpdatedOdometer() {
        val a = open()
        val items = Prefs.serviceItems()
        assertEquals(items.map { it.name }, a.rows().map { it.text(R.id.txtServiceName) })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardInitialSetup).visibility)
        assertTrue(a.rows().all { it.findViewById<View>(R.id.txtNotInitialized).visibility == View.VISIBLE })
        // A fresh list has no item set up yet, so the first badge shows the full interval as
        // remaining, plus the days left.
        assertEquals("✅ Sisa ${nf.format(items[0].intervalKm)} km (${items[0].remainingDays()} hari)", a.rows()[0].text(R.id.badgeServiceStatus))
        assertEquals("${nf.format(Prefs.currentOdometer)} km", a.findViewById<TextView>(R.id.txtCurrentOdo).text)

        fun setOdo(text: String) {
            a.findViewById<View>(R.id.btnUpdateOdo).performClick(); idle()
            val d = latestDialog(); edits(d).single().setText(text); d.ok()
        }
        val (oil, filter) = items
        // This reading is 300 km short of the second item's due point and already past the first
        // item's, as the overdue badge below requires.
        val odo = filter.nextServiceOdo() - 300
        setOdo("$odo")
        setOdo("0") // not a reading: ignored
        assertEquals(odo, Prefs.currentOdometer)
        assertEquals("${nf.format(odo)} km", a.findViewById<TextView>(R.id.txtCurrentOdo).text)
        assertEquals("⚠️ JATUH TEMPO (Lewat ${nf.format(odo - oil.nextServiceOdo())} km)", a.rows()[0].text(R.id.badgeServiceStatus))
        // At 300 km left the second item shows "Servis Segera" rather than overdue, so only the
        // first counts in the overall line.
        assertEquals("⚠️ Servis Segera (Sisa 300 km / ${filter.remainingDays()} hr)", a.rows()[1].text(R.id.badgeServiceStatus))
        assertEquals("⚠️ Ada 1 item servis yang SUDAH JATUH TEMPO!", a.findViewById<TextView>(R.id.txtOverallStatus).text)
    }

    @Test
    fun addRecordEditDeleteAndSetAllServiced() {
        val a = open()
        val n = Prefs.serviceItems().size
        fun add(name: String) {
            a.findViewById<View>(R.id.btnAddService).performClick(); idle()
            val d = latestDialog(); val (etName, etKm) = edits(d); etName.setText(name); etKm.setText("20000"); d.ok()
        }
        // A blank name is rejected and nothing is added.
        add("  ")
        assertEquals(n, Prefs.serviceItems().size)
        add("Minyak Power Steering")
        val added = Prefs.serviceItems().last()
        // A new item takes the current odometer as its last service reading.
        assertEquals(listOf("Minyak Power Steering", 20000, Prefs.currentOdometer), listOf(added.name, added.intervalKm, added.lastServiceOdo))
        assertEquals("Minyak Power Steering", a.rows().last().text(R.id.txtServiceName))

        // Moving the odometer on lets the reset below show that it records the new reading, not
        // the old one.
        Prefs.currentOdometer += 1234
        // Item 1 was last serviced three years ago: its edit dialog preselects the overdue option.
        Prefs.saveServiceItems(Prefs.serviceItems().mapIndexed { i, it -> if (i == 1) it.copy(lastServiceDate = it.lastServiceDate - 3 * 365 * 86_400_000L) else it })
        a.rows()[0].tap(R.id.btnResetService); latestDialog().ok()
        Prefs.serviceItems()[0].let { assertTrue(it.isInitialized); assertEquals(Prefs.currentOdometer, it.lastServiceOdo) }

        a.rows()[1].tap(R.id.btnEditService)
        // Only the interval is changed here; the date option chosen by the dialog keeps the item
        // overdue.
        latestDialog().apply { findViewById<EditText>(R.id.etIntervalKm)!!.setText("7500"); ok() }
        assertEquals(7500, Prefs.serviceItems()[1].intervalKm)
        assertTrue("still overdue", Prefs.serviceItems()[1].remainingDays() < 0)

        a.rows().last().performLongClick(); idle()
        // Row 1 of the long-press menu deletes the item.
        latestDialog().clickItem(1)
        assertEquals(n, Prefs.serviceItems().size)
        assertFalse(Prefs.serviceItems().any { it.name == "Minyak Power Steering" })

        // Marking all serviced sets every item to the current odometer and hides the setup card.
        a.findViewById<View>(R.id.btnQuickInitAll).performClick(); idle(); latestDialog().ok()
        assertTrue(Prefs.serviceItems().all { it.isInitialized && it.lastServiceOdo == Prefs.currentOdometer })
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardInitialSetup).visibility)
    }

    @Test
    fun serviceAnnouncesAnOverdueItemWithTheAlertScreen() {
        val oil = Prefs.serviceItems()[0]
        Prefs.currentOdometer = oil.nextServiceOdo() + 1000
        // Only create() runs, with no start command; the alert follows once TTS reports success
        // and 5 s pass on the looper clock.
        val svc = Robolectric.buildService(Elm327Service::class.java).create()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        advance(5_000)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ServiceAlertActivity::class.java.name, started.component?.className)
        // The notification is looked up by the id the service posts it under.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2002)
        assertEquals("Jadwal servis jatuh tempo: ${oil.name}", n.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("Perhatian: Jadwal servis ${oil.name} telah jatuh tempo.", tts.lastSpokenText)
        svc.destroy()
        // Destroying the service must shut TTS down.
        assertTrue(tts.isShutdown)

        // The alert screen is built from the very intent the service started it with.
        val ctrl = Robolectric.buildActivity(ServiceAlertActivity::class.java, started).setup()
        val list = ctrl.get().findViewById<ViewGroup>(R.id.containerDueItems)
        assertEquals(listOf("• ${oil.name} (Jatuh Tempo)"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        ctrl.get().findViewById<View>(R.id.btnOpenService).performClick()
        assertEquals(ServiceReminderActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(ctrl.get().isFinishing)
        // A second alert screen checks that the dismiss button finishes it too.
        val again = Robolectric.buildActivity(ServiceAlertActivity::class.java, started).setup().get()
        again.findViewById<View>(R.id.btnDismiss).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun overdueItemIsPromptedAtStartShownOnTheBannerAndPromptedOnConnect() {
        val oil = Prefs.serviceItems()[0]
        // The odometer is 100 km past due, so every message below names 100 km.
        Prefs.currentOdometer = oil.nextServiceOdo() + 100
        Prefs.languagePromptShown = true
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val atStart = latestDialog()
        val msg = atStart.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(msg, msg.endsWith("• ${oil.name} (Jatuh Tempo)"))
        shadowOf(app).clearNextStartedActivities()  // the permission request
        atStart.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(ServiceReminderActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals("⚠️ Waktunya Servis: ${oil.name} (Jatuh tempo / lewat 100 km)!",
            a.findViewById<TextView>(R.id.txtServiceBanner).text.toString())

        startAdapter()
        a.findViewById<View>(R.id.btnConnect).performClick()
        runStartedService()
        // The connect prompt is a new dialog, told apart from the start prompt by identity.
        waitFor("the prompt on connect") { latestDialog() !== atStart }
        val onConnect = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // On connect the line names the distance past due instead of "Jatuh Tempo".
        assertTrue(onConnect, onConnect.contains("• ${oil.name} (lewat 100 km)"))
    }
}
