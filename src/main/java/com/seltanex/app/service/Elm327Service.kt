/*
 * Runs as a foreground service that keeps the OBD adapter session alive and turns session events
 * into notifications, sound and screens. onCreate sets up a tone generator and text-to-speech,
 * then collects ObdSession's alert and connection flows on the main thread. Connection changes
 * rewrite the ongoing status notification and allow at most one service-due announcement per
 * connection. Alerts are reworded for English when that language is set, then passed to
 * AlarmAudioPlayer, shown as a full-screen AlertActivity and posted as an alarm notification.
 * Start commands connect, disconnect or auto-connect, and onDestroy releases audio and the scope
 * before disconnecting.
 */
package com.seltanex.app.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.IBinder
import android.speech.tts.TextToSpeech

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.seltanex.app.App
import com.seltanex.app.MainActivity
import com.seltanex.app.R
import com.seltanex.app.core.AlertEvent
import com.seltanex.app.core.ConnectionState
import com.seltanex.app.core.OdometerTracker
import com.seltanex.app.core.Prefs
import com.seltanex.app.obd.ObdSession
import com.seltanex.app.ui.AlertActivity
import com.seltanex.app.ui.ServiceAlertActivity

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Service latar-depan: mempertahankan koneksi adaptor saat layar terkunci / aplikasi
 * di latar belakang, menurunkan alarm keras serta menampilkan status koneksi.
 */
class Elm327Service : Service() {

    companion object {
        const val ACTION_CONNECT = "com.seltanex.app.CONNECT"
        const val ACTION_DISCONNECT = "com.seltanex.app.DISCONNECT"
        /**
         * The status notification uses this ID in both ensureForeground and updateNotification, so
         * each update replaces the foreground notification instead of adding another.
         */
        private const val NOTIF_ID = 1
        /**
         * Serves as both the notification ID and the PendingIntent request code for sensor alerts,
         * so a new alert replaces the previous alert notification.
         */
        private const val ALERT_ID = 1001
    }

    /**
     * Both the 3-second timer and the first Connected state check this flag and set it before
     * announcing. Because both run on the main thread, only the first of them announces. A
     * Disconnected or Failed state resets it.
     */
    private var hasAnnouncedServiceThisSession = false
    /**
     * SupervisorJob keeps one failed collector from cancelling the others. Main.immediate keeps
     * every state change here on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var tone: ToneGenerator? = null
    private var tts: TextToSpeech? = null
    /**
     * Only the init callback sets this, and only on SUCCESS. If TTS init fails it stays false, and
     * the reminder and alert paths skip speech.
     */
    private var ttsReady = false

    override fun onCreate() {
        super.onCreate()
        OdometerTracker.init(this)
        // The constructor can throw on some devices. The service then runs with a null tone
        // instead of crashing.
        tone = try { ToneGenerator(AudioManager.STREAM_ALARM, 85) } catch (_: Throwable) { null }
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The voice is US English when the app language is "en", ignoring case, and
                // Indonesian otherwise. If that voice has no data or no support, the device
                // default locale is used.
                val targetLocale = if (Prefs.appLanguage.equals("en", true)) Locale.US else Locale.forLanguageTag("id-ID")
                val res = tts?.setLanguage(targetLocale)
                if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts?.setLanguage(Locale.getDefault())
                }
                ttsReady = true
            }
        }

        // Every alert emitted by the session goes to onAlert for as long as the scope lives.
        scope.launch {
            ObdSession.alerts.collect { ev -> onAlert(ev) }
        }

        // Umumkan pengingat servis sekali per sesi, beberapa detik setelah layanan dibuat.
        if (Prefs.serviceReminderPromptEnabled) {
            // This lets a due reminder appear even when no connection is ever made. With the
            // 2-second delay inside the announce method, it shows about 5 seconds after creation.
            scope.launch {
                delay(3_000)
                if (!hasAnnouncedServiceThisSession) {
                    hasAnnouncedServiceThisSession = true
                    announceServiceReminderIfDue()
                }
            }
        }

        scope.launch {
            ObdSession.connection.collect { st ->
                lastState = st
                // lastState is stored first, so a later ensureForeground builds its notification
                // from the newest state.
                updateNotification(st)
                if (st is ConnectionState.Connected) {
                    if (Prefs.serviceReminderPromptEnabled && !hasAnnouncedServiceThisSession) {
                        hasAnnouncedServiceThisSession = true
                        announceServiceReminderIfDue()
                    }
                } else if (st is ConnectionState.Disconnected || st is ConnectionState.Failed) {
                    // Koneksi berakhir: sesi berikutnya boleh diumumkan lagi.
                    hasAnnouncedServiceThisSession = false
                }
            }
        }
    }

    /**
     * Every branch returns START_STICKY. After a restart the intent can be null, which falls
     * through to the auto-connect path below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                ObdSession.disconnect()
                // The foreground notification is removed before stopSelf, so no stale "Terputus"
                // entry stays behind.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_STICKY
            }
            ACTION_CONNECT -> {
                // The service goes to the foreground before a connection is attempted, so the
                // connect work runs with the notification already posted.
                ensureForeground()
                val cfg = Prefs.config()
                if (cfg.isConfigured) ObdSession.connect(applicationContext, cfg)
                else updateNotification(ConnectionState.Failed("Adaptor belum diatur di Setelan"))
                return START_STICKY
            }
        }
        // Any other action, or a null intent, keeps the service in the foreground. It connects
        // only when auto-connect is on and a config exists.
        ensureForeground()
        if (Prefs.autoConnect && Prefs.config().isConfigured) {
            ObdSession.connect(applicationContext, Prefs.config())
        }
        return START_STICKY
    }

    /**
     * Starts as Disconnected, so the first foreground notification reads "Terputus" until the
     * connection flow emits.
     */
    private var lastState: ConnectionState = ConnectionState.Disconnected

    // API 34+ membutuhkan tipe layanan latar-depan saat runtime; layanan ini memakai connectedDevice.
    private fun ensureForeground() {
        val notif = buildServiceNotification(lastState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIF_ID, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            )
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    /**
     * Failures while posting are swallowed. An exception here would otherwise end the connection
     * collector that calls this method.
     */
    private fun updateNotification(state: ConnectionState) {
        runCatching { NotificationManagerCompat.from(this).notify(NOTIF_ID, buildServiceNotification(state)) }
    }

    private fun buildServiceNotification(state: ConnectionState): Notification {
        // A Connected state shows as "adapter · protocol". A Failed state shows its own message,
        // such as the unconfigured-adapter text.
        val text = when (state) {
            is ConnectionState.Disconnected -> "Terputus"
            is ConnectionState.Connecting -> "Menghubungkan adaptor…"
            is ConnectionState.Connected -> "${state.adapter} · ${state.protocol}"
            is ConnectionState.Failed -> state.message
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every status
        // update. FLAG_IMMUTABLE is required on API 31 and above.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Posts to App.CHANNEL_SERVICE, which must already exist for the notification to show on API
        // 26+.
        return NotificationCompat.Builder(this, App.CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle("SeltaNex")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun announceServiceReminderIfDue() {
        scope.launch {
            // The odometer and service items are read after this delay, so they reflect values
            // stored by then, not at call time.
            delay(2_000)

            val odo = Prefs.currentOdometer
            val items = Prefs.serviceItems()
            
            // An item counts when it is enabled and either due or near due at the current odometer
            // reading. Disabled items never trigger the prompt.
            val dueItems = items.filter { it.enabled && (it.isDue(odo) || it.isNear(odo)) }
            if (dueItems.isNotEmpty()) {
                val intent = Intent(this@Elm327Service, ServiceAlertActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
                }
                // Starting an activity from the background may be blocked. The notification below
                // is the fallback, so the failure is ignored.
                try {
                    startActivity(intent)
                } catch (_: Throwable) {}

                // Request code and notification ID 2002 differ from ALERT_ID 1001, so a service
                // reminder and a sensor alert never replace each other.
                val fullScreenIntent = PendingIntent.getActivity(
                    this@Elm327Service, 2002, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // Only the first three names are listed. With five due items, the text names items
                // one to three and drops the rest.
                val dueNames = dueItems.take(3).joinToString(", ") { it.name }
                val isEn = Prefs.appLanguage.equals("en", true)
                val titleStr = if (isEn) "⚠️ SERVICE DUE REMINDER" else "⚠️ PENGINGAT JADWAL SERVIS"
                val contentStr = if (isEn) "Maintenance required: $dueNames" else "Jadwal servis jatuh tempo: $dueNames"
                
                val notif = NotificationCompat.Builder(this@Elm327Service, App.CHANNEL_ALARM)
                    .setSmallIcon(R.drawable.ic_app)
                    .setContentTitle(titleStr)
                    .setContentText(contentStr)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setFullScreenIntent(fullScreenIntent, true)
                    .setContentIntent(fullScreenIntent)
                    .setAutoCancel(true)
                    .build()
                try {
                    NotificationManagerCompat.from(this@Elm327Service).notify(2002, notif)
                } catch (_: Throwable) {}

                // Speech needs both a finished TTS init and the user preference. QUEUE_ADD places
                // this prompt after any speech already playing instead of cutting it off.
                if (ttsReady && Prefs.ttsEnabled) {
                    AlarmAudioPlayer.ensureAudibleVolume(this@Elm327Service)
                    val targetLocale = if (isEn) Locale.US else Locale.forLanguageTag("id-ID")
                    // The language is set again because it may have changed since TTS was
                    // initialised.
                    tts?.setLanguage(targetLocale)
                    
                    val speechStr = if (isEn) {
                        "Attention: Maintenance for $dueNames is now due."
                    } else {
                        "Perhatian: Jadwal servis $dueNames telah jatuh tempo."
                    }
                    tts?.speak(speechStr, TextToSpeech.QUEUE_ADD, null, "service_due_prompt")
                }
            }
        }
    }

    private fun onAlert(ev: AlertEvent) {
        val isEn = Prefs.appLanguage.equals("en", true)
        
        // For Indonesian, the event's own message and rule name are used unchanged. Only English
        // replaces them with fixed texts chosen by PID.
        var translatedMessage = ev.message
        if (isEn) {
            translatedMessage = when (ev.pid) {
                "05" -> "Warning: Engine coolant temperature is high, exceeding 100 degrees Celsius! Reduce load or check coolant."
                "0C" -> "Warning: Engine RPM is too high!"
                "0F" -> "Warning: Intake air temperature is too high!"
                "5C" -> "Warning: Engine oil temperature is too high!"
                "ATRV" -> {
                    // The threshold is strict. For example, 15.0 gives the overcharge text, while
                    // 14.5 and 11.2 both give the low-voltage text.
                    if (ev.value > 14.5) "Warning: Battery voltage is too high, alternator overcharge hazard!"
                    else "Warning: Battery voltage is low, below 11.8 Volts! Check battery or alternator."
                }
                else -> "Warning: Sensor alert, ${ev.ruleName} threshold exceeded!"
            }
        }

        // For unknown PIDs, the English title is the rule name in upper case.
        val titleStr = if (!isEn) ev.ruleName else {
            when (ev.pid) {
                "05" -> "ENGINE COOLANT TEMPERATURE"
                "0C" -> "ENGINE RPM HIGH"
                "0F" -> "INTAKE AIR TEMPERATURE"
                "5C" -> "ENGINE OIL TEMPERATURE"
                "ATRV" -> {
                    if (ev.value > 14.5) "BATTERY OVERCHARGE"
                    else "BATTERY VOLTAGE LOW"
                }
                else -> ev.ruleName.uppercase()
            }
        }

        // 1) Nyalakan alarm keras melalui AlarmAudioPlayer
        AlarmAudioPlayer.playAlarm(this, ev.pid, translatedMessage, ev.value, tts, ttsReady)

        // 2) Tampilkan AlertActivity layar penuh
        val intent = Intent(this, AlertActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            putExtra(AlertActivity.EXTRA_TITLE, titleStr)
            // The sensor extra carries the same title string as the title extra.
            putExtra(AlertActivity.EXTRA_SENSOR, titleStr)
            putExtra(AlertActivity.EXTRA_VALUE, ev.value)
            putExtra(AlertActivity.EXTRA_UNIT, ev.unit)
            putExtra(AlertActivity.EXTRA_MESSAGE, translatedMessage)
            putExtra(AlertActivity.EXTRA_PID, ev.pid)
        }
        try {
            startActivity(intent)
        } catch (_: Throwable) {
            // Meluncurkan activity dari belakang dapat diblokir di beberapa ROM/Android; jangan pernah mogok.
        }

        // 3) Buat notifikasi alarm full-screen best-effort bersama.
        val fullScreenIntent = PendingIntent.getActivity(
            this, ALERT_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // The English title adds the mapped title. The Indonesian title uses the raw rule name.
        val notifTitle = if (isEn) "⚠️ CRITICAL WARNING: $titleStr" else "⚠️ PERINGATAN KRITIS: ${ev.ruleName}"
        val n = NotificationCompat.Builder(this, App.CHANNEL_ALARM)
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle(notifTitle)
            .setContentText(translatedMessage)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(fullScreenIntent, true)
            .setContentIntent(fullScreenIntent)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(this).notify(ALERT_ID, n)
        } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        AlarmAudioPlayer.stopAlarm()
        try { tts?.stop() } catch (_: Throwable) {}
        try { tts?.shutdown() } catch (_: Throwable) {}
        tts = null
        try { tone?.release() } catch (_: Throwable) {}
        tone = null
        // The scope is cancelled before disconnecting, so the state change caused by disconnecting
        // no longer reaches updateNotification.
        scope.cancel()
        ObdSession.disconnect()
        super.onDestroy()
    }

    /**
     * Returning null means components can only start this service, never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
