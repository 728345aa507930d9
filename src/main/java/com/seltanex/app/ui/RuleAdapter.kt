package com.seltanex.app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltanex.app.core.AlarmRule
import com.seltanex.app.core.Prefs
import com.seltanex.app.databinding.ItemAlarmBinding
import com.seltanex.app.obd.Pids

/** Daftar aturan alarm: ketuk untuk ubah, tekan lama untuk hapus, saklar untuk aktif/nonaktif. */
class RuleAdapter(
    private val onToggle: (rule: AlarmRule, on: Boolean) -> Unit,
    private val onEdit: (rule: AlarmRule) -> Unit,
    private val onDelete: (rule: AlarmRule) -> Unit,
) : RecyclerView.Adapter<RuleAdapter.VH>() {

    private var rules: List<AlarmRule> = emptyList()

    fun setRules(list: List<AlarmRule>) {
        rules = list
        notifyDataSetChanged()
    }

    inner class VH(private val b: ItemAlarmBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(r: AlarmRule) {
            b.txtName.text = r.name
            // Satuan dicari seperti AlarmEngine di ObdSession: katalog protokol aktif + PID kustom.
            b.txtCondition.text = r.conditionText(Pids.find(r.pid, Prefs.customPids())?.unit ?: "")
            // The listener is cleared before isChecked is set, so binding a recycled row does not
            // report a toggle for the rule it showed before.
            b.swEnabled.setOnCheckedChangeListener(null)
            b.swEnabled.isChecked = r.enabled
            b.swEnabled.setOnCheckedChangeListener { _, on -> onToggle(r, on) }
            b.root.setOnClickListener { onEdit(r) }
            b.root.setOnLongClickListener { onDelete(r); true }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemAlarmBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = rules.size

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(rules[position])
}
