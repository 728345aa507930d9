/*
 * Turns OBD trouble codes into readable text: a fixed lookup table gives an Indonesian description
 * for each known code, and a fallback sentence covers any other code. The code is also sorted into
 * a category by its first letter, and a pair of raw response bytes is decoded into the standard
 * five-character code. The decoded output uses uppercase letters and hex digits, which is the form
 * the table keys use, so it can go straight into the lookup and the category check. All state is
 * the read-only table, so calls can come in any order.
 */
package com.seltanex.app.obd

/**
 * Database kode DTC bawaan untuk didekode secara lokal.
 *
 * Berisi kode generik P0xxx dan beberapa kode U (komunikasi). Kode yang tidak ada
 * di sini dilaporkan dengan pesan fallback dari [describe].
 */
object DtcDatabase {

    /**
     * Lookup is an exact, case-sensitive string match, so a key only hits when written like
     * decode's output (for example "P0133"); lowercase input or input with spaces gets the
     * fallback text from describe.
     */
    private val map: Map<String, String> = mapOf(
        // P00xx — camshaft & pemanas O2
        "P0010" to "Sirkuit aktuator camshaft bank 1",
        "P0011" to "Waktu camshaft terlalu maju bank 1",
        "P0012" to "Waktu camshaft terlalu mundur bank 1",
        "P0016" to "Korelasi posisi crankshaft/camshaft bank 1",
        "P0030" to "Sirkuit pemanas O2 bank 1 sensor 1",
        "P0031" to "Pemanas O2 bank 1 sensor 1 — tegangan rendah",
        "P0032" to "Pemanas O2 bank 1 sensor 1 — tegangan tinggi",
        "P0036" to "Sirkuit pemanas O2 bank 1 sensor 2",
        "P0037" to "Pemanas O2 bank 1 sensor 2 — tegangan rendah",
        "P0038" to "Pemanas O2 bank 1 sensor 2 — tegangan tinggi",

        // P01xx — udara/sensor suhu/throttle
        "P0100" to "Sirkuit MAF — gangguan",
        "P0101" to "MAF — jangkauan/performa",
        "P0102" to "MAF — sinyal rendah",
        "P0103" to "MAF — sinyal tinggi",
        "P0110" to "Sirkuit sensor suhu udara masuk",
        "P0111" to "Sensor suhu udara masuk — jangkauan",
        "P0112" to "Sensor suhu udara masuk — sinyal rendah",
        "P0113" to "Sensor suhu udara masuk — sinyal tinggi",
        "P0115" to "Sirkuit sensor suhu coolant",
        "P0116" to "Sensor suhu coolant — jangkauan",
        "P0117" to "Sensor suhu coolant — sinyal rendah",
        "P0118" to "Sensor suhu coolant — sinyal tinggi",
        "P0120" to "Sirkuit sensor posisi throttle",
        "P0121" to "Sensor posisi throttle — jangkauan",
        "P0122" to "Sensor posisi throttle — sinyal rendah",
        "P0123" to "Sensor posisi throttle — sinyal tinggi",
        "P0125" to "Suhu coolant tidak cukup untuk closed loop",
        "P0128" to "Termostat coolant di bawah suhu regulasi",

        // P013x–P015x — oxygen sensor
        "P0130" to "Sirkuit O2 sensor bank 1 sensor 1",
        "P0131" to "O2 B1S1 — tegangan rendah",
        "P0132" to "O2 B1S1 — tegangan tinggi",
        "P0133" to "O2 B1S1 — respons lambat",
        "P0134" to "O2 B1S1 — tidak ada aktivitas",
        "P0135" to "Sirkuit pemanas O2 B1S1",
        "P0136" to "Sirkuit O2 sensor bank 1 sensor 2",
        "P0137" to "O2 B1S2 — tegangan rendah",
        "P0138" to "O2 B1S2 — tegangan tinggi",
        "P0141" to "Sirkuit pemanas O2 B1S2",
        "P0150" to "Sirkuit O2 sensor bank 2 sensor 1",

        // P017x — fuel trim
        "P0170" to "Fuel trim bank 1 — gangguan",
        "P0171" to "Campuran terlalu kurus bank 1",
        "P0172" to "Campuran terlalu kaya bank 1",
        "P0174" to "Campuran terlalu kurus bank 2",
        "P0175" to "Campuran terlalu kaya bank 2",

        // P02xx — injektor
        "P0200" to "Sirkuit injektor — gangguan",
        "P0201" to "Sirkuit injektor silinder 1",
        "P0202" to "Sirkuit injektor silinder 2",
        "P0203" to "Sirkuit injektor silinder 3",
        "P0204" to "Sirkuit injektor silinder 4",
        "P0230" to "Sirkuit primer pompa bahan bakar",

        // P03xx — misfire, knock, posisi
        "P0300" to "Misfire acak/banyak silinder",
        "P0301" to "Misfire silinder 1",
        "P0302" to "Misfire silinder 2",
        "P0303" to "Misfire silinder 3",
        "P0304" to "Misfire silinder 4",
        "P0325" to "Sirkuit sensor ketukan (knock sensor)",
        "P0335" to "Sirkuit sensor posisi crankshaft",
        "P0340" to "Sirkuit sensor posisi camshaft",
        "P0350" to "Sirkuit koil pengapian",

        // P04xx — EGR, katalis, EVAP
        "P0400" to "Aliran EGR — gangguan",
        "P0401" to "Aliran EGR tidak memadai",
        "P0402" to "Aliran EGR berlebih",
        "P0420" to "Efisiensi katalis di bawah ambang bank 1",
        "P0430" to "Efisiensi katalis di bawah ambang bank 2",
        "P0440" to "Sistem EVAP — gangguan",
        "P0442" to "Kebocoran kecil sistem EVAP",
        "P0443" to "Sirkuit katup purge EVAP",
        "P0446" to "Sirkuit katup ventilasi EVAP",
        "P0455" to "Kebocoran besar sistem EVAP",
        "P0456" to "Kebocoran sangat kecil sistem EVAP",

        // P05xx — kecepatan, idle, tegangan
        "P0500" to "Sensor kecepatan kendaraan",
        "P0505" to "Sistem kontrol idle",
        "P0506" to "RPM idle lebih rendah dari target",
        "P0507" to "RPM idle lebih tinggi dari target",
        "P0560" to "Tegangan sistem — gangguan",
        "P0562" to "Tegangan sistem rendah",
        "P0563" to "Tegangan sistem tinggi",

        // P06xx — komunikasi modul
        "P0600" to "Gangguan jalur komunikasi serial",
        "P0601" to "Checksum memori modul kontrol",
        "P0605" to "Kesalahan ROM modul kontrol",

        // P07xx/P08xx — transmisi
        "P0705" to "Sirkuit sensor posisi transmisi",
        "P0715" to "Sensor kecepatan input/turbin transmisi",
        "P0720" to "Sensor kecepatan output transmisi",
        "P0730" to "Rasio gigi tidak benar",
        "P0740" to "Sirkuit torque converter clutch",
        "P0745" to "Solenoid kontrol tekanan A",
        "P0750" to "Solenoid shift A",
        "P0755" to "Solenoid shift B",
        "P0775" to "Solenoid kontrol tekanan B",
        "P0840" to "Sensor tekanan oli transmisi A",
        "P0841" to "Sensor tekanan oli transmisi A — jangkauan",
        "P0868" to "Tekanan oli transmisi rendah",

        // U — komunikasi
        "U0100" to "Kehilangan komunikasi dengan ECM/PCM",
        "U0101" to "Kehilangan komunikasi dengan TCM",
        "U0121" to "Kehilangan komunikasi dengan modul ABS"
    )

    /** Deskripsi DTC, atau fallback bila tak dikenal. */
    fun describe(code: String): String =
        map[code] ?: "Kode $code tidak ada di database — rujuk manual servis atau alat CONSULT"

    /** Kategori dari huruf depan (P/C/B/U). */
    fun category(code: String): String = when (code.firstOrNull()) {
        'P' -> "Powertrain"
        'B' -> "Body"
        'C' -> "Chassis"
        'U' -> "Jaringan"
        else -> "—"
    }

    /** Dekode 2 byte mentah jadi kode DTC standar (mis. "04 71" → "P0471"). */
    fun decode(bytes: IntArray): String? {
        // Only the first two entries are read; any further entries in the array are ignored, and
        // an array of fewer than two entries yields null.
        if (bytes.size < 2) return null
        val b1 = bytes[0]; val b2 = bytes[1]
        // A zero pair yields null instead of producing the string "P0000".
        if (b1 == 0 && b2 == 0) return null
        // The top two bits of the first byte pick the system letter: 00 gives P, 01 gives C, 10
        // gives B and 11 gives U. For example, 0xC1 is 1100 0001, so its top bits 11 give 'U'.
        val letter = when ((b1 shr 6) and 0x03) {
            0 -> 'P'; 1 -> 'C'; 2 -> 'B'; else -> 'U'
        }
        // Bits 5–4 of the first byte form the first digit, which can only be 0–3. For 0xC1,
        // shifting right by 4 gives 0xC, and masking with 3 gives 0.
        val d1 = (b1 shr 4) and 0x03
        // The low nibble of the first byte and both nibbles of the second byte each give one digit
        // from 0 to 15. These digits are later printed in hex, so 10–15 appear as A–F.
        val d2 = b1 and 0x0F
        val d3 = (b2 shr 4) and 0x0F
        val d4 = b2 and 0x0F
        // Worked example: bytes 0x01, 0x33 give letter P, d1 = 0, d2 = 1, d3 = 3 and d4 = 3, so
        // the result is "P0133". Bytes 0xC1, 0x00 give "U0100".
        return "%c%d%X%X%X".format(letter, d1, d2, d3, d4)
    }
}
