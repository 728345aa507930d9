/*
 * On boot, including locked boot, starts the connection service in the foreground. This happens
 * only when auto-start is enabled and a configuration exists, and the main activity can optionally
 * be opened as well. Each launch is wrapped separately, so a failure in one neither crashes the
 * receiver nor blocks the other.
 */
package com.seltanex.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.seltanex.app.MainActivity
import com.seltanex.app.core.Prefs

/**
 * Nyalakan Elm327Service otomatis saat perangkat selesai boot (kalau diatur).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // Any other broadcast action is ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_LOCKED_BOOT_COMPLETED) return
        if (!Prefs.autoStartOnBoot) return
        if (!Prefs.config().isConfigured) return
        runCatching {
            val svc = Intent(context, Elm327Service::class.java).setAction(Elm327Service.ACTION_CONNECT)
            ContextCompat.startForegroundService(context, svc)
        }
        // Opsional: langsung buka dashboard saat boot.
        if (Prefs.openDashboardOnBoot) {
            runCatching {
                val main = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(main)
            }
        }
    }
}
