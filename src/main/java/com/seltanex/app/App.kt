/*
 * Sets up process-wide state when the application starts. Preferences are loaded first because the
 * language check and the odometer tracker both read them. A saved language is reapplied only once
 * the language prompt has been answered and a code is stored. Both notification channels are
 * registered before anything can post to them.
 */
package com.seltanex.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.seltanex.app.core.LocaleHelper
import com.seltanex.app.core.OdometerTracker
import com.seltanex.app.core.Prefs

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        
        if (Prefs.languagePromptShown && Prefs.appLanguage.isNotBlank()) {
            LocaleHelper.applyLanguage(Prefs.appLanguage)
        }

        createChannels(this)
        OdometerTracker.init(this)
    }

    companion object {
        const val CHANNEL_SERVICE = "koneksi"
        const val CHANNEL_ALARM = "alarm"

        /**
         * Creates a low-importance, badge-free channel for the connection service and a
         * high-importance vibrating channel for alarms. Before Android O channels do not exist, so
         * it returns early.
         */
        fun createChannels(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val svc = NotificationChannel(CHANNEL_SERVICE, ctx.getString(R.string.notif_channel_service), NotificationManager.IMPORTANCE_LOW)
            svc.setShowBadge(false)
            nm.createNotificationChannel(svc)
            val alarm = NotificationChannel(CHANNEL_ALARM, ctx.getString(R.string.notif_channel_alarm), NotificationManager.IMPORTANCE_HIGH)
            alarm.enableVibration(true)
            // Durations in milliseconds, starting with the off time: no delay, vibrate 300, pause
            // 150, vibrate 300.
            alarm.vibrationPattern = longArrayOf(0, 300, 150, 300)
            nm.createNotificationChannel(alarm)
        }
    }
}
