package com.seltanex.app.obd

import java.io.IOException

/**
 * Utilitas parsing respons ELM327 murni (tanpa Android/Bluetooth).
 */
object ObdParser {

    /**
     * Respons ELM327 yang BUKAN data nyata: tidak ada data, koneksi gagal,
     * atau scan dihentikan. Diperlakukan sebagai "sinyal tak ada", bukan angka nol.
     */
    fun isNoData(response: String): Boolean =
        response.contains("NO DATA", true) ||
        response.contains("UNABLE TO CONNECT", true) ||
        response.contains("STOPPED", true)

    /**
     * Header respons yang diharapkan untuk request tertentu:
     *  - Positif = kode mode + 0x40, diikuti sisa request.
     *  - Untuk mode 01 juga diterima header "61" diikuti sisa request.
     */
    fun headersFor(requestHex: String): List<String> {
        // Removing spaces makes "01 0C" and "010C" produce the same headers.
        val r = requestHex.replace(" ", "").uppercase()
        if (r.length < 2) return emptyList()
        val mode = r.substring(0, 2).toIntOrNull(16) ?: return emptyList()
        // Worked example: "010C" gives mode 0x01, so 0x41 yields "410C". A non-hex mode returns an
        // empty list.
        val positive = String.format("%02X", mode + 0x40) + r.substring(2)
        // Mode 01 also accepts "61" plus the rest, so "010C" yields "610C" as well.
        val legacy01 = if (mode == 0x01) "61" + r.substring(2) else null
        return listOfNotNull(positive, legacy01)
    }

    /**
     * Cari respons: bersihkan spasi, potong prefix "nomor baris:" (format multi-frame),
     * lalu kembalikan byte-byte DATA setelah header yang pertama cocok. Return null bila tak cocok.
     */
    @Throws(IOException::class)
    fun hexBytes(response: String, target: String): IntArray? {
        val r = target.replace(" ", "").uppercase()
        val headers = buildList {
            addAll(headersFor(r))
            // The raw request is added last, so derived headers win when both match a line.
            add(r)   // fallback: request itu sendiri sebagai header
        }
        // Only the first matching line is used; later frames are ignored.
        return hexBytesAll(response, headers).firstOrNull()
    }

    /**
     * Kumpulkan byte DATA dari semua baris respons yang memuat salah satu header.
     */
    @Throws(IOException::class)
    fun hexBytesAll(response: String, header: String): List<IntArray> =
        hexBytesAll(response, listOf(header))

    @Throws(IOException::class)
    fun hexBytesAll(response: String, headers: List<String>): List<IntArray> {
        val out = mutableListOf<IntArray>()
        for (line in response.split('\n')) {
            var s = line.replace(" ", "").uppercase()
            // Only a one-character frame index before ':' is removed.
            if (s.length > 2 && s[1] == ':') s = s.substring(2)   // buang prefix "0:"
            for (h in headers) {
                // A header may sit anywhere in the line, and anything before it is discarded. The
                // break ensures each line yields at most one array.
                val idx = s.indexOf(h)
                if (idx >= 0) {
                    val data = s.substring(idx + h.length)
                    // Lines with less than one data byte after the header are dropped.
                    toBytes(data)?.let { out.add(it) }
                    break
                }
            }
        }
        return out
    }

    /** Hex string → IntArray byte. Null bila lebih pendek dari 1 byte. */
    @Throws(IOException::class)
    fun toBytes(hex: String): IntArray? {
        // Non-hex characters, including lowercase, are dropped. An odd trailing nibble is ignored:
        // "4A5" gives [0x4A].
        val clean = hex.filter { it in '0'..'9' || it in 'A'..'F' }
        if (clean.length < 2) return null
        return IntArray(clean.length / 2) { k ->
            clean.substring(k * 2, k * 2 + 2).toIntOrNull(16) ?: return null
        }
    }

    /** Byte array → ASCII teks, lewati byte non-printable. */
    fun ascii(bytes: IntArray, start: Int = 0, max: Int = Int.MAX_VALUE): String = buildString {
        var i = start
        // max counts characters appended, not bytes scanned, so skipped bytes do not use up the
        // limit.
        while (i < bytes.size && length < max) {
            val c = bytes[i]
            if (c in 32..126) append(c.toChar())
            i++
        }
    }
}
