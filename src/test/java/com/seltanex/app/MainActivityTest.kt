/*
 * Tests MainActivity's start-up and navigation. It covers the tab titles and language prompt on
 * first launch, the recreate in the chosen language, the "tab" extra on launch and on a new
 * intent, a permission answer starting GPS odometer tracking, the keep-screen-on flag, and the
 * service-reminder menu item. Tests not about the prompt mark it shown before launching.
 */
package com.seltanex.app

import android.app.LocaleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.seltanex.app.core.OdometerTracker
import com.seltanex.app.core.Prefs
import com.seltanex.app.ui.AlarmFragment
import com.seltanex.app.ui.DashboardFragment
import com.seltanex.app.ui.ServiceReminderActivity
import com.seltanex.app.ui.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

class MainActivityTest : AppTest() {

    /**
     * Without a tab, no extra is put, and the activity picks its own start tab; idle() lets posted
     * work finish before the caller asserts.
     */
    private fun launch(tab: Int? = null): ActivityController<MainActivity> {
        val intent = Intent(app, MainActivity::class.java).apply { tab?.let { putExtra("tab", it) } }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    private fun tabTitles(a: MainActivity) =
        a.findViewById<TabLayout>(R.id.tabs).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    /**
     * Fragments of tabs opened earlier stay in the manager, so only visibility shows which one is
     * current.
     */
    private fun visibleFragments(a: MainActivity) = a.supportFragmentManager.fragments.filter { it.isVisible }

    @Test
    @Config(qualifiers = "id")
    fun firstLaunchShowsTheTabsAndAsksTheLanguageThenRecreatesInIt() {
        val ctrl = launch()
        val first = ctrl.get()
        assertEquals(listOf("Dasbor", "Pemindai", "Alarm", "Setelan"), tabTitles(first))
        assertTrue(visibleFragments(first).single() is DashboardFragment)

        val prompt = latestDialog()
        assertTrue(prompt.isShowing)
        assertTrue("the choices are on screen", prompt.listView.isShown)
        assertEquals(2, prompt.listView.childCount)
        // Item 1 is the English choice: after OK, Prefs.appLanguage is "en".
        prompt.clickItem(1)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("en", Prefs.appLanguage)
        assertTrue(Prefs.languagePromptShown)
        // A different instance means the activity was recreated after the choice.
        assertNotSame(first, ctrl.get())
        // latestDialog is still the first prompt, so the recreated activity showed no new one.
        assertSame("no second prompt", prompt, latestDialog())
        // The system applies the app's locale (Robolectric only records it); the new screen is English.
        val locales = app.getSystemService(LocaleManager::class.java).applicationLocales
        assertEquals("en", locales.toLanguageTags())
        // Applies the recorded locale to resources, so the recreate below resolves English titles.
        RuntimeEnvironment.setQualifiers(locales.toLanguageTags())
        ctrl.recreate()
        assertEquals(listOf("Dashboard", "Scanner", "Alarm", "Settings"), tabTitles(ctrl.get()))
    }

    @Test
    fun tabExtraPicksTheTabAndOnlyThatTabShows() {
        Prefs.languagePromptShown = true
        val ctrl = launch(tab = 3)
        val a = ctrl.get()
        assertEquals(3, a.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
        assertTrue(visibleFragments(a).single() is SettingsFragment)

        // A new intent on the running activity must switch it to the Alarm tab.
        ctrl.newIntent(Intent(app, MainActivity::class.java).putExtra("tab", 2))
        idle()
        assertTrue(visibleFragments(a).single() is AlarmFragment)
        a.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        idle()
        assertTrue(visibleFragments(a).single() is DashboardFragment)
        // Settings, Alarm and Dashboard each got exactly one fragment, even though Dashboard was
        // reached last.
        assertEquals("one fragment per opened tab", 3, a.supportFragmentManager.fragments.size)
    }

    @Test
    fun startAsksPermissionsThenTracksTheOdometerByGps() {
        Prefs.languagePromptShown = true
        val a = launch().get()
        val lm = app.getSystemService(LocationManager::class.java)
        // Removes the listener registered at app start, so any GPS listener found later must come
        // from the permission answer.
        OdometerTracker.stopGps() // App.onCreate's own start; the answer must start it again
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())

        val req = shadowOf(a).lastRequestedPermission
        // Grants exactly what the activity last asked for, then delivers the result with every
        // entry granted.
        shadowOf(app).grantPermissions(*req.requestedPermissions)
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        val gps = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).single()
        // A single GPS request must exist, with a 2000 ms interval.
        assertEquals(2000L, gps.intervalMillis)
    }

    @Test
    fun menuOpensServiceRemindersAndKeepScreenFollowsTheSetting() {
        Prefs.languagePromptShown = true
        val ctrl = launch()
        val a = ctrl.get()
        fun keepOn() = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        // The flag is on by default; after Prefs turns it off, a pause and resume must clear it.
        assertTrue(keepOn())
        Prefs.keepScreenOn = false
        ctrl.pause().resume()
        assertFalse(keepOn())

        // clickMenuItem returns true only if the activity handled the item, which must then start
        // ServiceReminderActivity.
        assertTrue(shadowOf(a).clickMenuItem(101))
        assertEquals(ServiceReminderActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
