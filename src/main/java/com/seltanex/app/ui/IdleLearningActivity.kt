/*
 * Guides an idle-learning procedure in two ways while showing live sensor readings: a timed pedal
 * sequence, and a direct diagnostic request to the ECU. Sensor values arrive from
 * ObdSession.values and are cached in nullable fields; the prerequisite banner reads coolant and
 * voltage from there. The pedal guide is a six-state machine driven by advanceStep, where each
 * timed step schedules the next through the single CountDownTimer held in currentTimer. The ECU
 * path sends two raw requests on the IO dispatcher and displays a log built from the replies.
 * Keep-awake mode on Elm327Client is switched on in onCreate and off in onDestroy, so the two
 * calls must stay paired.
 */
package com.seltanex.app.ui

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.seltanex.app.R
import com.seltanex.app.databinding.ActivityIdleLearningBinding
import com.seltanex.app.obd.Elm327Client
import com.seltanex.app.obd.ObdSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import java.util.Locale

class IdleLearningActivity : AppCompatActivity() {

    private lateinit var binding: ActivityIdleLearningBinding
    /**
     * At most one countdown runs at a time: advanceStep, resetPedalSequence and onDestroy each
     * cancel this first, so a stale timer cannot fire later and push the sequence ahead.
     */
    private var currentTimer: CountDownTimer? = null
    /**
     * 0 means reset and 1 to 5 are the timed steps. 6 means finished. The start button reads it to
     * decide between starting over and skipping ahead.
     */
    private var currentStep = 0
    /**
     * Null when construction failed; playBeep and onDestroy both tolerate that, so the guide runs
     * silently instead of crashing.
     */
    private var toneGen: ToneGenerator? = null

    // Sensor States
    private var coolantTemp: Double? = null
    private var batteryVolt: Double? = null
    private var currentRpm: Double? = null
    private var throttlePct: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen must stay on because the user follows countdowns that total 3+5+7+20+20 = 55
        // seconds, mostly with eyes on the car.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityIdleLearningBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Volume 80 on the notification stream; any failure here leaves toneGen null.
        toneGen = try { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) } catch (_: Throwable) { null }

        // Enabled for as long as this screen exists; onDestroy turns it back off.
        Elm327Client.setKeepAwakeMode(true)

        setupPedalGuide()
        setupEcuCommand()
        observeSensors()
    }

    override fun onDestroy() {
        super.onDestroy()
        Elm327Client.setKeepAwakeMode(false)
        currentTimer?.cancel()
        try { toneGen?.release() } catch (_: Throwable) {}
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun observeSensors() {
        lifecycleScope.launch {
            // collectLatest would cancel an unfinished handler when a newer map arrives, but this
            // block never suspends, so each map is applied whole. The keys are standard OBD-II
            // mode 01 PIDs plus the ELM327 ATRV voltage command. A key missing from a map leaves
            // its cached field and view unchanged.
            ObdSession.values.collectLatest { vals ->
                // Coolant
                vals["05"]?.let { p ->
                    coolantTemp = p.value
                    binding.txtLiveCoolant.text = String.format(Locale.US, "%.0f °C", p.value)
                    // Both bounds are inclusive, so 70.0 and 100.0 count as ready. For example,
                    // 69.5 shows the cold warning and 100.5 shows the hot one.
                    if (p.value in 70.0..100.0) {
                        binding.badgeCoolant.text = "✅ Siap (70-100°C)"
                        binding.badgeCoolant.setTextColor(getColor(R.color.good))
                    } else if (p.value < 70.0) {
                        binding.badgeCoolant.text = "⚠️ Mesin Masih Dingin"
                        binding.badgeCoolant.setTextColor(getColor(R.color.warn))
                    } else {
                        binding.badgeCoolant.text = "⚠️ Suhu Terlalu Panas"
                        binding.badgeCoolant.setTextColor(getColor(R.color.danger))
                    }
                }

                // Battery Voltage
                vals["ATRV"]?.let { p ->
                    batteryVolt = p.value
                    binding.txtLiveBattery.text = String.format(Locale.US, "%.1f V", p.value)
                    // Exactly 12.0 V counts as ready; 11.9 V shows the low-voltage warning.
                    if (p.value >= 12.0) {
                        binding.badgeBattery.text = "✅ Voltase Siap"
                        binding.badgeBattery.setTextColor(getColor(R.color.good))
                    } else {
                        binding.badgeBattery.text = "⚠️ Tegangan Rendah"
                        binding.badgeBattery.setTextColor(getColor(R.color.warn))
                    }
                }

                // RPM
                vals["0C"]?.let { p ->
                    currentRpm = p.value
                    binding.txtLiveRpm.text = String.format(Locale.US, "%.0f rpm", p.value)
                    // The inclusive band 680–780 rpm is a little wider than the 700–750 printed in
                    // the label.
                    if (p.value in 680.0..780.0) {
                        binding.badgeRpm.text = "✅ Idle Normal (700-750)"
                        binding.badgeRpm.setTextColor(getColor(R.color.good))
                    } else if (p.value > 850.0) {
                        binding.badgeRpm.text = "⚠️ RPM Tinggi (Perlu Learn)"
                        binding.badgeRpm.setTextColor(getColor(R.color.warn))
                    } else if (p.value == 0.0) {
                        binding.badgeRpm.text = "Mesin Mati (Kontak ON)"
                        binding.badgeRpm.setTextColor(getColor(R.color.text_secondary))
                    }
                }

                // Throttle
                vals["11"]?.let { p ->
                    throttlePct = p.value
                    binding.txtLiveThrottle.text = String.format(Locale.US, "Gas %.0f%% (Lepas)", p.value)
                }

                // Runs after every emission, so the banner reflects the latest cached coolant and
                // voltage even when this map carried neither.
                updatePrereqBanner()
            }
        }
    }

    /**
     * Picks one of four banner states from the cached coolant and voltage. The waiting text shows
     * only while neither value has arrived; after that, a missing value counts as not OK. Coolant
     * 65 shows the cold message whatever the voltage. Coolant 85 with 11.8 V gets the generic
     * warning, and so does 12.5 V while no coolant value has arrived yet.
     */
    private fun updatePrereqBanner() {
        val t = coolantTemp
        val v = batteryVolt
        val cOk = t != null && t in 70.0..100.0
        val vOk = v != null && v >= 12.0

        if (t == null && v == null) {
            binding.txtPrereqBanner.text = "⏳ Menunggu koneksi sensor..."
            binding.txtPrereqBanner.setTextColor(getColor(R.color.text_secondary))
            return
        }

        if (cOk && vOk) {
            binding.txtPrereqBanner.text = "✅ SEMUA PRASYARAT TERPENUHI — SIAP LEARNING"
            binding.txtPrereqBanner.setTextColor(getColor(R.color.good))
        } else if (!cOk && t != null && t < 70.0) {
            binding.txtPrereqBanner.text = "⚠️ SUHU MASIH DI BAWAH 70 °C — PANASKAN MESIN DAHULU"
            binding.txtPrereqBanner.setTextColor(getColor(R.color.warn))
        } else {
            binding.txtPrereqBanner.text = "⚠️ PASTIKAN KELISTRIKAN/SUHU SESUAI STANDAR DI BAWAH"
            binding.txtPrereqBanner.setTextColor(getColor(R.color.warn))
        }
    }

    private fun setupPedalGuide() {
        binding.btnStartPedalGuide.setOnClickListener {
            // Step 0 (reset) or 6 (finished) restarts from step 1. Any step in between skips the
            // rest of its countdown, so pressing during step 2 jumps straight to step 3.
            if (currentStep == 0 || currentStep >= 6) {
                startPedalSequence()
            } else {
                advanceStep(currentStep + 1)
            }
        }

        binding.btnResetPedalGuide.setOnClickListener {
            resetPedalSequence()
        }
    }

    /**
     * Returns to the preparation screen without a beep. Cancelling first stops a running countdown
     * from advancing the state after the reset.
     */
    private fun resetPedalSequence() {
        currentTimer?.cancel()
        currentStep = 0
        binding.txtStepTitle.text = "SIAPKAN KENDARAAN"
        binding.txtCountdown.text = "-- DETIK"
        binding.progressStep.progress = 0
        binding.txtStepInstruction.text = "1. AC OFF, lampu OFF, audio OFF, setir lurus, tuas di P.\n" +
                "2. Kunci kontak posisi OFF minimal 10 detik.\n" +
                "3. Putar kunci kontak ke posisi ON (jangan starter).\n" +
                "4. Tekan tombol 'MULAI PANDUAN' saat Anda siap."
        binding.btnStartPedalGuide.text = "▶ MULAI PANDUAN"
    }

    private fun startPedalSequence() {
        advanceStep(1)
    }

    /**
     * Each case sets the texts and plays the long beep. Steps 1 to 5 then arm a countdown whose
     * finish calls advanceStep with the next number, so they chain on their own after 3, 5, 7, 20
     * and 20 seconds. Cancelling first keeps a manual skip from leaving the old timer alive to
     * advance a second time. Step 6 arms no timer, which ends the chain.
     */
    private fun advanceStep(step: Int) {
        currentTimer?.cancel()
        currentStep = step

        when (step) {
            1 -> {
                binding.btnStartPedalGuide.text = "LANGKAH BERIKUTNYA ⏭"
                binding.txtStepTitle.text = "LANGKAH 1 DARI 5: TUNGGU 3 DETIK"
                binding.txtStepInstruction.text = "Kontak posisi ON (mesin mati). Jangan sentuh pedal gas sama sekali!"
                playBeep(false)
                startCountdown(3) { advanceStep(2) }
            }
            2 -> {
                binding.txtStepTitle.text = "LANGKAH 2 DARI 5: POMPA PEDAL GAS 5x !"
                binding.txtStepInstruction.text = "Injak dan lepas pedal gas penuh sebanyak 5 KALI secara cepat dalam waktu 5 detik! (Akhiri dengan pedal lepas)"
                playBeep(false)
                startCountdown(5) { advanceStep(3) }
            }
            3 -> {
                binding.txtStepTitle.text = "LANGKAH 3 DARI 5: TUNGGU 7 DETIK"
                binding.txtStepInstruction.text = "Lepas pedal gas! Biarkan pedal bebas dan tunggu tenang selama 7 detik."
                playBeep(false)
                startCountdown(7) { advanceStep(4) }
            }
            4 -> {
                binding.txtStepTitle.text = "LANGKAH 4 DARI 5: INJAK & TAHAN PEDAL GAS !"
                binding.txtStepInstruction.text = "INJAK PEDAL GAS PENUH DAN TAHAN TERUS!\nPerhatikan lampu Check Engine (MIL) di spidometer: tahan sampai berkedip dan MENYALA DIAM (SOLID)!"
                playBeep(false)
                startCountdown(20) { advanceStep(5) }
            }
            5 -> {
                binding.txtStepTitle.text = "LANGKAH 5 DARI 5: LEPAS GAS & SEGERA STARTER MESIN !"
                binding.txtStepInstruction.text = "LEPAS PEDAL GAS, SEGERA STARTER HIDUPKAN MESIN!\nBiarkan menyala stasioner (idle) tanpa sentuh pedal gas sama sekali selama 20 detik. Perhatikan jarum/angka RPM di atas perlahan turun ke 700–750 rpm!"
                playBeep(false)
                startCountdown(20) { advanceStep(6) }
            }
            6 -> {
                playBeep(false)
                binding.txtStepTitle.text = "🎉 PROSES SELESAI !"
                binding.txtCountdown.text = "SELESAI"
                binding.progressStep.progress = 100
                binding.txtStepInstruction.text = "Periksa pembacaan RPM di kotak status atas:\n" +
                        "• Jika stabil di 700–750 rpm (tanpa beban AC), Idle Learning SUKSES!\n" +
                        "• Coba hidupkan AC: RPM harus sedikit naik ke ~800 rpm lalu stabil.\n" +
                        "• Jika RPM masih meraung tinggi (>900 rpm), matikan mesin, tunggu 10 detik, lalu ulangi langkah di atas."
                binding.btnStartPedalGuide.text = "ULANGI PANDUAN"
            }
        }
    }

    /**
     * The progress bar's max is set to the step length in seconds, so progress counts elapsed
     * seconds. onTick rounds the remaining time up: for a 5 s step, a tick just under 5000 ms left
     * shows 5 DETIK with progress 1. A tick just under 1000 ms left shows 1 with progress 5. The
     * finish handler then shows 0 and fills the bar.
     */
    private fun startCountdown(totalSeconds: Int, onFinish: () -> Unit) {
        val totalMs = totalSeconds * 1000L
        binding.progressStep.max = totalSeconds

        currentTimer = object : CountDownTimer(totalMs, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                val secLeft = (millisUntilFinished / 1000L).toInt() + 1
                binding.txtCountdown.text = "$secLeft DETIK"
                binding.progressStep.progress = totalSeconds - secLeft + 1
                playBeep(true)
            }

            override fun onFinish() {
                binding.txtCountdown.text = "0 DETIK"
                binding.progressStep.progress = totalSeconds
                onFinish()
            }
        }.start()
    }

    private fun playBeep(isShort: Boolean) {
        try {
            // Ticks use the short beep (120 ms) and step changes use the long one (350 ms), so a
            // new step can be told apart by ear. Errors from the tone generator are swallowed.
            val type = if (isShort) ToneGenerator.TONE_PROP_BEEP else ToneGenerator.TONE_PROP_BEEP2
            toneGen?.startTone(type, if (isShort) 120 else 350)
        } catch (_: Throwable) {}
    }

    private fun setupEcuCommand() {
        binding.btnSendEcuCommand.setOnClickListener {
            executeEcuWorkSupport()
        }
    }

    /**
     * The button stays disabled until the exchange ends, so repeated taps cannot start overlapping
     * sessions. The finally block re-enables it after success and after failure alike.
     */
    private fun executeEcuWorkSupport() {
        binding.btnSendEcuCommand.isEnabled = false
        binding.txtEcuCommandLog.text = "Mengirim sesi diagnostik KWP2000 ke ECU...\n"

        lifecycleScope.launch {
            try {
                // The raw requests block, so they run on Dispatchers.IO inside
                // ObdSession.useClient. Only the finished log string comes back to the main
                // thread.
                val log = withContext(Dispatchers.IO) {
                    ObdSession.useClient { client ->
                        val sb = StringBuilder()
                        
                        // 1. Start Diagnostic Session (10 C0)
                        sb.append("> 10C0 (Start Diagnostic Session)").append('\n')
                        // KWP2000 StartDiagnosticSession with mode C0. The reply is logged but not
                        // checked, so the routine request is sent whatever it says.
                        val session = client.commandRaw("10C0", timeoutMs = 4000L)
                        sb.append("< " + session).append('\n')

                        // 2. Start Routine IAVL (31 01 01)
                        sb.append("> 310101 (Start Routine IAVL)").append('\n')
                        // Service 31 with bytes 01 01, given a longer 6 s timeout than the session
                        // request.
                        val routine = client.commandRaw("310101", timeoutMs = 6000L)
                        sb.append("< " + routine).append('\n')

                        // A positive reply to service 31 begins with 71, and it is matched with or
                        // without a space. The 7F and 22 tests look for separate substrings
                        // anywhere in the reply, so a reply such as 7F 31 22 takes the second
                        // branch. Any other reply is shown verbatim.
                        if (routine.contains("7101") || routine.contains("71 01")) {
                            sb.append("\n✅ BERHASIL: ECU menerima perintah Idle Air Volume Learn!").append('\n')
                            sb.append("Biarkan mesin stasioner selama minimal 20 detik tanpa menyentuh gas.").append('\n')
                        } else if (routine.contains("7F") && routine.contains("22")) {
                            sb.append("\n⚠️ STATUS 7F 22: Syarat learning belum terpenuhi oleh ECU.").append('\n')
                            sb.append("Pastikan mesin sudah hidup hangat (80-85°C), AC OFF, lampu OFF, setir lurus, dan transmisi di P.").append('\n')
                        } else {
                            sb.append("\nℹ️ RESPON ECU: " + routine).append('\n')
                            sb.append("Jika ECU menolak perintah software, gunakan METODE 2 (Pemandu Pedal di atas) yang dijamin berhasil untuk semua Serena C24.").append('\n')
                        }
                        sb.toString()
                    }
                }
                // Back on the main thread here, because withContext returns to the launching
                // dispatcher.
                binding.txtEcuCommandLog.text = log
            } catch (e: Exception) {
                // Any Exception raised inside the IO block replaces the whole log with a failure
                // line that carries its message.
                binding.txtEcuCommandLog.text = "Gagal komunikasi dengan ECU: ${e.message}\nPastikan OBD terhubung dan kunci kontak ON."
            } finally {
                binding.btnSendEcuCommand.isEnabled = true
            }
        }
    }
}
