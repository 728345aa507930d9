/*
 * Shows the car's service schedule as one card per stored item, built from the odometer and item
 * list that Prefs holds. Each row gets a status of due, near or fine, and the counts of those
 * statuses drive the summary text and the setup card. Every dialog follows the same path: read a
 * fresh list from Prefs, change or add items by id, save the whole list back, then call renderAll
 * to rebuild the screen. renderAll also runs whenever OdometerTracker emits, so rows follow
 * odometer changes made elsewhere.
 */
package com.seltanex.app.ui

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.seltanex.app.R
import com.seltanex.app.core.OdometerTracker
import com.seltanex.app.core.Prefs
import com.seltanex.app.core.ServiceItem
import com.seltanex.app.databinding.ActivityServiceReminderBinding
import com.seltanex.app.databinding.DialogEditServiceItemBinding
import com.seltanex.app.databinding.ItemServiceReminderBinding
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The screen's state lives only in Prefs, not in this class, so each handler re-reads the list
 * rather than trusting the ServiceItem captured in a row's click listener.
 */
class ServiceReminderActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before renderAll or any listener can touch it, so every later use finds
     * it set.
     */
    private lateinit var binding: ActivityServiceReminderBinding
    /**
     * Indonesian grouping uses dots, so 47500 is formatted as "47.500" in every km figure on the
     * screen.
     */
    private val nf = NumberFormat.getNumberInstance(Locale("id", "ID"))
    /**
     * Shared by every row; formatting happens on the main thread only, inside renderAll.
     */
    private val df = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServiceReminderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.btnUpdateOdo.setOnClickListener {
            showUpdateOdoDialog()
        }

        binding.btnAddService.setOnClickListener {
            showAddServiceDialog()
        }

        binding.btnQuickInitAll.setOnClickListener {
            quickInitAllItems()
        }

        // The first render happens here so the list shows at once, without waiting for an odometer
        // emission.
        renderAll()

        // Collection runs only while the activity is at least started, and each emitted value
        // triggers a full rebuild rather than an update of single rows.
        lifecycleScope.launchWhenStarted {
            OdometerTracker.odometerUpdates.collect {
                renderAll()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home because setDisplayHomeAsUpEnabled
        // was set; it closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rebuilds every row from scratch: the container is emptied, and one fresh view is inflated
     * per stored item. This keeps the screen consistent after any save, at the cost of recreating
     * all views on each call.
     */
    fun renderAll() {
        val currentOdo = Prefs.currentOdometer
        binding.txtCurrentOdo.text = "${nf.format(currentOdo)} km"

        val items = Prefs.serviceItems()
        val container = binding.containerServiceItems
        container.removeAllViews()

        // These counters are local to one render pass, so the summary reflects only the list read
        // in this call.
        var dueCount = 0
        var nearCount = 0
        var uninitializedCount = 0

        val inflater = LayoutInflater.from(this)
        for (item in items) {
            // attachToRoot is false so the layout params come from the container while the view is
            // added explicitly at the end of the loop.
            val itemBinding = ItemServiceReminderBinding.inflate(inflater, container, false)

            val remKm = item.remainingKm(currentOdo)
            val remDays = item.remainingDays()
            val nextOdo = item.nextServiceOdo()

            itemBinding.txtServiceName.text = item.name
            
            // Render Brand / Spec & Capacity
            if (item.brandSpec.isNotBlank()) {
                itemBinding.txtBrandSpec.text = item.brandSpec
                if (item.capacity.isNotBlank()) {
                    itemBinding.txtCapacity.text = "· ${item.capacity}"
                    itemBinding.txtCapacity.visibility = View.VISIBLE
                } else {
                    itemBinding.txtCapacity.visibility = View.GONE
                }
                itemBinding.layoutBrandSpec.visibility = View.VISIBLE
            } else {
                itemBinding.layoutBrandSpec.visibility = View.GONE
            }

            // Render Workshop notes
            if (item.workshop.isNotBlank()) {
                itemBinding.txtWorkshop.text = "🏪 Bengkel: ${item.workshop}"
                itemBinding.txtWorkshop.visibility = View.VISIBLE
            } else {
                itemBinding.txtWorkshop.visibility = View.GONE
            }

            // Target comes from nextServiceOdo and the interval figures are the item's current
            // values; the next line shows the factory defaults beside them for comparison.
            itemBinding.txtServiceDetails.text = "Terakhir: ${nf.format(item.lastServiceOdo)} km (${df.format(Date(item.lastServiceDate))})\nTarget: ${nf.format(nextOdo)} km (Interval ${nf.format(item.intervalKm)} km / ${item.intervalMonths} bln)"
            itemBinding.txtDefaultRecommendation.text = "Rekomendasi Pabrik: Tiap ${nf.format(item.defaultIntervalKm)} km / ${item.defaultIntervalMonths} bulan"

            if (item.notes.isNotBlank()) {
                itemBinding.txtServiceNotes.text = "Catatan: ${item.notes}"
                itemBinding.txtServiceNotes.visibility = View.VISIBLE
            } else {
                itemBinding.txtServiceNotes.visibility = View.GONE
            }

            // Usage is clamped at zero, so an odometer reading below the last service odometer
            // shows an empty bar instead of a negative one.
            val kmUsed = (currentOdo - item.lastServiceOdo).coerceAtLeast(0)
            // Example: last service at 40,000 km, odometer at 47,500 and interval 10,000 give
            // 7,500 / 10,000 × 100 = 75. Past the interval the value caps at 100, and a zero
            // interval yields 0 instead of dividing by zero.
            val pct = if (item.intervalKm > 0) {
                val raw = (kmUsed.toDouble() / item.intervalKm * 100.0).toInt()
                raw.coerceIn(0, 100)
            } else 0
            itemBinding.progressService.progress = pct

            // An uninitialized row still gets a status badge; it only adds the notice and raises
            // the count that reveals the setup card.
            if (!item.isInitialized) {
                uninitializedCount++
                itemBinding.txtNotInitialized.visibility = View.VISIBLE
            } else {
                itemBinding.txtNotInitialized.visibility = View.GONE
            }

            // isDue is checked before isNear, so a row lands in at most one counter and the due
            // styling wins.
            if (item.isDue(currentOdo)) {
                // The km wording is chosen only when remKm is zero or below; otherwise the badge
                // shows remDays negated, so a value of -5 reads as "5 hari".
                dueCount++
                val overdueText = if (remKm <= 0) {
                    "⚠️ JATUH TEMPO (Lewat ${nf.format(-remKm)} km)"
                } else {
                    "⚠️ JATUH TEMPO (${-remDays} hari)"
                }
                itemBinding.badgeServiceStatus.text = overdueText
                itemBinding.badgeServiceStatus.setTextColor(getColor(R.color.danger))
                itemBinding.progressService.setIndicatorColor(getColor(R.color.danger))
            } else if (item.isNear(currentOdo)) {
                nearCount++
                itemBinding.badgeServiceStatus.text = "⚠️ Servis Segera (Sisa ${nf.format(remKm)} km / $remDays hr)"
                itemBinding.badgeServiceStatus.setTextColor(getColor(R.color.warn))
                itemBinding.progressService.setIndicatorColor(getColor(R.color.warn))
            } else {
                itemBinding.badgeServiceStatus.text = "✅ Sisa ${nf.format(remKm)} km ($remDays hari)"
                itemBinding.badgeServiceStatus.setTextColor(getColor(R.color.good))
                itemBinding.progressService.setIndicatorColor(getColor(R.color.accent))
            }

            // Listeners capture this pass's item, but the edit and reset paths look the item up
            // again by id in a fresh list before saving.
            itemBinding.btnEditService.setOnClickListener {
                showEditItemDialog(item)
            }

            itemBinding.btnResetService.setOnClickListener {
                confirmResetService(item)
            }

            // Returning true consumes the long press, so no ordinary click fires after it.
            itemBinding.root.setOnLongClickListener {
                showItemOptions(item)
                true
            }

            container.addView(itemBinding.root)
        }

        // The setup card stays visible while even one item is uninitialized.
        if (uninitializedCount > 0) {
            binding.cardInitialSetup.visibility = View.VISIBLE
        } else {
            binding.cardInitialSetup.visibility = View.GONE
        }

        // Due outranks near, so three due items and two near items show only the due message with
        // a count of 3.
        if (dueCount > 0) {
            binding.txtOverallStatus.text = "⚠️ Ada $dueCount item servis yang SUDAH JATUH TEMPO!"
            binding.txtOverallStatus.setTextColor(getColor(R.color.danger))
        } else if (nearCount > 0) {
            binding.txtOverallStatus.text = "⚠️ Ada $nearCount item mendekati jadwal servis (< 500 km)."
            binding.txtOverallStatus.setTextColor(getColor(R.color.warn))
        } else {
            binding.txtOverallStatus.text = "✅ Semua kondisi oli dan servis berkala aman prima."
            binding.txtOverallStatus.setTextColor(getColor(R.color.good))
        }
    }

    /**
     * The odometer is read once when the dialog opens, so the value named in the message is the
     * one written, even if the odometer changes before the user confirms.
     */
    private fun quickInitAllItems() {
        val currentOdo = Prefs.currentOdometer
        MaterialAlertDialogBuilder(this)
            .setTitle("Atur Semua Jadwal Servis Awal")
            .setMessage("Setel semua jadwal servis mobil seolah-olah baru diganti pada odometer ${nf.format(currentOdo)} km hari ini? Anda tetap bisa mengedit masing-masing jadwal nanti.")
            .setPositiveButton("Ya, Setel Semua") { _, _ ->
                val items = Prefs.serviceItems().map {
                    // Every item gets the same odometer and the same timestamp, and is marked
                    // initialized, which hides the setup card on the next render.
                    it.copy(
                        lastServiceOdo = currentOdo,
                        lastServiceDate = System.currentTimeMillis(),
                        isInitialized = true
                    )
                }
                Prefs.saveServiceItems(items)
                renderAll()
                Toast.makeText(this, "Semua jadwal disesuaikan ke ${nf.format(currentOdo)} km!", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Prefills the dialog from the tapped item; on save, any field that does not parse as an
     * integer keeps the item's old value, while the text fields are trimmed and may be saved
     * blank.
     */
    private fun showEditItemDialog(item: ServiceItem) {
        val dialogBinding = DialogEditServiceItemBinding.inflate(layoutInflater)
        val currentOdo = Prefs.currentOdometer

        dialogBinding.etLastOdo.setText(item.lastServiceOdo.toString())
        dialogBinding.txtOdoHint.text = "💡 Odometer mobil saat ini: ${nf.format(currentOdo)} km. Masukkan kapan terakhir Anda mengganti ini."

        // Dropdown options for months ago
        val timeOptions = listOf(
            "Bulan ini (Baru saja diganti)",
            "1 Bulan yang lalu",
            "2 Bulan yang lalu",
            "3 Bulan yang lalu",
            "4 Bulan yang lalu",
            "5 Bulan yang lalu",
            "6 Bulan yang lalu",
            "1 Tahun yang lalu",
            "Lupa / Sudah lama (Jatuh tempo)"
        )
        // Must stay the same length and order as timeOptions, because the spinner position is used
        // directly as an index into this list on save.
        val monthsAgoValues = listOf(0, 1, 2, 3, 4, 5, 6, 12, 24)

        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, timeOptions)
        dialogBinding.spMonthsAgo.setAdapter(spinnerAdapter)

        // Calculate default selection based on last service date
        val diffMonths = ((System.currentTimeMillis() - item.lastServiceDate) / (1000L * 60 * 60 * 24 * 30)).toInt()
        // A gap of more than 24 months finds no entry and preselects the last, overdue option.
        // With 30-day months, 75 days gives 2 (index 2), and 9 months rounds up to the 12 bucket
        // (index 7).
        val defaultIdx = monthsAgoValues.indexOfFirst { it >= diffMonths }.let { if (it < 0) monthsAgoValues.lastIndex else it }
        dialogBinding.spMonthsAgo.setSelection(defaultIdx)

        // Interval setup
        dialogBinding.etIntervalKm.setText(item.intervalKm.toString())
        dialogBinding.btnDefaultKm.text = "Standar (${nf.format(item.defaultIntervalKm)} km)"
        // Only refills the text field; nothing is saved until the positive button is pressed.
        dialogBinding.btnDefaultKm.setOnClickListener {
            dialogBinding.etIntervalKm.setText(item.defaultIntervalKm.toString())
        }

        dialogBinding.etIntervalMonths.setText(item.intervalMonths.toString())
        dialogBinding.btnDefaultMonths.text = "Standar (${item.defaultIntervalMonths} bln)"
        dialogBinding.btnDefaultMonths.setOnClickListener {
            dialogBinding.etIntervalMonths.setText(item.defaultIntervalMonths.toString())
        }

        // Fill Material fields
        dialogBinding.etBrandSpec.setText(item.brandSpec)
        dialogBinding.etCapacity.setText(item.capacity)
        dialogBinding.etWorkshop.setText(item.workshop)
        dialogBinding.etNotes.setText(item.notes)

        MaterialAlertDialogBuilder(this)
            .setTitle("Atur ${item.name}")
            .setView(dialogBinding.root)
            .setPositiveButton("Simpan") { _, _ ->
                val lastOdo = dialogBinding.etLastOdo.text.toString().toIntOrNull() ?: item.lastServiceOdo
                val intervalKm = dialogBinding.etIntervalKm.text.toString().toIntOrNull() ?: item.intervalKm
                val intervalMonths = dialogBinding.etIntervalMonths.text.toString().toIntOrNull() ?: item.intervalMonths
                
                // Get Material details
                val brandSpec = dialogBinding.etBrandSpec.text.toString().trim()
                val capacity = dialogBinding.etCapacity.text.toString().trim()
                val workshop = dialogBinding.etWorkshop.text.toString().trim()
                val notes = dialogBinding.etNotes.text.toString().trim()

                // Calculate last service date
                val selectedMonthsAgo = monthsAgoValues[dialogBinding.spMonthsAgo.selectedItemPosition]
                // The product is kept in Long from the start because 24 months is 62,208,000,000
                // ms, far beyond Int range. Picking 12 sets the date 360 days back.
                val lastDate = System.currentTimeMillis() - (selectedMonthsAgo.toLong() * 30L * 24 * 3600 * 1000)

                val items = Prefs.serviceItems().toMutableList()
                // The lookup is by id in a list freshly read from Prefs; if the item was removed
                // in the meantime, nothing is saved and no toast appears.
                val index = items.indexOfFirst { it.id == item.id }
                if (index != -1) {
                    items[index] = items[index].copy(
                        lastServiceOdo = lastOdo,
                        intervalKm = intervalKm,
                        lastServiceDate = lastDate,
                        intervalMonths = intervalMonths,
                        brandSpec = brandSpec,
                        capacity = capacity,
                        workshop = workshop,
                        notes = notes,
                        isInitialized = true
                    )
                    Prefs.saveServiceItems(items)
                    renderAll()
                    Toast.makeText(this, "Jadwal ${item.name} berhasil diperbarui!", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Records a service done now: only the odometer, the date and the initialized flag change, and
     * intervals and notes are kept.
     */
    private fun confirmResetService(item: ServiceItem) {
        val currentOdo = Prefs.currentOdometer
        MaterialAlertDialogBuilder(this)
            .setTitle("Konfirmasi Servis ${item.name}")
            .setMessage("Catat servis baru untuk '${item.name}' pada odometer ${nf.format(currentOdo)} km tanggal hari ini?")
            .setPositiveButton("Ya, Sudah Servis") { _, _ ->
                val items = Prefs.serviceItems().toMutableList()
                val index = items.indexOfFirst { it.id == item.id }
                if (index != -1) {
                    // Uses the odometer read when the dialog opened, matching the figure quoted in
                    // its message.
                    items[index] = items[index].copy(
                        lastServiceOdo = currentOdo,
                        lastServiceDate = System.currentTimeMillis(),
                        isInitialized = true
                    )
                    Prefs.saveServiceItems(items)
                    renderAll()
                    Toast.makeText(this, "Servis ${item.name} berhasil dicatat!", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun showUpdateOdoDialog() {
        val customInput = EditText(this)
        customInput.inputType = InputType.TYPE_CLASS_NUMBER
        // The cursor is placed after the current reading so typing continues from the end.
        customInput.setText(Prefs.currentOdometer.toString())
        customInput.setSelection(customInput.text.length)

        // 16 dp converted to pixels; at a density of 2.0 this gives 32 px side padding and 16 px
        // top and bottom.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val inputContainer = LinearLayout(this).apply {
            setPadding(pad, pad / 2, pad, pad / 2)
            addView(customInput, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("Update Odometer Mobil")
            .setMessage("Masukkan angka kilometer (km) spidometer saat ini:")
            .setView(inputContainer)
            .setPositiveButton("Simpan") { _, _ ->
                val odo = customInput.text.toString().toIntOrNull()
                // Empty, non-numeric, overlong, zero or negative input is dropped without a
                // message. Any positive value is stored, including one lower than the previous
                // reading.
                if (odo != null && odo > 0) {
                    Prefs.currentOdometer = odo
                    renderAll()
                    Toast.makeText(this, "Odometer diperbarui: ${nf.format(odo)} km", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * The odometer is captured when the dialog opens and becomes the new item's last-service
     * odometer.
     */
    private fun showAddServiceDialog() {
        val currentOdo = Prefs.currentOdometer
        val pad = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }

        val etName = EditText(this).apply { hint = "Nama Komponen (misal: Minyak Power Steering)" }
        // The prefilled 10000 and 12 match the fallbacks used on save, so clearing a field or
        // leaving it as is gives the same interval.
        val etIntervalKm = EditText(this).apply { hint = "Interval km (misal: 20000)"; inputType = InputType.TYPE_CLASS_NUMBER; setText("10000") }
        val etIntervalMonths = EditText(this).apply { hint = "Interval bulan (misal: 12)"; inputType = InputType.TYPE_CLASS_NUMBER; setText("12") }
        val etBrandSpec = EditText(this).apply { hint = "Merk / Bahan & Spek (opsional)" }
        val etCapacity = EditText(this).apply { hint = "Kapasitas / Volume (opsional)" }

        layout.addView(etName)
        layout.addView(etIntervalKm)
        layout.addView(etIntervalMonths)
        layout.addView(etBrandSpec)
        layout.addView(etCapacity)

        MaterialAlertDialogBuilder(this)
            .setTitle("Tambah Jadwal Servis Baru")
            .setView(layout)
            .setPositiveButton("Tambah") { _, _ ->
                val name = etName.text.toString().trim()
                // Unparseable input falls back to 10,000 km and 12 months, and the same values
                // become both the item's default and its current interval.
                val km = etIntervalKm.text.toString().toIntOrNull() ?: 10000
                val months = etIntervalMonths.text.toString().toIntOrNull() ?: 12
                val brandSpec = etBrandSpec.text.toString().trim()
                val capacity = etCapacity.text.toString().trim()
                // A blank name closes the dialog without adding anything or showing feedback.
                if (name.isNotBlank()) {
                    val items = Prefs.serviceItems().toMutableList()
                    // Fields not passed here, such as id and lastServiceDate, take whatever
                    // defaults ServiceItem's constructor declares.
                    items.add(
                        ServiceItem(
                            name = name,
                            defaultIntervalKm = km,
                            defaultIntervalMonths = months,
                            lastServiceOdo = currentOdo,
                            intervalKm = km,
                            intervalMonths = months,
                            brandSpec = brandSpec,
                            capacity = capacity,
                            isInitialized = true
                        )
                    )
                    Prefs.saveServiceItems(items)
                    renderAll()
                    Toast.makeText(this, "Jadwal $name ditambahkan!", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun showItemOptions(item: ServiceItem) {
        val options = arrayOf("Ubah Jadwal & Bahan", "Hapus Jadwal")
        MaterialAlertDialogBuilder(this)
            .setTitle(item.name)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showEditItemDialog(item)
                    1 -> {
                        val items = Prefs.serviceItems().toMutableList()
                        // Deletes at once, with no confirmation, and removes every entry carrying
                        // that id before saving and re-rendering.
                        items.removeAll { it.id == item.id }
                        Prefs.saveServiceItems(items)
                        renderAll()
                    }
                }
            }
            .show()
    }
}
