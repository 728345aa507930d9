/*
 * Shows a live OBD dashboard: a gauge grid, connection status, a line of extra readings, battery
 * voltage, a timed alarm card and a service-reminder banner. While the view is at least STARTED,
 * it collects four flows. Connection states go to renderState, sample maps go to the GaugeAdapter
 * and renderExtras, alerts go to showAlarm, and odometer updates refresh the banner. The connect
 * button and auto-connect send intents to Elm327Service. The gauge PID list lives in Prefs and is
 * edited through a picker dialog. View access from async callbacks checks the nullable binding
 * first, because it exists only between onCreateView and onDestroyView.
 */
package com.seltanex.app.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.seltanex.app.R
import com.seltanex.app.core.AlertEvent
import com.seltanex.app.core.ConnectionState
import com.seltanex.app.core.OdometerTracker
import com.seltanex.app.core.PidSample
import com.seltanex.app.core.Prefs
import com.seltanex.app.databinding.FragmentDashboardBinding
import com.seltanex.app.obd.ObdSession
import com.seltanex.app.obd.PidDef
import com.seltanex.app.obd.Pids
import com.seltanex.app.service.AlarmAudioPlayer
import com.seltanex.app.service.Elm327Service
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Live monitoring dashboard: a gauge grid plus a row for the current voltage (ATRV).
 * All data comes from [ObdSession].
 */
class DashboardFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. Collectors and delayed jobs read this
     * field and return when it is null, because the non-null accessor below would throw.
     */
    private var _binding: FragmentDashboardBinding? = null
    /**
     * Asserts non-null, so only synchronous code running while the view exists may use it.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: GaugeAdapter
    /**
     * Pending auto-hide for the alarm card. It is replaced on every new alert, so only the latest
     * timer is live.
     */
    private var hideAlarmJob: Job? = null
    /**
     * Limits the due-service dialog to once per connection. It is reset on Disconnected or Failed,
     * so the next Connected shows it again.
     */
    private var hasShownServicePromptThisSession = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDashboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tapping a gauge opens the picker with that gauge's PID, so the choice replaces it in
        // place.
        adapter = GaugeAdapter { pid -> showPidPicker(pid) }
        binding.rvGauges.layoutManager = GridLayoutManager(requireContext(), spanCount())
        binding.rvGauges.adapter = adapter
        adapter.setPids(resolveDashboard())

        binding.btnConnect.setOnClickListener {
            val state = ObdSession.connection.value
            // Connecting counts as active, so tapping during a connection attempt sends a
            // disconnect.
            if (state is ConnectionState.Connected || state is ConnectionState.Connecting) {
                sendAction(Elm327Service.ACTION_DISCONNECT)
            } else {
                sendAction(Elm327Service.ACTION_CONNECT)
            }
        }
        binding.btnAlarmOk.setOnClickListener { hideAlarm() }
        binding.cardServiceBanner.setOnClickListener {
            startActivity(Intent(requireContext(), ServiceReminderActivity::class.java))
        }

        // repeatOnLifecycle cancels all four collectors when the view drops below STARTED and
        // relaunches them on return. Each child launch runs concurrently, so one long collect does
        // not block the others.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { ObdSession.connection.collect { renderState(it) } }
                launch {
                    ObdSession.values.collect { vals ->
                        adapter.update(vals)
                        renderExtras(vals)
                    }
                }
                launch { ObdSession.alerts.collect { showAlarm(it) } }
                launch {
                    OdometerTracker.odometerUpdates.collect {
                        updateServiceBanner()
                    }
                }
            }
        }

        // Auto-connect fires only when the preference is on, the config is complete and the state
        // is exactly Disconnected. A Failed state does not retry here. The check runs on every
        // view creation.
        if (Prefs.autoConnect && Prefs.config().isConfigured &&
            ObdSession.connection.value is ConnectionState.Disconnected
        ) {
            sendAction(Elm327Service.ACTION_CONNECT)
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is re-resolved on resume so PID edits made elsewhere show up. Cached values are
        // pushed at once so gauges are not blank until the next emission.
        adapter.setPids(resolveDashboard())
        val cached = ObdSession.values.value
        if (cached.isNotEmpty()) {
            adapter.update(cached)
            renderExtras(cached)
        }
        updateServiceBanner()
    }

    /**
     * Banner priority runs in three tiers. The first due item in list order wins; otherwise the
     * near item with the fewest km left; otherwise the enabled item with the fewest km left. With
     * no enabled items, the banner keeps its previous text and colours.
     */
    private fun updateServiceBanner() {
        val odo = Prefs.currentOdometer
        val items = Prefs.serviceItems().filter { it.enabled }
        val dueItem = items.firstOrNull { it.isDue(odo) }
        val nearItem = items.filter { it.isNear(odo) }.minByOrNull { it.remainingKm(odo) }
        val nextItem = items.minByOrNull { it.remainingKm(odo) }

        // The items are computed first, but nothing is drawn if the view is already gone.
        val binding = _binding ?: return
        if (dueItem != null) {
            val rem = dueItem.remainingKm(odo)
            // rem is negated so a negative remainingKm prints as positive distance; for example,
            // -300 shows 300.
            binding.txtServiceBanner.text = "⚠️ Waktunya Servis: ${dueItem.name} (Jatuh tempo / lewat ${-rem} km)!"
            binding.txtServiceBanner.setTextColor(ContextCompat.getColor(requireContext(), R.color.danger))
            binding.cardServiceBanner.strokeColor = ContextCompat.getColor(requireContext(), R.color.danger)
        } else if (nearItem != null) {
            val rem = nearItem.remainingKm(odo)
            binding.txtServiceBanner.text = "⚠️ Servis Mendekati: ${nearItem.name} (Sisa $rem km / ${nearItem.remainingDays()} hari)"
            binding.txtServiceBanner.setTextColor(ContextCompat.getColor(requireContext(), R.color.warn))
            binding.cardServiceBanner.strokeColor = ContextCompat.getColor(requireContext(), R.color.warn)
        } else if (nextItem != null) {
            val rem = nextItem.remainingKm(odo)
            binding.txtServiceBanner.text = "🔧 Jadwal Servis: ${nextItem.name} (Sisa $rem km / ${nextItem.remainingDays()} hari)"
            binding.txtServiceBanner.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            binding.cardServiceBanner.strokeColor = ContextCompat.getColor(requireContext(), R.color.border)
        }
    }

    /**
     * Runs only when the prompt preference is on, the fragment is attached and at least one
     * enabled item is due. It lists each due item with its distance and any brandSpec material
     * line.
     */
    private fun checkAndPromptDueServices() {
        if (!Prefs.serviceReminderPromptEnabled) return
        val ctx = context ?: return
        val odo = Prefs.currentOdometer
        val items = Prefs.serviceItems().filter { it.enabled }
        val dueItems = items.filter { it.isDue(odo) }
        if (dueItems.isEmpty()) return

        val msgBuilder = StringBuilder()
        msgBuilder.append("Mobil terhubung ke SeltaNex. Terdapat jadwal servis yang telah jatuh tempo:\n\n")
        for (item in dueItems) {
            val rem = item.remainingKm(odo)
            // Handles both signs: rem of -200 prints "lewat 200", and rem of 50 prints "sisa 50".
            val overKm = if (rem <= 0) "lewat ${-rem}" else "sisa $rem"
            msgBuilder.append("• ${item.name} ($overKm km)\n")
            if (item.brandSpec.isNotBlank()) {
                msgBuilder.append("   Bahan: ${item.brandSpec}\n")
            }
        }
        msgBuilder.append("\nSegera lakukan perawatan demi menjaga performa Serena C24 Anda.")

        MaterialAlertDialogBuilder(ctx)
            .setTitle("⚠️ Pengingat Servis & Ganti Oli")
            .setMessage(msgBuilder.toString().trim())
            .setPositiveButton("Lihat & Reset") { _, _ ->
                startActivity(Intent(ctx, ServiceReminderActivity::class.java))
            }
            .setNegativeButton("Nanti Saja", null)
            .show()
    }

    /**
     * Roughly one column per 220 dp, clamped to 2–4. For example, 360 dp gives 1, raised to 2; 700
     * dp gives 3; 1200 dp gives 5, lowered to 4.
     */
    private fun spanCount(): Int {
        val widthDp = resources.configuration.screenWidthDp
        return (widthDp / 220).coerceIn(2, 4)
    }

    private fun resolveDashboard(): List<PidDef> {
        val custom = Prefs.customPids()
        // IDs that Pids.find cannot resolve are dropped by mapNotNull, so a removed custom PID
        // simply disappears from the grid.
        return Prefs.dashboardPids().mapNotNull { Pids.find(it, custom) }
    }

    private fun sendAction(action: String) {
        val context = requireContext()
        val intent = Intent(context, Elm327Service::class.java).setAction(action)
        // Connecting starts the service in the foreground; other actions go to the running service.
        if (action == Elm327Service.ACTION_CONNECT) {
            // Any exception from starting the service is discarded, so a refused start leaves the
            // UI unchanged with no message.
            runCatching { ContextCompat.startForegroundService(context, intent) }
        } else {
            runCatching { context.startService(intent) }
        }
    }

    private fun renderState(state: ConnectionState) {
        val binding = _binding ?: return

        // Only the first Connected after a reset triggers the prompt; repeated Connected emissions
        // do not.
        if (state is ConnectionState.Connected) {
            if (!hasShownServicePromptThisSession) {
                hasShownServicePromptThisSession = true
                checkAndPromptDueServices()
            }
        } else if (state is ConnectionState.Disconnected || state is ConnectionState.Failed) {
            hasShownServicePromptThisSession = false
        }

        // Each state maps to a title, a detail line and a dot colour. Failed shows its own message
        // as the detail.
        val (title, detail, dot) = when (state) {
            is ConnectionState.Disconnected ->
                Triple(getString(R.string.status_disconnected), "Tekan Hubungkan untuk mulai", Color.parseColor("#93A4B8"))
            is ConnectionState.Connecting ->
                Triple(getString(R.string.status_connecting), "Menyiapkan adaptor…", Color.parseColor("#F59E0B"))
            is ConnectionState.Connected -> Triple(
                getString(R.string.status_connected),
                "${state.adapter} · ${state.protocol}",
                Color.parseColor("#22C55E")
            )
            is ConnectionState.Failed -> Triple(getString(R.string.status_error), state.message, Color.parseColor("#EF4444"))
        }
        binding.txtStatus.text = title
        binding.txtStatusDetail.text = detail
        binding.dotStatus.backgroundTintList = ColorStateList.valueOf(dot)
        binding.btnConnect.text = if (state is ConnectionState.Connected || state is ConnectionState.Connecting)
            getString(R.string.btn_disconnect) else getString(R.string.btn_connect)
    }

    private fun renderExtras(vals: Map<String, PidSample>) {
        val binding = _binding ?: return

        // Returns a dash for a missing sample. The decimal count comes from the PID definition, or
        // 0 when byPid finds none. With 1 decimal, 14.27 formats as "14.3", using the locale's
        // separator.
        fun fmt(pid: String): String {
            val sample = vals[pid] ?: return "—"
            val def = Pids.byPid(pid)
            return String.format(Locale.getDefault(), "%.${def?.decimals ?: 0}f", sample.value)
        }
        binding.txtExtra.text = "MAP ${fmt("0B")} | IAT ${fmt("0F")} | STFT ${fmt("06")} | LTFT ${fmt("07")} | BBM ${fmt("2F")}"
        // The voltage row changes only when an ATRV sample is present; otherwise the last shown
        // voltage stays.
        vals["ATRV"]?.let {
            binding.txtVoltage.text = String.format(Locale.getDefault(), "%.1f V", it.value)
            binding.txtVoltage.setTextColor(
                when {
                    // Below 11.8 or above 15.0 shows red; from 11.8 up to 12.5 shows amber;
                    // otherwise green. For example, 12.2 gives amber and 14.4 gives green.
                    it.value < 11.8 || it.value > 15.0 -> Color.parseColor("#EF4444")
                    it.value < 12.5 -> Color.parseColor("#F59E0B")
                    else -> Color.parseColor("#22C55E")
                }
            )
        }
    }

    private fun showAlarm(alert: AlertEvent) {
        val binding = _binding ?: return
        binding.txtAlarm.text = alert.message
        binding.cardAlarm.visibility = View.VISIBLE
        // The previous timer is cancelled so each new alert gets the full 15 seconds before
        // hiding.
        hideAlarmJob?.cancel()
        hideAlarmJob = viewLifecycleOwner.lifecycleScope.launch {
            // This coroutine runs in the view lifecycle scope, so it is cancelled if the view is
            // destroyed before the delay ends.
            delay(15_000)
            hideAlarm()
        }
    }

    private fun hideAlarm() {
        hideAlarmJob?.cancel()
        // The OK button and the timeout both stop the alarm sound as well as hiding the card.
        AlarmAudioPlayer.stopAlarm()
        _binding?.cardAlarm?.visibility = View.GONE
    }

    private fun showPidPicker(currentPid: String) {
        // The labels array and `all` share indices, so `which` from the dialog indexes straight
        // into `all`.
        val all = Pids.allWithCustom(Prefs.customPids())
        val labels = all.map { "${it.name}  (${it.pid})" }.toTypedArray()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.gauge_pick_pid)
            .setItems(labels) { _, which ->
                val current = Prefs.dashboardPids().toMutableList()
                // If the tapped PID is in the saved list, its slot is replaced. Otherwise the
                // choice is appended only while there are fewer than 8 entries; at 8, the list is
                // saved unchanged.
                val index = current.indexOf(currentPid)
                if (index >= 0) {
                    current[index] = all[which].pid
                } else if (current.size < 8) {
                    current.add(all[which].pid)
                }
                Prefs.saveDashboardPids(current)
                adapter.setPids(resolveDashboard())
            }
            .show()
    }

    override fun onDestroyView() {
        // The timer is cancelled before the binding is cleared. The alarm sound is not stopped
        // here.
        hideAlarmJob?.cancel()
        _binding = null
        super.onDestroyView()
    }
}
