/*
 * Shows the alarm rules stored in Prefs in a list and lets the user add, edit, switch on or off,
 * and delete them. Every change reads the full rule list from Prefs, replaces or removes the entry
 * whose id matches, and writes the whole list back. It then calls refresh, so the RuleAdapter
 * always shows the stored state rather than a local copy. The edit dialog builds an AlarmRule from
 * its spinners and text fields. An edited rule keeps its id and enabled flag, so saving overwrites
 * it instead of adding a second entry.
 */
package com.seltanex.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.seltanex.app.R
import com.seltanex.app.core.AlarmRule
import com.seltanex.app.core.Prefs
import com.seltanex.app.databinding.DialogAlarmEditBinding
import com.seltanex.app.databinding.FragmentAlarmBinding
import com.seltanex.app.obd.Pids
import java.util.UUID

/** Kelola aturan alarm. */
class AlarmFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter throws if it is read
     * outside that window, for example from a dialog callback after the view is gone.
     */
    private var _binding: FragmentAlarmBinding? = null
    private val binding get() = _binding!!
    private lateinit var adapter: RuleAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, b: Bundle?): View {
        _binding = FragmentAlarmBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Toggling saves a copy that differs only in enabled; because the id is unchanged,
        // saveRule replaces the stored rule instead of appending it.
        adapter = RuleAdapter(
            onToggle = { rule, on -> saveRule(rule.copy(enabled = on)) },
            onEdit = { rule -> showEditDialog(rule) },
            onDelete = { rule -> confirmDelete(rule) }
        )
        binding.rvRules.layoutManager = LinearLayoutManager(requireContext())
        binding.rvRules.adapter = adapter
        binding.btnAdd.setOnClickListener { showEditDialog(null) }
        refresh()
    }

    private fun refresh() {
        adapter.setRules(Prefs.alarmRules())
    }

    private fun saveRule(rule: AlarmRule) {
        val list = Prefs.alarmRules().toMutableList()
        // Upsert by id: a match is replaced in place and keeps its list position; no match appends
        // at the end. Example: rules [a, b] saved with b changed stay [a, b'], while a new id c
        // gives [a, b, c].
        val idx = list.indexOfFirst { it.id == rule.id }
        if (idx >= 0) list[idx] = rule else list.add(rule)
        Prefs.saveAlarmRules(list)
        refresh()
    }

    private fun confirmDelete(rule: AlarmRule) {
        // Removal runs only from the positive button; every stored rule with this id is filtered
        // out before the list is written back and redisplayed.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Hapus aturan alarm?")
            .setMessage(rule.name)
            .setPositiveButton(R.string.alarm_delete) { _, _ ->
                Prefs.saveAlarmRules(Prefs.alarmRules().filterNot { it.id == rule.id })
                refresh()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /** Dialog tambah / ubah aturan alarm. */
    private fun showEditDialog(existing: AlarmRule?) {
        val d = DialogAlarmEditBinding.inflate(layoutInflater)
        // PID list (built-in + custom)
        val pids = Pids.allWithCustom(Prefs.customPids())
        // Labels are mapped from the same pids list in the same order, so the spinner position is
        // used directly as an index into pids when saving.
        d.spPid.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item,
            pids.map { "${it.name}  (${it.pid})" }
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // Position 0 means above the threshold and 1 means below; the initial selection and the
        // saved above flag both depend on this order.
        d.spDirection.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item,
            listOf("Lebih dari (>)", "Kurang dari (<)")
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // isi nilai awal jika edit
        val initialIndex = if (existing != null) {
            // If the rule's pid is no longer in the list, indexOfFirst gives -1 and this falls
            // back to the first entry, so saving without changing it moves the rule to that PID.
            pids.indexOfFirst { it.pid == existing.pid }.coerceAtLeast(0)
        } else 0
        d.spPid.setSelection(initialIndex)
        // For a new rule existing?.above == false is false, so the direction defaults to position
        // 0, above.
        d.spDirection.setSelection(if (existing?.above == false) 1 else 0)
        if (existing != null) {
            d.etThreshold.setText(trimNumber(existing.threshold))
            d.etHysteresis.setText(trimNumber(existing.hysteresis))
            d.etSustain.setText(existing.sustainSeconds.toString())
            d.etMessage.setText(existing.message)
        } else {
            // These defaults match the fallbacks used when the fields cannot be parsed on save:
            // hysteresis 0 and sustain 5 seconds.
            d.etHysteresis.setText("0")
            d.etSustain.setText("5")
        }

        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (existing == null) R.string.dialog_alarm_title_add
                      else R.string.dialog_alarm_title_edit)
            .setView(d.root)
            .setPositiveButton(R.string.dialog_save, null)
            .setNegativeButton(R.string.dialog_cancel, null)
        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val threshold = parseNum(d.etThreshold.text.toString())
                // Returning early leaves the dialog open and shows the error on the threshold
                // field.
                if (threshold == null) { d.etThreshold.error = "Masukkan angka"; return@setOnClickListener }
                val pidDef = pids[d.spPid.selectedItemPosition]
                val above = d.spDirection.selectedItemPosition == 0
                val hysteresis = parseNum(d.etHysteresis.text.toString()) ?: 0.0
                // A blank or non-integer value becomes 5 and a negative one becomes 0: "abc" gives
                // 5, "-3" gives 0.
                val sustain = (d.etSustain.text.toString().toIntOrNull() ?: 5).coerceAtLeast(0)
                // A blank message is generated from the PID name and the chosen direction.
                val msg = d.etMessage.text.toString().ifBlank {
                    "${pidDef.name} ${if (above) "terlalu tinggi" else "terlalu rendah"}"
                }
                // Editing reuses the existing id and enabled state; a new rule gets a random UUID
                // and starts enabled.
                val rule = AlarmRule(
                    id = existing?.id ?: UUID.randomUUID().toString(),
                    pid = pidDef.pid,
                    name = pidDef.name,
                    above = above,
                    threshold = threshold,
                    hysteresis = hysteresis,
                    sustainSeconds = sustain,
                    message = msg,
                    enabled = existing?.enabled ?: true
                )
                saveRule(rule)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Accepts a comma as the decimal mark: " 3,5 " becomes 3.5. Every comma is replaced, so
     * "1,2,3" becomes "1.2.3" and returns null.
     */
    private fun parseNum(text: String): Double? =
        text.trim().replace(',', '.').toDoubleOrNull()

    /**
     * Drops a trailing ".0" for whole numbers so the field shows 90 rather than 90.0, while 2.5
     * stays "2.5".
     */
    private fun trimNumber(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

    /**
     * The binding reference is released when the view is destroyed, while the fragment itself may
     * live on.
     */
    override fun onDestroyView() { _binding = null; super.onDestroyView() }
}
