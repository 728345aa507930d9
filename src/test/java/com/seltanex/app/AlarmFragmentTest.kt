/*
 * Tests the alarm tab of MainActivity. The rule list must show Prefs.alarmRules in order. The add
 * dialog must reject an empty threshold and store a parsed one. Editing must replace a rule in
 * place and keep its id. The row switch must store the enabled flag. A long press deletes only
 * after confirmation. Each check reads the stored rules back from Prefs and compares them with the
 * row texts the RecyclerView renders.
 */
package com.seltanex.app

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.seltanex.app.core.AlarmRule
import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.Pids
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class AlarmFragmentTest : AppTest() {
    private lateinit var rv: RecyclerView

    @Before
    fun openAlarmTab() {
        Prefs.languagePromptShown = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The alarm tab is at index 2; idling lets it attach before rvRules is looked up.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        idle()
        rv = main.findViewById(R.id.rvRules)
    }

    /**
     * The row is scrolled to and laid out first, because the adapter position lookup finds only
     * holders that are currently bound.
     */
    private fun row(i: Int): View {
        rv.scrollToPosition(i)
        idle()
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * The expected condition text is built the same way RuleAdapter builds it, from the unit of
     * the active catalog plus the custom PIDs.
     */
    private fun condition(r: AlarmRule) = r.conditionText(Pids.find(r.pid, Prefs.customPids())?.unit ?: "")

    /**
     * After the positive button, idling lets the save reach Prefs and the list before anything is
     * asserted.
     */
    private fun AlertDialog.save() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun listsTheSeededRulesAndAddsACheckedRule() {
        val seeded = Prefs.alarmRules()
        assertEquals(seeded.size, rv.adapter!!.itemCount)
        seeded.forEachIndexed { i, r ->
            assertEquals(r.name, text(row(i), R.id.txtName))
            assertEquals(condition(r), text(row(i), R.id.txtCondition))
        }

        rv.rootView.findViewById<View>(R.id.btnAdd).performClick()
        idle()
        val d = latestDialog()
        // An empty threshold shows an error, keeps the dialog open and stores no rule.
        d.save()  // empty threshold
        assertEquals("Masukkan angka", d.findViewById<EditText>(R.id.etThreshold)!!.error)
        assertTrue(d.isShowing)
        assertEquals(seeded.size, Prefs.alarmRules().size)

        val pids = Pids.allWithCustom(Prefs.customPids())
        // Spinner positions follow the order of Pids.allWithCustom, so the index of PID 0F selects
        // it.
        val intake = pids.indexOfFirst { it.pid == "0F" }
        d.findViewById<Spinner>(R.id.spPid)!!.setSelection(intake)
        d.findViewById<Spinner>(R.id.spDirection)!!.setSelection(1)
        // Spaces around the number and a comma as decimal mark still parse, to 12.5.
        d.findViewById<EditText>(R.id.etThreshold)!!.setText(" 12,5 ")
        d.save()
        assertFalse(d.isShowing)

        val added = Prefs.alarmRules().last()
        assertEquals(seeded.size + 1, Prefs.alarmRules().size)
        // A new rule takes its PID's name, no hysteresis, a 5-second sustain time and is enabled;
        // direction index 1 means below the threshold.
        assertEquals(listOf("0F", pids[intake].name, false, 12.5, 0.0, 5, true),
            listOf(added.pid, added.name, added.above, added.threshold, added.hysteresis, added.sustainSeconds, added.enabled))
        // For a below rule the message is the PID name followed by "terlalu rendah".
        assertEquals("${pids[intake].name} terlalu rendah", added.message)
        assertEquals(condition(added), text(row(seeded.size), R.id.txtCondition))
    }

    @Test
    fun editKeepsPlaceAndIdSwitchSavesAndDeleteNeedsConfirmation() {
        val before = Prefs.alarmRules()
        val coolant = before[0]
        row(0).performClick()
        idle()
        val d = latestDialog()
        val threshold = d.findViewById<EditText>(R.id.etThreshold)!!
        // The stored threshold of 100.0 is shown as "100".
        assertEquals("100", threshold.text.toString())
        threshold.setText("105")
        d.save()
        val edited = Prefs.alarmRules()[0]
        assertEquals(before.size, Prefs.alarmRules().size)
        // The dialog has no name field: a saved rule takes its PID's name.
        assertEquals(coolant.copy(threshold = 105.0, name = Pids.find("05")!!.name), edited)
        assertEquals(condition(edited), text(row(0), R.id.txtCondition))

        // The first disabled rule; clicking its switch must store it as enabled.
        val oil = before.indexOfFirst { !it.enabled }
        row(oil).findViewById<View>(R.id.swEnabled).performClick()
        idle()
        assertTrue(Prefs.alarmRules()[oil].enabled)
        row(0).findViewById<View>(R.id.swEnabled).performClick()
        idle()
        assertFalse(Prefs.alarmRules()[0].enabled)

        val rpm = before.indexOfFirst { it.pid == "0C" }
        row(rpm).performLongClick()
        idle()
        // The negative button cancels the delete and keeps every rule.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(before.size, Prefs.alarmRules().size)
        row(rpm).performLongClick()
        idle()
        latestDialog().save()
        // Only the deleted id goes away, and the other rules keep their order.
        assertEquals(before.map { it.id } - before[rpm].id, Prefs.alarmRules().map { it.id })
        assertEquals(before.size - 1, rv.adapter!!.itemCount)
        // The rule after the deleted one moves up into its position.
        assertEquals(before[rpm + 1].name, text(row(rpm), R.id.txtName))
    }
}
