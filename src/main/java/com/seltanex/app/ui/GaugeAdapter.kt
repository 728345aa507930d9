/*
 * Shows one gauge per PidDef in a RecyclerView, filling each with the latest sample looked up by
 * its pid string. setPids decides which rows exist and their order; update swaps only the value
 * map. Each time rows rebind, bind reapplies label, range and value, and a PID with no sample gets
 * a null value.
 */
package com.seltanex.app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltanex.app.core.PidSample
import com.seltanex.app.databinding.ItemGaugeBinding
import com.seltanex.app.obd.PidDef

class GaugeAdapter(
    private val onLongClick: (pid: String) -> Unit
) : RecyclerView.Adapter<GaugeAdapter.VH>() {

    private var pids: List<PidDef> = emptyList()
    /**
     * Keyed by PidDef.pid; entries for PIDs not in pids are never read.
     */
    private var values: Map<String, PidSample> = emptyMap()

    fun setPids(list: List<PidDef>) {
        pids = list
        notifyDataSetChanged()
    }

    fun update(v: Map<String, PidSample>) {
        values = v
        // gunakan payload-less bind untuk update ringan
        if (itemCount > 0) {
            // Rebinds every row. bind also resets the label, range and listener each time, not
            // just the value. An empty list skips the call.
            notifyItemRangeChanged(0, itemCount)
        }
    }

    inner class VH(private val b: ItemGaugeBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(p: PidDef) {
            b.gauge.setLabel(p.name)
            b.gauge.setUnit(p.unit)
            b.gauge.setMinValue(p.min)
            b.gauge.setMaxValue(p.max)
            b.gauge.setDecimals(p.decimals)
            // A PID with no sample in the map passes null to the gauge.
            b.gauge.setValue(values[p.pid]?.value)
            // The listener is reset on each bind so it reports this row's current pid, and it
            // returns true to consume the long press.
            b.root.setOnLongClickListener { onLongClick(p.pid); true }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemGaugeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = pids.size

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(pids[position])
}
