/*
 * Appends each sample as one CSV row to a time-stamped file in the app's external "logs" folder.
 * create() returns null if the file cannot be opened. write() buffers rows and flushes every 20.
 * close() flushes what remains.
 */
package com.seltanex.app.obd

import android.content.Context

import com.seltanex.app.core.PidSample

import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tulis setiap PidSample ke fail CSV dalam storan app.
 * Format: timestamp,pid,name,value
 */
class CsvLogger private constructor(private val out: BufferedWriter) : Closeable {

    companion object {
        fun create(ctx: Context): CsvLogger? = try {
            val dir = File(ctx.getExternalFilesDir(null), "logs")
            dir.mkdirs()
            // The stamp only goes down to seconds. Two loggers created in the same second share a
            // file name, and the later one truncates the earlier one's file.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(dir, "obd_$stamp.csv")
            val w = file.writer(Charsets.UTF_8).buffered()
            CsvLogger(w)
        } catch (e: Exception) {
            null
        }
    }

    private var count = 0
    fun write(sample: PidSample) {
        val name = Pids.byPid(sample.pid)?.name ?: sample.pid
        out.append("${sample.ts},${sample.pid},$name,")
        // Locale.US forces a dot as the decimal separator, so 12.3456 becomes "12.346" and adds no
        // extra comma to the row.
        out.append(String.format(Locale.US, "%.3f", sample.value))
        out.append('\n')
        count++
        // flush setiap 20 baris
        if (count % 20 == 0) out.flush()
    }

    override fun close() {
        try { out.flush() } catch (_: Throwable) {}
        try { out.close() } catch (_: Throwable) {}
    }
}
