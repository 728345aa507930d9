package com.seltanex.app.obd

import com.seltanex.app.core.Dtc
import java.io.IOException
import java.util.Locale

/**
 * Operasi diagnostik: info ECU, DTC, freeze frame, readiness, PID didukung, scan VIN dan
 * informasi kalibrasi, serta clear codes.
 *
 * Parsing dilakukan dengan [ObdParser].
 */
class Scanner(private val client: Elm327Client) {

    /** Informasi umum: chip adaptor, protokol aktif, tegangan, VIN, CalID, CVN. */
    fun info(): String = buildString {
        // Each query falls back to "?" on failure, so one failing command does not abort the rest
        // of the summary.
        val ati = runCatching { client.command("ATI", 3000) }.getOrNull() ?: "?"
        appendLine("ELM327  : ${ati.trim()}")
        val desc = runCatching { client.command("AT@1", 3000) }.getOrNull() ?: "?"
        appendLine("Deskripsi: ${desc.trim()}")
        val proto = runCatching { client.command("ATDP", 4000) }.getOrNull() ?: "?"
        appendLine("Protokol : ${proto.trim()}")
        val volt = client.batteryVoltage()?.let { "%.1f V".format(Locale.US, it) } ?: "?"
        appendLine("Tegangan : $volt")

        // A failing or blank result omits the line entirely.
        runCatching { vin() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?.let { appendLine("VIN      : $it") }
        runCatching { calId() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?.let { appendLine("CalID    : $it") }
        runCatching { cvn() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?.let { appendLine("CVN      : $it") }
    }.trimEnd()

    /** Baca DTC. [mode] "03" (tersimpan), "07" (pending), "0A" (permanen). */
    fun readDtcs(mode: String): List<Dtc> {
        val resp = client.command(mode, 5000)
        // The reply service byte is the mode plus 0x40 (03→43, 07→47, 0A→4A). Any mode not listed
        // here is matched against 43.
        val suffix = when (mode) { "07" -> "47"; "0A" -> "4A"; else -> "43" }
        val out = ArrayList<Dtc>()
        for (payload in ObdParser.hexBytesAll(resp, suffix)) {
            if (payload.isEmpty()) continue
            // Beberapa ECU menambahkan byte jumlah-DTC pada respons 43; lewati jika ada.
            val start = if (payload.size % 2 == 1 && payload[0] * 2 + 1 <= payload.size) 1 else 0
            var i = start
            while (i + 1 < payload.size) {
                val hi = payload[i]; val lo = payload[i + 1]
                // A 00 00 pair is skipped, not decoded.
                if (hi == 0 && lo == 0) { i += 2; continue }
                // The first pair that cannot be decoded ends this payload, but later payloads are
                // still read.
                val code = DtcDatabase.decode(intArrayOf(hi, lo)) ?: break
                out.add(Dtc(code, DtcDatabase.describe(code)))
                i += 2
            }
        }
        // The same code reported more than once is kept only once, at its first position.
        return out.distinctBy { it.code }
    }

    fun formatDtcs(title: String, list: List<Dtc>): String = buildString {
        appendLine("$title: ${list.size} kode")
        if (list.isEmpty()) append("Tidak ada kode.")
        else list.forEach { appendLine("${it.code}  —  ${it.description}") }
    }.trimEnd()

    /** Lampu MIL + status readiness monitor (respons PID 01). */
    fun readiness(): String {
        val resp = client.command("0101", 5000)
        val d = ObdParser.hexBytes(resp, "4101")
            ?: return "Tidak ada respons 01 01.\nMentah: $resp"
        if (d.size < 4) return "Respons tidak lengkap: ${d.joinToString(" ") { "%02X".format(it) }}"
        val a = d[0]; val b = d[1]; val c = d[2]; val e = d[3]
        // Byte A carries MIL in bit 7 and the code count in bits 0–6, so 0x83 means MIL on with 3
        // codes.
        val mil = (a and 0x80) != 0
        val dtcCount = a and 0x7F
        return buildString {
            appendLine("Lampu MIL (check engine): ${if (mil) "MENYALA" else "mati"}")
            appendLine("Jumlah DTC tersimpan: $dtcCount")
            appendLine("Byte mentah: ${d.joinToString(" ") { "%02X".format(it) }}")
            appendLine()
            appendLine("Monitor kontinu & emisi:")
            // Byte B bits 0-2 say the continuous monitors are supported and bits 4-6 that they have
            // not completed.
            val groupNames = listOf(
                0 to "Misfire", 1 to "Sistem bahan bakar", 2 to "Komponen menyeluruh",
            )
            var any = false
            for ((bit, name) in groupNames) {
                val supported = (b shr bit) and 1 == 1
                if (!supported) continue
                any = true
                val incomplete = (b shr (bit + 4)) and 1 == 1
                appendLine("  $name: ${if (incomplete) "BELUM selesai" else "selesai"}")
            }
            // Byte C says which other monitors are supported; a set bit in the fourth byte means
            // that monitor has not completed. It uses the same bit index as its support bit.
            val otherMonitorNames = listOf(0 to "Catalyst", 1 to "Heated catalyst", 2 to "EVAP", 3 to "Secondary air",
                5 to "Sensor O2", 6 to "Pemanas O2", 7 to "EGR/VVT")
            for ((bit, name) in otherMonitorNames) {
                val monitored = (c shr bit) and 1 == 1
                if (!monitored) continue
                any = true
                val incomplete = (e shr bit) and 1 == 1
                appendLine("  $name: ${if (incomplete) "BELUM selesai" else "selesai"}")
            }
            if (!any) appendLine("  (bitmap monitor tidak melaporkan monitor)")
        }.trimEnd()
    }

    /** Daftar PID yang didukung via PID 00,20,40,... bitmap. */
    fun supportedPids(): List<String> {
        val supported = ArrayList<String>()
        val checkPoints = listOf("00", "20", "40", "60", "80", "A0", "C0", "E0")
        for (base in checkPoints) {
            val baseVal = base.toInt(16)
            val resp = client.command("01$base", 4000)
            val d = ObdParser.hexBytes(resp, "41$base") ?: continue
            if (d.size < 4) continue
            for (i in 0 until 32) {
                // Bits are read MSB-first, so i=9 tests bit 6 of d[1] and maps to base+10.
                if ((d[i / 8] shr (7 - (i % 8))) and 1 == 1) {
                    val pid = baseVal + 1 + i  // bit 0 = pid base+1, dst.
                    // Bit 31 of each page maps to a PID that is a multiple of 0x20 (the next entry
                    // in checkPoints), so it is left out of the list. For example, base 20 with
                    // i=31 gives PID 0x40, which is skipped.
                    if (pid % 32 != 0) supported.add("%02X".format(pid))
                }
            }
        }
        return supported
    }

    fun supportedPidsText(): String {
        val pids = supportedPids()
        if (pids.isEmpty()) return "Tidak ada PID yang dilaporkan (ECU tidak merespons 01 00)."
        val sb = StringBuilder("PID didukung: ${pids.size}\n")
        for (hex in pids) {
            val def = Pids.byPid(hex)
            sb.appendLine(String.format("%-4s %s", hex, def?.name ?: "(parameter 0x$hex)"))
        }
        return sb.toString().trimEnd()
    }

    /** Data freeze frame (mode 02): DTC pemicu + nilai PID. */
    fun freezeFrame(): String = buildString {
        // Nomor frame dan bitmap PID yang didukung
        val r0 = client.command("020000", 4000)
        val d0 = ObdParser.hexBytes(r0, "4200")
            ?: return "Freeze frame tidak tersedia.\nMentah: $r0"
        if (d0.isEmpty()) return "Freeze frame tidak tersedia."
        val frame = d0[0]
        // The first byte is the frame number and the next four bytes are the support bitmap. With
        // fewer than five bytes, the bitmap is empty and every candidate is tried.
        val bitmap = if (d0.size >= 5) d0.copyOfRange(1, 5) else IntArray(0)

        val rd = client.command("020200", 4000)
        val dd = ObdParser.hexBytes(rd, "4202")
        if (dd != null && dd.size >= 3) {
            // dd[0] is skipped here, and the triggering code is taken from dd[1] and dd[2].
            DtcDatabase.decode(intArrayOf(dd[1], dd[2]))?.let {
                appendLine("DTC pemicu: $it — ${DtcDatabase.describe(it)}")
            }
        }
        appendLine("Frame: $frame")
        appendLine()

        // Baca beberapa PID populer pada frame tsb (gunakan perintah "02 pid frame").
        val candidates = listOf("02", "03", "04", "05", "06", "07", "0B", "0C", "0D", "0F",
            "10", "11", "1F", "21", "2F", "33", "42", "43", "45", "46")
        // Bila bitmap tersedia, hanya baca PID yang ditandai didukung.
        val toRead = if (bitmap.size >= 4) {
            candidates.filter { pidHex ->
                val inPage = pidHex.toInt(16) - 1
                // The page position is PID-1, so 0C maps to bit 4 of bitmap[1]. Candidates above
                // 20 give a position of 32 or more, so when a bitmap is present only candidates 02
                // through 20 can pass.
                inPage in 0 until 32 && (bitmap[inPage / 8] shr (7 - inPage % 8)) and 1 == 1
            }
        } else candidates
        var wrote = false
        for (pid in toRead) {
            // Mode 02 data use the mode 01 scaling, whatever catalog the protocol polls with.
            val def = Pids.standard(pid) ?: continue
            // The frame number is appended as two hex digits, so PID 0C on frame 0 is sent as
            // "020C00".
            val resp = client.command("02$pid${"%02X".format(frame)}", 3000)
            val d = ObdParser.hexBytes(resp, "42$pid") ?: continue
            if (d.size >= 2) {
                // The first payload byte is dropped so compute receives only the PID data bytes.
                val payload = d.copyOfRange(1, d.size)
                val v = def.compute(payload)
                if (v != null) {
                    appendLine("%-22s %8.${def.decimals}f %s".format(Locale.US, def.name, v, def.unit))
                    wrote = true
                }
            }
        }
        if (!wrote) appendLine("(tidak ada data parameter pada freeze frame)")
    }.trimEnd()

    @Throws(IOException::class)
    fun vin(): String {
        val resp = client.command("0902", 8000)
        val lines = ObdParser.hexBytesAll(resp, "4902")
        val raw = collectAscii(lines)
        // Fewer than 11 alphanumeric characters are returned as an empty string. Longer results
        // are cut to 17.
        return raw.takeIf { it.length >= 11 }?.take(17) ?: ""
    }

    @Throws(IOException::class)
    fun calId(): String {
        val resp = client.command("0904", 8000)
        val lines = ObdParser.hexBytesAll(resp, "4904")
        return collectAscii(lines).take(16)
    }

    @Throws(IOException::class)
    fun cvn(): String {
        val resp = client.command("0906", 8000)
        val lines = ObdParser.hexBytesAll(resp, "4906")
        val all = ArrayList<Int>()
        for (l in lines) all.addAll(l.drop(1))
        return all.joinToString("") { "%02X".format(it) }
    }

    /** Gabungkan byte ASCII dari payload (setelah header) lalu ambil karakter alfanumerik. */
    private fun collectAscii(lines: List<IntArray>): String {
        val all = ArrayList<Int>()
        // The first byte of each payload is discarded before the ASCII bytes are joined.
        for (l in lines) all.addAll(l.drop(1))
        // Hanya simpan byte ASCII alfanumerik.
        return all.filter { it in 0x30..0x39 || it in 0x41..0x5A || it in 0x61..0x7A }
            .map { it.toChar() }.joinToString("")
    }

    fun clearCodes(): String {
        val resp = client.command("04", 8000)
        // This is a substring match anywhere in the raw response.
        val ok = resp.contains("44") || resp.contains("OK", ignoreCase = true)
        return if (ok) "Kode DTC dihapus dan status monitor direset.\n\n$resp"
        else "Respons adaptor: $resp"
    }

    /** Eksekusi perintah mentah dari user. */
    fun raw(cmd: String): String = client.commandRaw(cmd, 8000).ifBlank { "(kosong)" }
}
