/*
 * Runs a repeating alarm announcement on the main-thread Handler. playAlarm stores the reading and
 * raises the volume. Each cycle plays a siren when sound is enabled, then a TTS message or a
 * recorded clip chosen by PID and language, then waits 8 seconds and starts again. All state lives
 * in this singleton, so a new playAlarm replaces the reading and restarts the cycle. stopAlarm
 * clears the flag every step checks, cancels the pending repeat and can restore the volumes saved
 * by ensureAudibleVolume.
 */
package com.seltanex.app.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.seltanex.app.R
import com.seltanex.app.core.Prefs
import java.util.Locale
import kotlin.math.roundToInt

object AlarmAudioPlayer {

    private var mediaPlayer: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var isPlaying = false
    private var currentPid = ""
    private var currentMessage = ""
    private var currentValue = 0.0

    /**
     * Repeats call playSequence without a TTS engine, so later cycles never speak through TTS.
     * They play the recorded clip only if sound is enabled.
     */
    private val repeatRunnable = Runnable {
        if (isPlaying) playSequence()
    }

    /**
     * value only matters for the ATRV clip choice, and tts is used only in this first cycle.
     */
    fun playAlarm(ctx: Context, pid: String, message: String, value: Double = 0.0, tts: TextToSpeech? = null, ttsReady: Boolean = false) {
        appContext = ctx.applicationContext
        currentPid = pid
        currentMessage = message
        currentValue = value
        isPlaying = true
        
        ensureAudibleVolume(ctx)
        playSequence(tts, ttsReady)
    }

    private fun playSequence(tts: TextToSpeech? = null, ttsReady: Boolean = false) {
        val ctx = appContext ?: return
        if (!isPlaying) return

        // Cancelling the pending repeat and stopping current playback makes a call during a
        // running cycle restart it rather than run alongside it.
        handler.removeCallbacks(repeatRunnable)
        stopMedia()

        // Nada sirene dulu, lalu pesan suara
        if (Prefs.soundEnabled) {
            try {
                mediaPlayer = MediaPlayer.create(ctx, R.raw.alarm_siren).apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    // The voice step is chained on siren completion, and the finished player is
                    // released and cleared first.
                    setOnCompletionListener { release(); mediaPlayer = null; playVoiceMessage(ctx, tts, ttsReady) }
                    start()
                }
            } catch (e: Exception) {
                // If the siren cannot be created or started, the cycle goes straight to the voice
                // step so the message is not lost.
                playVoiceMessage(ctx, tts, ttsReady)
            }
        } else {
            playVoiceMessage(ctx, tts, ttsReady)
        }
    }

    private fun playVoiceMessage(ctx: Context, tts: TextToSpeech?, ttsReady: Boolean) {
        if (!isPlaying) return

        val isEn = Prefs.appLanguage.equals("en", ignoreCase = true)
        var ttsSpoke = false

        // TTS is tried only when it is enabled, ready, supplied and there is a non-blank message.
        if (Prefs.ttsEnabled && ttsReady && tts != null && currentMessage.isNotBlank()) {
            try {
                tts.language = if (isEn) Locale.US else Locale.forLanguageTag("id-ID")
                val ret = tts.speak(currentMessage, TextToSpeech.QUEUE_FLUSH, null, "alarm_speech")
                // SUCCESS means the speech was queued, not finished, so the 8-second repeat is
                // scheduled immediately and counts from queuing.
                if (ret == TextToSpeech.SUCCESS) {
                    ttsSpoke = true
                }
            } catch (e: Exception) {
                ttsSpoke = false
            }
        }

        // Example: in English, PID "ATRV" with value 14.5 picks alarm_voice_en_atrv_high, 13.0
        // picks alarm_voice_en_atrv, and an unlisted PID picks the generic clip.
        if (!ttsSpoke && Prefs.soundEnabled) {
            val voiceRes = if (isEn) {
                when (currentPid) {
                    "05" -> R.raw.alarm_voice_en_05
                    "0C" -> R.raw.alarm_voice_en_0c
                    "0F" -> R.raw.alarm_voice_en_0f
                    "ATRV" -> if (currentValue > 14.0) R.raw.alarm_voice_en_atrv_high else R.raw.alarm_voice_en_atrv
                    else -> R.raw.alarm_voice_en_generic
                }
            } else {
                when (currentPid) {
                    "05" -> R.raw.alarm_voice_05
                    "0C" -> R.raw.alarm_voice_0c
                    "0F" -> R.raw.alarm_voice_0f
                    "ATRV" -> if (currentValue > 14.0) R.raw.alarm_voice_atrv_high else R.raw.alarm_voice_atrv
                    else -> R.raw.alarm_voice_generic
                }
            }

            try {
                mediaPlayer = MediaPlayer.create(ctx, voiceRes).apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    setOnCompletionListener {
                        release()
                        mediaPlayer = null
                        // For clips the repeat delay starts only after playback ends.
                        scheduleRepeat()
                    }
                    start()
                }
            } catch (e: Exception) {
                // Even when the clip fails, the repeat is still scheduled so the loop keeps
                // running.
                scheduleRepeat()
            }
        } else {
            scheduleRepeat()
        }
    }

    private fun scheduleRepeat() {
        // This check stops a completion callback from reposting after stopAlarm.
        if (isPlaying) {
            // Ulangi pengumuman setiap ~8 detik
            handler.postDelayed(repeatRunnable, 8000L)
        }
    }

    fun stopAlarm() {
        // The flag is cleared first so any step still in flight returns at its isPlaying check.
        isPlaying = false
        handler.removeCallbacks(repeatRunnable)
        stopMedia()

        // Only volumes that were actually saved are put back. Both are then cleared so the next
        // alarm saves fresh values.
        if (Prefs.alarmRestoreVolume) {
            val am = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (am != null) {
                previousMusicVolume?.let { orig ->
                    runCatching { am.setStreamVolume(AudioManager.STREAM_MUSIC, orig, 0) }
                }
                previousAlarmVolume?.let { orig ->
                    runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, orig, 0) }
                }
            }
        }
        previousMusicVolume = null
        previousAlarmVolume = null
    }

    private fun stopMedia() {
        runCatching {
            // Errors from stop or release are ignored, and the field is cleared either way.
            mediaPlayer?.stop()
            mediaPlayer?.release()
        }
        mediaPlayer = null
    }

    /**
     * These hold the stream volumes from before the first raise; null means nothing is saved.
     */
    private var previousMusicVolume: Int? = null
    private var previousAlarmVolume: Int? = null

    fun ensureAudibleVolume(ctx: Context) {
        if (!Prefs.alarmAutoVolume) return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            val maxMusic = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val curMusic = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxAlarm = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            val curAlarm = am.getStreamVolume(AudioManager.STREAM_ALARM)

            // Example: a target of 50 with a max of 15 gives 7.5, which rounds to 8. Targets below
            // 30 are treated as 30, and the result is at least 1.
            val targetPercent = Prefs.alarmTargetVolumePercent.coerceIn(30, 100)
            val targetMusic = (maxMusic * (targetPercent / 100.0)).roundToInt().coerceIn(1, maxMusic)
            val targetAlarm = (maxAlarm * (targetPercent / 100.0)).roundToInt().coerceIn(1, maxAlarm)

            // The volumes are saved only once per alarm, so repeated playAlarm calls do not
            // overwrite the originals with the raised levels.
            if (previousMusicVolume == null) previousMusicVolume = curMusic
            if (previousAlarmVolume == null) previousAlarmVolume = curAlarm

            // Pastikan stream tidak dibisukan
            runCatching { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0) }
            runCatching { am.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0) }

            // Kunci target minimum volume
            if (curMusic < targetMusic) {
                runCatching { am.setStreamVolume(AudioManager.STREAM_MUSIC, targetMusic, 0) }
            }
            if (curAlarm < targetAlarm) {
                runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, targetAlarm, 0) }
            }
        } catch (e: Exception) {}
    }
}
