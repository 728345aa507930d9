/*
 * Checks Prefs and ServiceItem rules against the "seltanex" SharedPreferences: service due and
 * near thresholds, restoring missing battery alarm rules, custom PIDs and service items reloaded
 * from storage, and normalised or default settings. restart() clears Prefs' cached lists by
 * reflection, so the next read parses what is stored; raw writes through sp are followed by
 * restart() wherever a cached list would otherwise answer.
 */
package com.seltanex.app

import android.content.Context
import com.seltanex.app.core.AdapterType
import com.seltanex.app.core.CustomPid
import com.seltanex.app.core.OdoTrackingSource
import com.seltanex.app.core.Prefs
import com.seltanex.app.core.ServiceItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PrefsAndServiceRulesTest : AppTest() {
    /**
     * A getter, so each use fetches the preferences again rather than holding one reference.
     */
    private val sp get() = app.getSharedPreferences("seltanex", Context.MODE_PRIVATE)

    /** Drops Prefs' cached lists so the next read loads what is stored, as after an app restart. */
    private fun restart() = listOf("rulesCache", "customCache", "serviceCache").forEach {
        // Each name must match a static field on Prefs, or getDeclaredField throws.
        Prefs::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun serviceItemIsDueAtZeroKmOrDaysNearWithin500KmOr14Days() {
        val day = 24 * 3600 * 1000L
        val now = 1_000 * day
        val item = ServiceItem(name = "Oli", lastServiceOdo = 10_000, intervalKm = 5_000, intervalMonths = 6, lastServiceDate = now)
        // Due exactly at 10000 + 5000 km; near from 14500 to 14999, but no longer near once due.
        assertTrue(item.isDue(15_000, now))
        assertFalse(item.isDue(14_999, now))
        assertTrue(item.isNear(14_999, now) && item.isNear(14_500, now))
        assertFalse(item.isNear(14_499, now) || item.isNear(15_000, now))
        val byDate = item.copy(lastServiceDate = now - 166 * day)          // 180 − 166 = 14 days left
        assertEquals(14, byDate.remainingDays(now))
        assertTrue(byDate.isNear(10_000, now))
        assertFalse(byDate.copy(lastServiceDate = now - 165 * day).isNear(10_000, now))
        // 179.5 days have passed; half a day left already counts as due.
        assertTrue(item.copy(lastServiceDate = now - 180 * day + day / 2).isDue(10_000, now)) // under a day left
        // With no month interval and a zero date, only the km rule applies, and 10000 km is not
        // due.
        assertFalse(item.copy(intervalMonths = 0, lastServiceDate = 0).isDue(10_000, now))
        val off = item.copy(enabled = false)
        // A disabled item is never due or near, however far past its interval.
        assertFalse(off.isDue(99_999, now) || off.isNear(14_999, now))
    }

    @Test
    fun storedAlarmRulesGetTheMissingBatteryRulesBackOnce() {
        // Two stored rules without hysteresis or sustainSeconds; r2 is the low-battery ATRV rule.
        sp.edit().putString("alarm_rules", """[{"id":"r1","pid":"05","name":"Panas","above":true,"threshold":99.5,"enabled":false},
            {"id":"r2","pid":"ATRV","name":"Aki","above":false,"threshold":11.5,"enabled":false}]""").commit()
        restart()
        val rules = Prefs.alarmRules()
        assertEquals(listOf("r1", "r2"), rules.take(2).map { it.id })
        // Fields missing from the stored JSON load as 0.
        assertEquals(listOf(99.5, 0.0, 0.0), with(rules[0]) { listOf(threshold, hysteresis, sustainSeconds.toDouble()) })
        val added = rules.drop(2)
        // The low rule already exists, so only the above-threshold ATRV rule is added, and it is
        // enabled.
        assertEquals(listOf(true), added.map { it.above })      // only the missing overcharge rule
        assertTrue(added.all { it.pid == "ATRV" && it.enabled })
        restart()
        // Equal rules with the same ids after a second restart show the added rule was saved, not
        // rebuilt.
        assertEquals(rules, Prefs.alarmRules())                   // saved: same ids on the next load

        sp.edit().putString("alarm_rules", "not json").commit()
        restart()
        // Unparseable JSON falls back to a default list with two ATRV rules among more.
        assertEquals(2, Prefs.alarmRules().count { it.pid == "ATRV" })
        assertTrue(Prefs.alarmRules().size > 2)
    }

    @Test
    fun customPidsAndServiceItemsSurviveARestart() {
        val pids = listOf(CustomPid("c1", "Oli", "°C", "221105", "A-50", -50.0, 200.0, 1))
        Prefs.saveCustomPids(pids)
        // Changes every field of the first item, so a lost field would break the equality below.
        val items = Prefs.serviceItems().mapIndexed { i, it -> if (i == 0) it.copy(workshop = "Bengkel", lastServiceOdo = 123,
            lastServiceDate = 42L, isInitialized = true, enabled = false, notes = "n") else it }
        Prefs.saveServiceItems(items)
        restart()
        assertEquals(pids, Prefs.customPids())
        assertEquals(items, Prefs.serviceItems())

        // c3 has no name; s1 uses the stored key "lastOdo" for the last service odometer.
        sp.edit().putString("custom_pids", """[{"id":"c2","name":"X","request":"01"},{"id":"c3","request":"02"}]""")
            .putString("service_items", """[{"id":"s1","name":"Oli CVT","lastOdo":777,"intervalKm":30000}]""").commit()
        restart()
        assertEquals(emptyList<CustomPid>(), Prefs.customPids())   // one entry without a name drops all
        val loaded = Prefs.serviceItems()
        val at = loaded.single { it.id == "s1" }
        assertEquals(listOf(777, 30_000), listOf(at.lastServiceOdo, at.intervalKm))
        // The loaded list holds the same names as the defaults, so the stored item does not add a
        // name of its own.
        assertEquals(Prefs.defaultServiceItems().map { it.name }.sorted(), loaded.map { it.name }.sorted())
    }

    @Test
    fun storedSettingsAreNormalisedOrFallBack() {
        Prefs.saveDashboardPids(listOf(" 0c", "", "atrv ,05"))
        // Entries are trimmed, uppercased and split on commas, and blank ones are dropped.
        assertEquals(listOf("0C", "ATRV", "05"), Prefs.dashboardPids())
        sp.edit().putString("odo_tracking_source", "SATELLITE").commit()
        // An unknown enum name falls back to HYBRID.
        assertEquals(OdoTrackingSource.HYBRID, Prefs.odoTrackingSource)
        sp.edit().clear().commit()
        // With everything cleared, config returns its built-in defaults.
        val cfg = Prefs.config()
        assertEquals(listOf(AdapterType.BLUETOOTH, "", "192.168.0.10", 35000, "NISSAN_FC"),
            listOf(cfg.adapterType, cfg.btMac, cfg.wifiHost, cfg.wifiPort, cfg.protocol))
    }
}
