/*
 * Full-screen alarm screen driven by intent extras that describe a sensor reading. On creation it
 * wakes the display, shows over the lock screen, and fills its text from the extras, with
 * fallbacks when any are missing. It then pulses the card border between two reds until closed.
 * The dismiss button stops the alarm sound through AlarmAudioPlayer before finishing. onDestroy
 * cancels the endless border animation.
 */
package com.seltanex.app.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.seltanex.app.core.LocaleHelper
import com.seltanex.app.core.Prefs
import com.seltanex.app.databinding.ActivityAlertBinding
import com.seltanex.app.service.AlarmAudioPlayer
import java.util.Locale

/**
 * Full-screen alert untuk sensor yang melampaui batas.
 * Menyalakan layar, tampil di atas screen lock, border merah berkedip, dan
 * tombol untuk menghentikan alarm suara lalu menutup layar ini.
 */
class AlertActivity : AppCompatActivity() {

    /**
     * Extra keys that whoever starts this activity puts on the intent; onCreate reads title,
     * sensor, value, unit and message under these names.
     */
    companion object {
        const val EXTRA_TITLE   = "extra_title"
        const val EXTRA_SENSOR  = "extra_sensor"
        const val EXTRA_VALUE   = "extra_value"
        const val EXTRA_UNIT    = "extra_unit"
        const val EXTRA_MESSAGE = "extra_message"
        const val EXTRA_PID     = "extra_pid"
    }

    private lateinit var binding: ActivityAlertBinding
    private var borderAnimator: ValueAnimator? = null

    override fun attachBaseContext(newBase: Context?) {
        // The base context is wrapped before any resources load, so strings resolve in the
        // language chosen in Prefs; a null context is passed through unchanged.
        super.attachBaseContext(newBase?.let { LocaleHelper.wrapContext(it, Prefs.appLanguage) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Force Screen On & Lock Bypass
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // These calls exist only from API 27; the window flags below are added on every
            // version.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )

        binding = ActivityAlertBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 2. Populate dynamic alert text values
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "PERINGATAN MESIN"
        val sensor = intent.getStringExtra(EXTRA_SENSOR) ?: "SENSOR"
        // A missing value shows as 0.0, which cannot be told apart from a real zero reading.
        val value = intent.getDoubleExtra(EXTRA_VALUE, 0.0)
        val unit = intent.getStringExtra(EXTRA_UNIT) ?: ""
        val message = intent.getStringExtra(EXTRA_MESSAGE) ?: "Periksa kondisi kendaraan Anda!"

        binding.txtHeader.text = "⚠️ $title"
        // Locale.ROOT keeps upper-casing the same on every device language.
        binding.txtSensorName.text = sensor.uppercase(Locale.ROOT)
        // Locale.US forces a dot decimal: 98.76 with "°C" gives "98.8 °C". An empty unit leaves
        // "98.8 ", and trim removes the trailing space.
        binding.txtSensorValue.text = String.format(Locale.US, "%.1f %s", value, unit).trim()
        binding.txtAlertMessage.text = message

        // 3. Setup interaction buttons
        binding.btnDismiss.setOnClickListener {
            dismissAlarm()
        }

        // 4. Start pulsing warning border animations (Red to dark red)
        startPulsingBorder()
    }

    private fun startPulsingBorder() {
        val colorStart = Color.parseColor("#EF4444") // Bright critical red
        val colorEnd   = Color.parseColor("#7F1D1D") // Fading dark red

        // REVERSE with INFINITE runs bright to dark and back, 500 ms each way, so one full pulse
        // takes 1 s and never ends on its own.
        val animator = ValueAnimator.ofObject(ArgbEvaluator(), colorStart, colorEnd)
        animator.duration = 500 // 0.5-second flashing cycle
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.REVERSE

        animator.addUpdateListener { valueAnimator ->
            val color = valueAnimator.animatedValue as Int
            // Each animation frame sets the card's stroke to the interpolated ARGB color.
            binding.cardAlert.setStrokeColor(color)
        }
        animator.start()
        // Kept so onDestroy can cancel it; an infinite animator would otherwise keep calling into
        // the binding after the screen closes.
        borderAnimator = animator
    }

    /**
     * Only this button path calls stopAlarm in this class; the sound is stopped first, then the
     * screen closes.
     */
    private fun dismissAlarm() {
        // Stop the alarm sound
        AlarmAudioPlayer.stopAlarm()
        // Close the alert screen
        finish()
    }

    override fun onDestroy() {
        borderAnimator?.cancel()
        borderAnimator = null
        super.onDestroy()
    }
}
