/*
 * Hosts the four main tabs and runs the first-launch flow. onCreate picks a tab, shows its
 * fragment and requests permissions, which starts odometer tracking. It then either asks for a
 * language or reapplies the stored one. It may also auto-start the connection service and show a
 * service-due prompt. Fragments are cached by tag and hidden or shown rather than replaced.
 * selectedTab is the one piece of state shared by the tab listener, onNewIntent and
 * onSaveInstanceState.
 */
package com.seltanex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.seltanex.app.core.LocaleHelper
import com.seltanex.app.core.OdometerTracker
import com.seltanex.app.core.Prefs
import com.seltanex.app.databinding.ActivityMainBinding
import com.seltanex.app.service.Elm327Service
import com.seltanex.app.ui.AlarmFragment
import com.seltanex.app.ui.DashboardFragment
import com.seltanex.app.ui.ScannerFragment
import com.seltanex.app.ui.ServiceReminderActivity
import com.seltanex.app.ui.SettingsFragment

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Index 0..3 of the visible tab. It is saved in onSaveInstanceState so a recreated activity
     * reopens on the same tab.
     */
    private var selectedTab = 0

    /**
     * The result map is ignored, so tracking starts once the dialog closes, whichever permissions
     * were granted.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        OdometerTracker.startTracking()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.subtitle = "v${BuildConfig.VERSION_NAME}"

        listOf(R.string.tab_dashboard, R.string.tab_scanner, R.string.tab_alarm, R.string.tab_settings).forEach {
            binding.tabs.addTab(binding.tabs.newTab().setText(it))
        }
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTab = tab.position
                showFragment(tab.position)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // A valid "tab" extra wins, then saved state, then 0. For example, extra 5 with saved
        // state 2 gives 2, and extra 1 gives 1 regardless of saved state.
        val requestedTab = intent?.getIntExtra("tab", -1) ?: -1
        selectedTab = when {
            requestedTab in 0..3 -> requestedTab
            savedInstanceState != null -> savedInstanceState.getInt("tab", 0)
            else -> 0
        }
        // The first tab is already selected once added, so selecting it fires no onTabSelected.
        // That is why showFragment is also called directly.
        binding.tabs.getTabAt(selectedTab)?.select()
        showFragment(selectedTab)
        requestPermissionsIfNeeded()

        // The language dialog ends in recreate(), so onCreate runs again with the prompt flag set.
        // The service prompt below is also gated on that flag, so it never stacks on top of the
        // language dialog.
        if (!Prefs.languagePromptShown) {
            showLanguageDialog()
        } else if (Prefs.appLanguage.isNotBlank()) {
            LocaleHelper.applyLanguage(Prefs.appLanguage)
        }

        // Auto-connect only happens for a configured connection. Any exception from starting the
        // foreground service is discarded, so onCreate carries on.
        if (Prefs.autoConnect && Prefs.config().isConfigured) {
            val svcIntent = Intent(this, Elm327Service::class.java).setAction(Elm327Service.ACTION_CONNECT)
            runCatching { ContextCompat.startForegroundService(this, svcIntent) }
        }
        
        if (Prefs.serviceReminderPromptEnabled && Prefs.languagePromptShown) {
            checkAndShowServicePrompt()
        }
    }

    private fun showLanguageDialog() {
        val languages = arrayOf("🇮🇩 Bahasa Indonesia", "🇬🇧 English")
        val currentLang = Prefs.appLanguage
        // Only "en" (any case) preselects English. Any other stored value, including blank,
        // preselects Indonesian.
        val initialSelection = if (currentLang.equals("en", true)) 1 else 0
        var selected = initialSelection
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.language_select_title)
            .setCancelable(false)
            .setSingleChoiceItems(languages, initialSelection) { _, which -> selected = which }
            .setPositiveButton(R.string.dialog_ok) { d, _ ->
                val newLangCode = if (selected == 1) "en" else "id"
                Prefs.appLanguage = newLangCode
                // The flag is stored before recreate() so the new instance skips the dialog and
                // applies the chosen code.
                Prefs.languagePromptShown = true
                LocaleHelper.applyLanguage(newLangCode)
                d.dismiss()
                recreate()
            }
            .show()
    }

    private fun checkAndShowServicePrompt() {
        val odo = Prefs.currentOdometer
        // Only enabled items that are due or near at the stored odometer are listed.
        val dueItems = Prefs.serviceItems().filter { it.enabled && (it.isDue(odo) || it.isNear(odo)) }
        if (dueItems.isNotEmpty()) {
            // Each item reads "name (status)" with a bullet prefix. A remaining distance of zero
            // or less shows the due label, and 500 shows "Sisa 500 km". Two items become "• A
            // (…)\n• B (…)".
            val itemsText = dueItems.joinToString("\n• ", prefix = "• ") { item ->
                val remKm = item.remainingKm(odo)
                val remText = if (remKm <= 0) "Jatuh Tempo" else "Sisa $remKm km"
                "${item.name} ($remText)"
            }
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.service_alert_title)
                .setMessage(getString(R.string.service_alert_subtitle) + "\n\n" + itemsText)
                .setPositiveButton(R.string.service_alert_view_details) { _, _ -> startActivity(Intent(this, ServiceReminderActivity::class.java)) }
                .setNegativeButton(R.string.service_alert_dismiss, null)
                .show()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see this one. Only tab extras 0..3
        // switch the view.
        setIntent(intent)
        val tab = intent?.getIntExtra("tab", -1) ?: -1
        if (tab in 0..3) {
            selectedTab = tab
            binding.tabs.getTabAt(tab)?.select()
            showFragment(tab)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on every resume so a changed keep-screen setting applies on return. The
        // method is public so it can also be called directly.
        applyKeepScreenNow()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("tab", selectedTab)
    }

    /**
     * Fragments are tagged "tab0".."tab3". Every other tab is hidden, and the target is created on
     * first use or simply shown, so each tab keeps its state across switches. Any position above 2
     * maps to settings.
     */
    private fun showFragment(position: Int) {
        val fm = supportFragmentManager
        val tag = "tab$position"
        val tx = fm.beginTransaction()
        for (i in 0..3) if (i != position) fm.findFragmentByTag("tab$i")?.let { tx.hide(it) }
        val existing = fm.findFragmentByTag(tag)
        if (existing == null) {
            val fragment = when (position) {
                0 -> DashboardFragment()
                1 -> ScannerFragment()
                2 -> AlarmFragment()
                else -> SettingsFragment()
            }
            tx.add(R.id.container, fragment, tag)
        } else tx.show(existing)
        // Commits at once, so a second call for the same tab (select() then the direct call in
        // onCreate) finds the fragment by its tag instead of adding another. Allows committing
        // after state has been saved without throwing, at the cost of possibly losing this change
        // on restore.
        tx.commitNowAllowingStateLoss()
    }

    fun applyKeepScreenNow() {
        if (Prefs.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun requestPermissionsIfNeeded() {
        val needed = mutableListOf<String>()
        // BLUETOOTH_CONNECT is requested only on Android 12+, and POST_NOTIFICATIONS only on
        // Android 13+. Fine location is checked on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.BLUETOOTH_CONNECT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.POST_NOTIFICATIONS)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
        // If nothing is missing, tracking starts at once. Otherwise it starts from the launcher
        // callback.
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray()) else OdometerTracker.startTracking()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Menu item 101 opens the service reminder screen
        menu?.add(0, 101, 0, "🔧 Servis & Oli")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // 101 must match the id added in onCreateOptionsMenu. Other ids fall through to the
        // default handling.
        if (item.itemId == 101) {
            startActivity(Intent(this, ServiceReminderActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
