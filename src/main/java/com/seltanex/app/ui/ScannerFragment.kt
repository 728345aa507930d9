/*
 * Runs OBD diagnostic reads and a raw command console through the shared ObdSession, showing each
 * result as text with its elapsed time. Button and chip handlers lead into readInfo or runRead.
 * Those methods check the busy flag, disable every button, and run the Scanner call on
 * Dispatchers.IO inside ObdSession.useClient. They then write the output or the error message. The
 * lifecycle callbacks keep ObdSession.paused true only while the fragment is both resumed and
 * visible, and reset it to false on pause or view destruction.
 */
package com.seltanex.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.seltanex.app.R
import com.seltanex.app.databinding.FragmentScannerBinding
import com.seltanex.app.obd.ObdSession
import com.seltanex.app.obd.Scanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pemindai diagnostik: membaca DTC (tersimpan/pending/permanen),
 * freeze frame, status monitor (readiness), PID yang didukung,
 * info adaptor, serta hapus kode — semua lewat ELM327. Ada juga
 * konsol AT/OBD mentah untuk perintah di luar preset.
 *
 * Semua perintah lewat ObdSession.useClient; selama layar ini aktif
 * sesi OBD dijeda.
 */
class ScannerFragment : Fragment() {

    /**
     * Holds a value only between onCreateView and onDestroyView; code that may run after the view
     * is gone must use this field, not binding.
     */
    private var _binding: FragmentScannerBinding? = null
    /**
     * Throws IllegalStateException if read after onDestroyView.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * Records what toggleConsole last set; it drives consoleBar visibility.
     */
    private var consoleVisible = false
    /**
     * Stops reads from overlapping. It is set on the main thread before launch and cleared in
     * finally, so the next read can only start after the last one ends.
     */
    private var busy = false

    // Kosong bila tampilan sudah dilepas.
    private val allButtons: List<MaterialButton> get() = _binding?.let { b ->
        listOf(
            b.btnInfo, b.btnIdleLearn,
            b.btnStored, b.btnPending, b.btnPermanent,
            b.btnFreeze, b.btnReadiness, b.btnSupported,
            b.btnClear,
            b.btnConsole, b.btnSend,
            b.chip0100, b.chip0902, b.chip0500, b.chip0600,
            b.chip221101, b.chip221201, b.chipAti, b.chipAtrv,
        )
    } ?: emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentScannerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnInfo.setOnClickListener { readInfo() }
        binding.btnIdleLearn.setOnClickListener {
            startActivity(Intent(requireContext(), IdleLearningActivity::class.java))
        }
        // The mode strings 03, 07 and 0A select stored, pending and permanent codes, and each
        // result goes through formatDtcs with its own heading.
        binding.btnStored.setOnClickListener { runRead("DTC tersimpan") { it.formatDtcs("Kode tersimpan", it.readDtcs("03")) } }
        binding.btnPending.setOnClickListener { runRead("DTC pending") { it.formatDtcs("Kode pending", it.readDtcs("07")) } }
        binding.btnPermanent.setOnClickListener { runRead("DTC permanen") { it.formatDtcs("Kode permanen", it.readDtcs("0A")) } }
        binding.btnFreeze.setOnClickListener { runRead("freeze frame") { it.freezeFrame() } }
        binding.btnReadiness.setOnClickListener { runRead("status monitor") { it.readiness() } }
        binding.btnSupported.setOnClickListener { runRead("PID didukung") { it.supportedPidsText() } }
        // Clearing codes goes through a confirmation dialog instead of straight to runRead.
        binding.btnClear.setOnClickListener { confirmClear() }

        binding.btnConsole.setOnClickListener { toggleConsole() }
        binding.btnSend.setOnClickListener { sendConsole() }

        // Each chip writes its preset into the command field before sending, so the field shows
        // what was sent and sendConsole applies the same normalization.
        binding.chip0100.setOnClickListener { setAndSend("0100") }
        binding.chip0902.setOnClickListener { setAndSend("0902") }
        binding.chip0500.setOnClickListener { setAndSend("0500") }
        binding.chip0600.setOnClickListener { setAndSend("0600") }
        binding.chip221101.setOnClickListener { setAndSend("221101") }
        binding.chip221201.setOnClickListener { setAndSend("221201") }
        binding.chipAti.setOnClickListener { setAndSend("ATI") }
        binding.chipAtrv.setOnClickListener { setAndSend("ATRV") }
    }

    private fun readInfo() {
        // Drops taps that arrive while another read is running, including taps queued before
        // setBusy disabled the buttons.
        if (busy) return
        busy = true
        setBusy(true)
        binding.txtStatus.text = "Membaca info adaptor…"
        // Taken before launch, so the reported time includes waiting inside useClient as well as
        // the IO work.
        val t0 = SystemClock.elapsedRealtime()

        // This scope is cancelled when the view is destroyed, and that cancellation ends the read.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val output = ObdSession.useClient { client ->
                    withContext(Dispatchers.IO) { Scanner(client).info() }
                }
                // Runs on the main thread again once withContext returns.
                binding.txtInfo.text = output

                val ms = SystemClock.elapsedRealtime() - t0
                binding.txtStatus.text = "Selesai (${ms} ms)"
            } catch (e: Exception) {
                // Leaving the screen cancels the read and drops the view; the message is skipped then.
                _binding?.txtStatus?.text = "Galat: ${e.message}"
            } finally {
                // Runs on success, error and cancellation alike; setBusy then touches nothing if
                // the view is gone, because allButtons is empty.
                busy = false
                setBusy(false)
            }
        }
    }

    // Semua pembacaan lewat satu pola: status → kerja IO lewat klien →
    // tampilkan hasil atau galatnya; selalu lepas status sibuk & ukur waktu.
    private fun runRead(label: String, block: (Scanner) -> String) {
        if (busy) return
        busy = true
        setBusy(true)
        binding.txtStatus.text = "Membaca: $label…"
        val t0 = SystemClock.elapsedRealtime()

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val output = ObdSession.useClient { client ->
                    withContext(Dispatchers.IO) { block(Scanner(client)) }
                }
                // The output goes to txtResult, while readInfo writes to txtInfo, so the two
                // panels keep separate results.
                binding.txtResult.text = output

                val ms = SystemClock.elapsedRealtime() - t0
                binding.txtStatus.text =
                    "Selesai: $label (${ms} ms)"
            } catch (e: Exception) {
                // Leaving the screen cancels the read and drops the view; the message is skipped then.
                _binding?.txtStatus?.text = "Galat: ${e.message}"
            } finally {
                busy = false
                setBusy(false)
            }
        }
    }

    /**
     * The positive button calls runRead, so the busy check happens at confirmation time; the
     * negative button only dismisses.
     */
    private fun confirmClear() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.scanner_clear_confirm_title)
            .setMessage(R.string.scanner_clear_confirm_msg)
            .setPositiveButton(R.string.scanner_clear_yes) { _, _ ->
                runRead("hapus kode") { it.clearCodes() }
            }
            .setNegativeButton(R.string.scanner_cancel, null)
            .show()
    }

    private fun toggleConsole() {
        consoleVisible = !consoleVisible
        binding.consoleBar.visibility = if (consoleVisible) View.VISIBLE else View.GONE
        binding.txtStatus.text = if (consoleVisible)
            "Mode konsol: kirim perintah AT atau OBD mentah (mis. 010C)." else getString(R.string.scanner_empty)
    }

    private fun setAndSend(cmd: String) {
        binding.etCommand.setText(cmd)
        sendConsole()
    }

    private fun sendConsole() {
        // Normalizes the input, for example " at rv " becomes "ATRV" and "01 0c" becomes "010C";
        // only space characters are removed.
        val cmd = binding.etCommand.text.toString().trim().uppercase().replace(" ", "")
        // Empty input does nothing and leaves the status unchanged.
        if (cmd.isEmpty()) return
        // The result echoes the command first, for example "> 010C" on one line followed by the
        // response.
        runRead("konsol $cmd") { s ->
            val resp = s.raw(cmd)
            "> $cmd\n$resp"
        }
    }

    private fun setBusy(busy: Boolean) {
        // This parameter shadows the busy field and only switches the buttons' enabled state.
        allButtons.forEach { it.isEnabled = !busy }
    }

    override fun onResume() {
        super.onResume()
        // A fragment that resumes while its tab is hidden must not pause the session.
        if (!isHidden) ObdSession.paused = true
    }

    // MainActivity switches tabs by hide/show, which does not pause or resume the fragment.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only matters while resumed. Hiding the tab unpauses the session and showing it pauses it
        // again.
        if (isResumed) ObdSession.paused = !hidden
    }

    override fun onPause() {
        super.onPause()
        // Unpauses whether or not the tab is hidden, so the session never stays paused once this
        // screen stops.
        ObdSession.paused = false
    }

    override fun onDestroyView() {
        // Clearing the binding lets coroutine cleanup detect that the view is gone, and paused is
        // reset here as well.
        _binding = null
        ObdSession.paused = false
        super.onDestroyView()
    }
}
