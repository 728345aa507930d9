package com.seltanex.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.seltanex.app.R
import com.seltanex.app.core.LocaleHelper
import com.seltanex.app.core.Prefs
import com.seltanex.app.databinding.ActivityServiceAlertBinding

/**
 * Layar pengingat servis yang dibuka Elm327Service: daftar item yang jatuh tempo atau mendekati
 * jadwal, tombol ke layar servis, dan tombol tutup.
 */
class ServiceAlertActivity : AppCompatActivity() {

    private lateinit var binding: ActivityServiceAlertBinding

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { LocaleHelper.wrapContext(it, Prefs.appLanguage) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServiceAlertBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Same filter as the service's announcement: enabled items due or near at the odometer.
        val odo = Prefs.currentOdometer
        val dueItems = Prefs.serviceItems().filter { it.enabled && (it.isDue(odo) || it.isNear(odo)) }
        for (item in dueItems) {
            val due = item.isDue(odo)
            val state = if (due) "Jatuh Tempo"
                else "Sisa ${item.remainingKm(odo)} km / ${item.remainingDays()} hari"
            binding.containerDueItems.addView(TextView(this).apply {
                text = "• ${item.name} ($state)"
                setTextColor(getColor(if (due) R.color.danger else R.color.warn))
                setPadding(0, 8, 0, 8)
            })
        }

        binding.btnOpenService.setOnClickListener {
            startActivity(Intent(this, ServiceReminderActivity::class.java))
            finish()
        }
        binding.btnDismiss.setOnClickListener { finish() }
    }
}
