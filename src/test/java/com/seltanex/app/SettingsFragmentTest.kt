/*
 * Tests the settings tab of MainActivity and what saving it changes elsewhere: stored config and
 * switches, the volume floor, the odometer source, window flags and the app locale. It also covers
 * the custom PID editor and how a saved PID reaches the dashboard picker and gauge grid. Finally
 * it checks the Bluetooth device picker. Each test opens tab 3 through openSettings, drives views
 * by id and reads results back from Prefs, system shadows and toasts.
 */
package com.seltanex.app

import android.Manifest
import android.app.LocaleManager
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.seltanex.app.core.AdapterType
import com.seltanex.app.core.ObdConfig
import com.seltanex.app.core.OdoTrackingSource
import com.seltanex.app.core.Prefs
import com.seltanex.app.ui.GaugeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

class SettingsFragmentTest : AppTest() {

    private fun openSettings(): MainActivity {
        Prefs.languagePromptShown = true
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tab(a, 3)
        return a
    }

    private fun tab(a: MainActivity, i: Int) { a.findViewById<TabLayout>(R.id.tabs).getTabAt(i)!!.select(); idle() }
    private fun <T : View> MainActivity.v(id: Int): T = findViewById(id)
    private fun MainActivity.click(id: Int) { v<View>(id).performClick(); idle() }

    @Test
    fun saveStoresTheFormAndAppliesIt() {
        val a = openSettings()
        a.click(R.id.rbWifi)
        // MAC and host are typed with spaces and a lower-case MAC; saving must trim both and
        // upper-case the MAC.
        a.v<EditText>(R.id.etMac).setText(" aa:bb:cc:dd:ee:ff ")
        a.v<EditText>(R.id.etHost).setText(" 10.0.0.5 ")
        a.v<EditText>(R.id.etPort).setText("35001")
        // Item 7 of the protocol list is saved as "6".
        a.v<Spinner>(R.id.spProtocol).setSelection(7)
        // Each switch is flipped from its default, so the expected list below is those defaults
        // inverted.
        for (sw in listOf(R.id.swAutoConnect, R.id.swBoot, R.id.swOpenDashboard, R.id.swKeepScreen, R.id.swTts, R.id.swLog, R.id.swLowPower))
            a.v<CompoundButton>(sw).toggle()
        // The label shows the clamped value even before saving.
        a.v<SeekBar>(R.id.sbVolume).progress = 10 // below the 30 % floor
        assertEquals("30%", a.v<TextView>(R.id.txtVolumePercent).text.toString())
        a.v<Spinner>(R.id.spOdoSource).setSelection(3)
        a.click(R.id.btnSave)

        assertEquals(ObdConfig(AdapterType.WIFI, "AA:BB:CC:DD:EE:FF", "10.0.0.5", 35001, "6"), Prefs.config())
        assertEquals(listOf(false, false, true, false, false, true, true),
            with(Prefs) { listOf(autoConnect, autoStartOnBoot, openDashboardOnBoot, keepScreenOn, ttsEnabled, logEnabled, elmLowPowerEnabled) })
        // Sound and the service-reminder prompt are not toggled here and stay on.
        assertTrue(Prefs.soundEnabled && Prefs.serviceReminderPromptEnabled)
        assertEquals(30, Prefs.alarmTargetVolumePercent)
        assertEquals(OdoTrackingSource.OFF, Prefs.odoTrackingSource)
        val lm = app.getSystemService(LocationManager::class.java)
        // Choosing OFF stops GPS updates at once, leaving no listener on the GPS provider.
        assertTrue("GPS stopped", shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        assertEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(a.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())

        // Blank host and a non-number port fall back to the adapter defaults; a new language is
        // applied at once.
        a.v<EditText>(R.id.etHost).setText(" ")
        a.v<EditText>(R.id.etPort).setText("35k")
        a.v<Spinner>(R.id.spLanguage).setSelection(1)
        a.click(R.id.btnSave)
        assertEquals("192.168.0.10" to 35000, Prefs.config().run { wifiHost to wifiPort })
        assertEquals("en", Prefs.appLanguage)
        // Both the saved preference and the system's per-app locale must read "en".
        assertEquals("en", app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())
    }

    private fun AlertDialog.edits(): List<EditText> {
        val out = mutableListOf<EditText>()
        fun walk(v: View) { if (v is EditText) out += v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(window!!.decorView)
        return out
    }

    /**
     * Row texts of a dialog's list, taken through the adapter's items' toString.
     */
    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    @Test
    @Config(qualifiers = "w360dp-h760dp") // a phone tall enough for the gauge grid
    fun customPidIsCheckedSavedOfferedShownAndDeleted() {
        val a = openSettings()
        a.click(R.id.btnCustomPids)
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle()
        val add = latestDialog()
        // Fields come in layout order: name, unit, request, formula.
        val (name, unit, request, formula) = add.edits()
        fun save() { add.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
        name.setText("Suhu oli AT"); unit.setText("°C"); formula.setText("A-40")
        for (bad in listOf("21 0", "21G1")) {
            // The error is cleared before each try, so the assertion sees the message from this
            // save only.
            request.setText(bad); request.error = null; save()
            assertEquals("Hex genap, mis. 2101", request.error?.toString())
        }
        // Spaces inside the request are dropped, so "21 01" is stored as "2101"; the formula "A*"
        // alone then blocks the save.
        request.setText("21 01"); formula.setText("A*"); save()
        assertEquals("Rumus tidak valid", formula.error?.toString())
        // A failed check keeps the dialog open and stores nothing.
        assertTrue(add.isShowing)
        assertTrue(Prefs.customPids().isEmpty())
        formula.setText("A-40"); save()
        assertFalse(add.isShowing)
        val pid = Prefs.customPids().single()
        assertEquals(listOf("Suhu oli AT", "°C", "2101", "A-40"), listOf(pid.name, pid.unit, pid.request, pid.formula))
        // Pickers list a custom PID as its name, two spaces and its id in brackets.
        val label = "${pid.name}  (${pid.id})"

        tab(a, 2)
        a.click(R.id.btnAdd)
        val sp = latestDialog().findViewById<Spinner>(R.id.spPid)!!
        assertTrue((0 until sp.adapter.count).any { sp.adapter.getItem(it) == label })
        latestDialog().dismiss()

        tab(a, 0)
        val rv = a.v<RecyclerView>(R.id.rvGauges)
        // The grid lays out only on a frame, so the first gauge exists as child 0 only after this.
        advance(20) // a frame: the grid lays out its gauges
        rv.getChildAt(0).performLongClick(); idle()
        val picker = latestDialog()
        picker.clickItem(picker.items().indexOf(label))
        assertEquals(pid.id, Prefs.dashboardPids()[0])
        advance(20)
        // With no connection, the gauge describes itself by the PID's name and a dash where a
        // value would be.
        assertEquals("${pid.name} —", rv.getChildAt(0).findViewById<GaugeView>(R.id.gauge).contentDescription)

        tab(a, 3)
        a.click(R.id.btnCustomPids)
        // Row 0 is the only custom PID; the confirm dialog that follows deletes it.
        latestDialog().clickItem(0)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(Prefs.customPids().isEmpty())
    }

    @Test
    fun pickDeviceListsPairedAdaptersIntoTheMacField() {
        val a = openSettings()
        val bt = BluetoothAdapter.getDefaultAdapter()
        shadowOf(bt).setEnabled(true)
        a.click(R.id.btnPickDevice)
        // Without BLUETOOTH_CONNECT the picker only shows a toast.
        assertEquals("Izin Bluetooth belum diberikan", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        a.click(R.id.btnPickDevice)
        assertEquals("Tidak ada perangkat ter-pairing. Pair dulu di setelan Android.", ShadowToast.getTextOfLatestToast())

        val dev = bt.getRemoteDevice("00:1D:A5:68:98:8B")
        shadowOf(dev).setName("OBDII")
        shadowOf(bt).setBondedDevices(setOf(dev))
        a.click(R.id.btnPickDevice)
        val list = latestDialog()
        // Each bonded device is listed as its name, two spaces and its address in brackets.
        assertEquals(listOf("OBDII  (00:1D:A5:68:98:8B)"), list.items())
        list.clickItem(0)
        // Picking a row copies its address into the MAC field.
        assertEquals("00:1D:A5:68:98:8B", a.v<EditText>(R.id.etMac).text.toString())
    }
}
