/*
 * Shows a settings form that copies stored values from Prefs into its widgets when the view is
 * created, and writes them back only when the save button is pressed. Each dropdown uses a pair of
 * label and value lists: the selected index picks the stored value, and a stored value that is not
 * in the list shows the first entry. Toggles, the volume bar and the Bluetooth device picker
 * change only the form until save. Custom PIDs work differently: adding or deleting one in its
 * dialog writes to Prefs at once. The view binding exists only between onCreateView and
 * onDestroyView.
 */
package com.seltanex.app.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.seltanex.app.BuildConfig
import com.seltanex.app.MainActivity
import com.seltanex.app.R
import com.seltanex.app.core.AdapterType
import com.seltanex.app.core.CustomPid
import com.seltanex.app.core.LocaleHelper
import com.seltanex.app.core.ObdConfig
import com.seltanex.app.core.OdoTrackingSource
import com.seltanex.app.core.OdometerTracker
import com.seltanex.app.core.Prefs
import com.seltanex.app.databinding.FragmentSettingsBinding
import com.seltanex.app.obd.Expr

import java.util.Locale
import java.util.UUID

/**
 * Form konfigurasi: adaptor Bluetooth/Wi-Fi, parameter koneksi ELM327, pilihan protokol, otomasi
 * (TTS, auto-connect, log, hemat daya), bahasa, sumber odometer, dan PID kustom.
 */
class SettingsFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment does not keep the old view
     * tree while the fragment itself stays alive.
     */
    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if used outside the view's lifetime, for example from a callback that runs after
     * onDestroyView.
     */
    private val binding get() = _binding!!

    // Label dan kode protokol berpasangan menurut indeks dropdown — urutan kedua daftar harus sama.
    private val protocolLabels = listOf(
        "Nissan Serena C24 (Consult-II FC - Rekomendasi)",
        "Nissan Serena C24 (Consult-II F1)",
        "Nissan Serena C24 (Consult-II Slow Init)",
        "Otomatis (ATSP0)",
        "KWP 2000 fast (ATSP5)",
        "ISO 9141-2 (ATSP3)",
        "KWP 2000 5-baud (ATSP4)",
        "CAN 11-bit/500k (ATSP6)",
        "CAN 29-bit/500k (ATSP7)",
    )
    /**
     * These strings are what ObdConfig.protocol stores. The Nissan entries are names and the
     * others are single digits, and all of them are read back only through indexOf.
     */
    private val protocolValues = listOf(
        "NISSAN_FC", "NISSAN_F1", "NISSAN_SLOW",
        "0", "5", "3",
        "4", "6", "7",
    )

    private val languageLabels = listOf("🇮🇩 Bahasa Indonesia", "🇬🇧 English")
    private val languageCodes = listOf("id", "en")

    // 4 mode pelacakan odometer -- teks label (ditampilkan di dropdown) dan enum pemetaan.
    // Urutan HARUS sinkron antara kedua daftar ini, karena posisi index dropdown jadi kunci ke
    // odoSourceValues[].
    private val odoSourceLabels = listOf(
        "Hybrid: ECU OBD (Prioritas) + GPS Fallback (Rekomendasi)",
        "Hanya Sensor Kecepatan ECU OBD",
        "Hanya Satelit GPS",
        "Nonaktif (Odometer Manual Saja)",
    )
    private val odoSourceValues = listOf(
        OdoTrackingSource.HYBRID,
        OdoTrackingSource.OBD_ONLY,
        OdoTrackingSource.GPS_ONLY,
        OdoTrackingSource.OFF,
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val cfg = Prefs.config()
        // Any adapter type other than WIFI checks the Bluetooth radio button.
        if (cfg.adapterType == AdapterType.WIFI) binding.rbWifi.isChecked = true else binding.rbBt.isChecked = true
        binding.etMac.setText(cfg.btMac)
        binding.etHost.setText(cfg.wifiHost)
        binding.etPort.setText(cfg.wifiPort.toString())

        binding.spProtocol.adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, protocolLabels).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        // indexOf gives -1 for a stored protocol that is not in the list, and coerceAtLeast(0)
        // turns that into the first entry, "NISSAN_FC".
        binding.spProtocol.setSelection(protocolValues.indexOf(cfg.protocol).coerceAtLeast(0))

        binding.swAutoConnect.isChecked = Prefs.autoConnect
        binding.swBoot.isChecked = Prefs.autoStartOnBoot
        binding.swOpenDashboard.isChecked = Prefs.openDashboardOnBoot
        binding.swKeepScreen.isChecked = Prefs.keepScreenOn
        binding.swSound.isChecked = Prefs.soundEnabled
        binding.swTts.isChecked = Prefs.ttsEnabled
        binding.swAutoVolume.isChecked = Prefs.alarmAutoVolume
        binding.swRestoreVolume.isChecked = Prefs.alarmRestoreVolume
        // Clamped the same way save() clamps it, so a stored 20 shows as 30% and a stored 150
        // shows as 100%.
        val curVol = Prefs.alarmTargetVolumePercent.coerceIn(30, 100)
        binding.sbVolume.progress = curVol
        binding.txtVolumePercent.text = "$curVol%"
        // Tampilkan/sembunyikan panel target volume sesuai nilai awal saklar auto-raise.
        binding.layoutVolumeSettings.visibility =
            if (Prefs.alarmAutoVolume) View.VISIBLE else View.GONE
        // Only shows or hides the panel here; the switch state is saved in save().
        binding.swAutoVolume.setOnCheckedChangeListener { _, checked ->
            binding.layoutVolumeSettings.visibility =
                if (checked) View.VISIBLE else View.GONE
        }
        // Volume minimum 30%; label % di samping diperbarui tiap geser.
        binding.sbVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is ignored, so this clamp also runs when progress is set from code.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val clamped = progress.coerceAtLeast(30)
                // Setting progress to 30 calls this listener again with 30. Dragging to 12
                // therefore snaps the bar back and leaves the label at "30%".
                if (progress < 30) seekBar?.progress = 30
                binding.txtVolumePercent.text = "$clamped%"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        binding.swLog.isChecked = Prefs.logEnabled
        binding.swLowPower.isChecked = Prefs.elmLowPowerEnabled
        binding.swServicePrompt.isChecked = Prefs.serviceReminderPromptEnabled

        // Pilihan bahasa aplikasi; indeks 1 = English, selain itu Bahasa Indonesia.
        binding.spLanguage.adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, languageLabels).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        // Only "en", in any letter case, selects English. Any other stored code, including an
        // empty one, selects index 0.
        val currentLangIndex = if (Prefs.appLanguage.equals("en", ignoreCase = true)) 1 else 0
        binding.spLanguage.setSelection(currentLangIndex)

        // Pilih sumber pencatat jarak (Hybrid/OBD/GPS/Off); baru diterapkan saat disimpan.
        binding.spOdoSource.adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, odoSourceLabels).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        // An unknown stored source falls back to index 0, HYBRID.
        binding.spOdoSource.setSelection(odoSourceValues.indexOf(Prefs.odoTrackingSource).coerceAtLeast(0))

        // Nomor versi dari BuildConfig.
        binding.txtVersion.text = "Versi ${BuildConfig.VERSION_NAME}"

        // Picking a device only fills the MAC field; the address is stored when the form is saved.
        binding.btnPickDevice.setOnClickListener { pickDevice() }
        binding.btnServiceReminder.setOnClickListener {
            // The service reminder screen is a separate activity and keeps its own data, so it is
            // not part of this form's save.
            startActivity(Intent(requireContext(), ServiceReminderActivity::class.java))
        }
        binding.btnCustomPids.setOnClickListener { manageCustomPids() }
        binding.btnSave.setOnClickListener { save() }
    }

    /**
     * Writes in a fixed order. The connection config goes first, then the flags, language,
     * odometer source and screen setting, and the activity is recreated last so the new activity
     * reads values that are already saved.
     */
    private fun save() {
        val type = if (binding.rbWifi.isChecked) AdapterType.WIFI else AdapterType.BLUETOOTH
        // Trimmed and uppercased, so " aa:bb:cc:dd:ee:ff " is stored as "AA:BB:CC:DD:EE:FF". An
        // empty field stays empty.
        val mac = binding.etMac.text.toString().trim().uppercase(Locale.ROOT)
        val host = binding.etHost.text.toString().trim().ifBlank { "192.168.0.10" }
        // Text that is not a number, such as "abc" or an empty field, gives port 35000.
        val port = binding.etPort.text.toString().toIntOrNull() ?: 35000
        // selectedItemPosition can be -1 when nothing is selected, and coerceIn maps that to 0.
        val protocol = protocolValues[binding.spProtocol.selectedItemPosition.coerceIn(0, protocolValues.lastIndex)]

        val cfg = ObdConfig(
            adapterType = type, btMac = mac, wifiHost = host, wifiPort = port,
            protocol = protocol,
        )
        Prefs.saveConfig(cfg)
        Prefs.autoConnect = binding.swAutoConnect.isChecked
        Prefs.autoStartOnBoot = binding.swBoot.isChecked
        Prefs.openDashboardOnBoot = binding.swOpenDashboard.isChecked
        Prefs.keepScreenOn = binding.swKeepScreen.isChecked
        Prefs.soundEnabled = binding.swSound.isChecked
        Prefs.ttsEnabled = binding.swTts.isChecked
        Prefs.alarmAutoVolume = binding.swAutoVolume.isChecked
        Prefs.alarmRestoreVolume = binding.swRestoreVolume.isChecked
        // The bar's own value is clamped again, so the stored percentage is always between 30 and
        // 100.
        Prefs.alarmTargetVolumePercent = binding.sbVolume.progress.coerceIn(30, 100)
        Prefs.logEnabled = binding.swLog.isChecked
        Prefs.elmLowPowerEnabled = binding.swLowPower.isChecked
        Prefs.serviceReminderPromptEnabled = binding.swServicePrompt.isChecked
        val selectedLang = languageCodes[binding.spLanguage.selectedItemPosition.coerceIn(0, languageCodes.lastIndex)]
        // Must be computed before Prefs.appLanguage is overwritten on the next line, or it would
        // always be false.
        val langChanged = Prefs.appLanguage != selectedLang
        Prefs.appLanguage = selectedLang
        // Bahasa sudah dipilih di sini, jadi prompt pemilihan bahasa ditandai sudah ditampilkan.
        Prefs.languagePromptShown = true
        // Only applied when the code really changed; choosing the same language again skips both
        // this call and recreate().
        if (langChanged) LocaleHelper.applyLanguage(selectedLang)

        // Simpan sumber odometer yang dipilih di dropdown, lalu mulai ulang pelacakan agar
        // mode baru langsung dipakai.
        val selectedOdoSource = odoSourceValues[binding.spOdoSource.selectedItemPosition.coerceIn(0, odoSourceValues.lastIndex)]
        // Uses the same index-to-enum mapping as the dropdown setup. The earlier coerceIn keeps an
        // index of -1 on HYBRID.
        Prefs.odoTrackingSource = selectedOdoSource
        OdometerTracker.startTracking()

        // Terapkan pengaturan layar-nyala langsung, tanpa menunggu activity dibuat ulang.
        (activity as? MainActivity)?.applyKeepScreenNow()

        // Shown before recreate(), with the fragment's context.
        toast(getString(R.string.settings_saved))
        // Ganti bahasa: buat ulang activity agar teks memakai bahasa baru.
        if (langChanged) activity?.recreate()
    }

    /**
     * Fills the MAC field from the list of already paired devices. The checks stop early with a
     * toast when the permission is missing, Bluetooth is off or nothing is paired.
     */
    private fun pickDevice() {
        try {
            // From Android 12 (API S), reading bonded devices and their names needs the
            // BLUETOOTH_CONNECT runtime permission, so its absence is checked first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) { toast("Izin Bluetooth belum diberikan"); return }
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null || !adapter.isEnabled) { toast("Bluetooth nonaktif — nyalakan dulu"); return }
            // A null set of bonded devices is treated like an empty one and ends in the "no paired
            // devices" toast.
            val devices = adapter.bondedDevices?.toList() ?: emptyList()
            if (devices.isEmpty()) {
                toast("Tidak ada perangkat ter-pairing. Pair dulu di setelan Android.")
                return
            }
            // Devices without a name show "Tanpa nama". The label index matches the index into
            // devices, and the click handler relies on this.
            val labels = devices.map { "${it.name ?: "Tanpa nama"}  (${it.address})" }.toTypedArray()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Pilih adaptor ELM327")
                .setItems(labels) { _, i -> binding.etMac.setText(devices[i].address) }
                .setNegativeButton(R.string.dialog_cancel, null).show()
        } catch (e: SecurityException) { toast("Izin Bluetooth diperlukan") }
    }

    // --- PID kustom: daftar + tambah/hapus ---

    private fun manageCustomPids() {
        // A copy taken when the dialog opens. The label at position i belongs to list[i], and
        // tapping a label only opens the delete confirmation; there is no edit path.
        val list = Prefs.customPids()
        // An empty list shows a dialog with no items, where only Tambah and cancel can be used.
        val labels = list.map { "${it.name}  (${it.request})" }.toTypedArray()

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("PID kustom")
            .setItems(labels) { _, i -> confirmDeleteCustom(list[i]) }
            .setNeutralButton("Tambah") { _, _ -> addCustomPid() }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun confirmDeleteCustom(pid: CustomPid) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Hapus PID kustom?")
            .setMessage(pid.name)
            .setPositiveButton("Hapus") { _, _ ->
                Prefs.saveCustomPids(Prefs.customPids().filterNot { it.id == pid.id })
                toast("PID dihapus")
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun addCustomPid() {
        val ctx = requireContext()
        // Twelve density-independent pixels in pixels. At density 2.0 this is 24 px on the sides
        // and 12 px above and below.
        val pad = (12 * resources.displayMetrics.density).toInt()

        // Kolom isian dibuat langsung dari kode, tanpa layout XML tambahan.
        fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) =
            EditText(ctx).apply {
                this.hint = hint; inputType = type; setPadding(pad, pad / 2, pad, pad / 2)
            }

        val etName = field("Nama parameter")
        val etUnit = field("Satuan (mis. °C)")
        val etRequest = field("Perintah hex (mis. 2101 / 22F40D)")
        val etFormula = field("Rumus A,B,C,D — mis. A*0.1-40")
        // Min and max accept signed decimals. The decimals field accepts only whole numbers
        // without a sign.
        val etMin = field("Nilai minimum", InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED)
        val etMax = field("Nilai maksimum", InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED)
        val etDecimals = field("Jumlah desimal", InputType.TYPE_CLASS_NUMBER)

        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
            // The order of addView calls sets the order of the fields on screen.
            addView(etName); addView(etUnit); addView(etRequest); addView(etFormula)
            addView(etMin); addView(etMax); addView(etDecimals)
        }

        // create() rather than show(), because the positive button can only be replaced once the
        // dialog is shown.
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle("Tambah PID kustom")
            .setView(container)
            .setPositiveButton(R.string.dialog_save, null) // di-override di bawah agar tidak auto-close saat validasi gagal
            .setNegativeButton(R.string.dialog_cancel, null)
            .create()

        // Buttons exist only after the dialog is shown. Replacing the positive button's click
        // listener here stops the default close, so a failed check keeps the dialog open and only
        // the dismiss() at the end closes it.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val name = etName.text.toString().trim()
                // Spaces are removed and letters uppercased, so "21 01" becomes "2101" and
                // "22f40d" becomes "22F40D".
                val request = etRequest.text.toString().trim().replace(" ", "").uppercase(Locale.ROOT)
                val formula = etFormula.text.toString().trim()
                // Needs at least four characters, an even length and only hex digits. "210" fails
                // on odd length, "21" on length and "2G01" on the G.
                val reqOk = request.length >= 4 && request.length % 2 == 0 && request.all { it in '0'..'9' || it in 'A'..'F' }
                // Checked in order: name, then request, then formula. Only the first field that
                // fails gets an error for each press.
                if (name.isEmpty()) { etName.error = "Wajib diisi"; return@setOnClickListener }
                if (!reqOk) { etRequest.error = "Hex genap, mis. 2101"; return@setOnClickListener }
                // Rumus wajib diisi dan diuji dengan nilai contoh sebelum PID disimpan.
                if (formula.isEmpty() || Expr.eval(formula, intArrayOf(1, 2, 3, 4)) == null) {
                    etFormula.error = "Rumus tidak valid"; return@setOnClickListener
                }
                // The id is "C" plus the first 10 hex digits of a UUID without dashes, uppercased as
                // Prefs.dashboardPids reads ids, 11 characters in all. Deletion matches on this id.
                // A blank or unparseable min becomes 0.0 and max becomes 100.0, and a comma is read
                // as a decimal point, so "12,5" gives 12.5. Decimals are clamped to 0..3, so 7
                // becomes 3.
                val pid = CustomPid(
                    id = "C" + UUID.randomUUID().toString().replace("-", "").take(10).uppercase(Locale.ROOT),
                    name = name,
                    unit = etUnit.text.toString().trim(),
                    request = request,
                    formula = formula,
                    min = etMin.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0,
                    max = etMax.text.toString().replace(',', '.').toDoubleOrNull() ?: 100.0,
                    decimals = etDecimals.text.toString().toIntOrNull()?.coerceIn(0, 3) ?: 0,
                )
                // Appended to a fresh read of the stored list. Names and requests are not checked
                // for duplicates, so the same request can be added twice under different ids.
                Prefs.saveCustomPids(Prefs.customPids() + pid)
                toast("PID kustom ditambahkan")
                // Closes the dialog only after a successful save. This is the only path that
                // closes it apart from cancel.
                dialog.dismiss()
            }
        }
        // Showing the dialog triggers the show listener above, which attaches the checking click
        // handler.
        dialog.show()
    }

    /**
     * requireContext() throws if the fragment is no longer attached, for example when a dialog
     * callback runs after the fragment has left.
     */
    private fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

    /**
     * The binding is cleared before super.onDestroyView(), so later access through binding fails
     * at once rather than reaching a view that was destroyed.
     */
    override fun onDestroyView() { _binding = null; super.onDestroyView() }
}
