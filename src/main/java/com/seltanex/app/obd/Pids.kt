/*
 * Maps OBD PID ids to definitions that carry a request string and a decoder turning response data
 * bytes into a number. There is one standard mode 01 catalog and a small Nissan set that overrides
 * some ids with mode 22 requests. Callers pick a catalog through the protocol string read from
 * Prefs on every call. The list builders and find switch on that string, while standard(pid)
 * always uses the mode 01 catalog. User-defined CustomPid entries are turned into the same PidDef
 * shape, so callers treat built-in and custom PIDs alike.
 */
package com.seltanex.app.obd

import com.seltanex.app.core.CustomPid
import com.seltanex.app.core.Prefs

/**
 * Katalog PID OBD-II mode 01 beserta decoder-nya. Decoder menerima byte data
 * respons dan mengembalikan nilai, atau null bila respons tidak cukup data.
 */
object Pids {

    /**
     * Builds the request by prefixing the mode, so pid "0C" is sent as "010C".
     */
    private fun std(pid: String, name: String, unit: String, min: Double, max: Double,
                    decimals: Int, f: (IntArray) -> Double?) =
        PidDef(pid, name, unit, min, max, decimals, "01$pid", f)

    /**
     * Decoders return null when fewer than n data bytes arrived, including an empty array; extra
     * trailing bytes are ignored.
     */
    private fun ok(b: IntArray, n: Int) = b.size >= n

    /**
     * Two-byte values are read big-endian as b[0]*256+b[1]. For example, 0C with bytes 26 and 248
     * gives (6656+248)/4 = 1726 rpm, and 06 with byte 128 gives 128/1.28-100 = 0 %. This list
     * holds 39 entries.
     */
    private val standard: List<PidDef> = listOf(
        std("04", "Beban mesin", "%", 0.0, 100.0, 0) { b -> if (ok(b,1)) b[0]*100.0/255.0 else null },
        std("05", "Suhu coolant", "°C", -40.0, 150.0, 0) { b -> if (ok(b,1)) b[0]-40.0 else null },
        std("06", "STFT bank 1", "%", -100.0, 100.0, 0) { b -> if (ok(b,1)) b[0]/1.28-100.0 else null },
        std("07", "LTFT bank 1", "%", -100.0, 100.0, 0) { b -> if (ok(b,1)) b[0]/1.28-100.0 else null },
        std("0A", "Tekanan bahan bakar", "kPa", 0.0, 765.0, 0) { b -> if (ok(b,1)) b[0]*3.0 else null },
        std("0B", "MAP", "kPa", 0.0, 255.0, 0) { b -> if (ok(b,1)) b[0].toDouble() else null },
        std("0C", "Putaran mesin", "rpm", 0.0, 8000.0, 0) { b -> if (ok(b,2)) (b[0]*256+b[1])/4.0 else null },
        std("0D", "Kecepatan", "km/h", 0.0, 220.0, 0) { b -> if (ok(b,1)) b[0].toDouble() else null },
        std("0E", "Waktu pengapian", "°", -64.0, 64.0, 1) { b -> if (ok(b,1)) b[0]/2.0-64.0 else null },
        std("0F", "Suhu udara masuk", "°C", -40.0, 120.0, 0) { b -> if (ok(b,1)) b[0]-40.0 else null },
        std("10", "MAF", "g/s", 0.0, 655.0, 1) { b -> if (ok(b,2)) (b[0]*256+b[1])/100.0 else null },
        std("11", "Gas (throttle)", "%", 0.0, 100.0, 0) { b -> if (ok(b,1)) b[0]*100.0/255.0 else null },
        std("14", "O2 B1S1", "V", 0.0, 1.3, 2) { b -> if (ok(b,1)) b[0]/200.0 else null },
        std("15", "O2 B1S2", "V", 0.0, 1.3, 2) { b -> if (ok(b,1)) b[0]/200.0 else null },
        std("16", "O2 B1S3", "V", 0.0, 1.3, 2) { b -> if (ok(b,1)) b[0]/200.0 else null },
        std("17", "O2 B1S4", "V", 0.0, 1.3, 2) { b -> if (ok(b,1)) b[0]/200.0 else null },
        std("18", "O2 B2S1", "V", 0.0, 1.3, 2) { b -> if (ok(b,1)) b[0]/200.0 else null },
        std("19", "O2 B2S2", "V", 0.0, 1.3, 2) { b -> if (ok(b,1)) b[0]/200.0 else null },
        std("1A", "O2 B2S3", "V", 0.0, 1.3, 2) { b -> if (ok(b,1)) b[0]/200.0 else null },
        std("1B", "O2 B2S4", "V", 0.0, 1.3, 2) { b -> if (ok(b,1)) b[0]/200.0 else null },
        std("1F", "Waktu mesin", "s", 0.0, 65535.0, 0) { b -> if (ok(b,2)) (b[0]*256+b[1]).toDouble() else null },
        std("21", "Jarak dengan MIL", "km", 0.0, 65535.0, 0) { b -> if (ok(b,2)) (b[0]*256+b[1]).toDouble() else null },
        std("2F", "Level bahan bakar", "%", 0.0, 100.0, 0) { b -> if (ok(b,1)) b[0]*100.0/255.0 else null },
        std("31", "Jarak sejak reset", "km", 0.0, 65535.0, 0) { b -> if (ok(b,2)) (b[0]*256+b[1]).toDouble() else null },
        std("33", "Tekanan baro", "kPa", 0.0, 255.0, 0) { b -> if (ok(b,1)) b[0].toDouble() else null },
        std("3C", "Suhu katalis B1S1", "°C", -40.0, 1200.0, 0) { b -> if (ok(b,2)) (b[0]*256+b[1])/10.0-40.0 else null },
        std("3D", "Suhu katalis B1S2", "°C", -40.0, 1200.0, 0) { b -> if (ok(b,2)) (b[0]*256+b[1])/10.0-40.0 else null },
        std("42", "Tegangan modul", "V", 0.0, 20.0, 2) { b -> if (ok(b,2)) (b[0]*256+b[1])/1000.0 else null },
        std("43", "Beban absolut", "%", 0.0, 100.0, 1) { b -> if (ok(b,2)) (b[0]*256+b[1])*100.0/255.0 else null },
        std("44", "Lambda", "λ", 0.0, 2.0, 2) { b -> if (ok(b,2)) (b[0]*256+b[1])/32768.0 else null },
        std("45", "Gas relatif", "%", 0.0, 100.0, 0) { b -> if (ok(b,1)) b[0]*100.0/255.0 else null },
        std("46", "Suhu ambient", "°C", -40.0, 120.0, 0) { b -> if (ok(b,1)) b[0]-40.0 else null },
        std("47", "Gas B", "%", 0.0, 100.0, 0) { b -> if (ok(b,1)) b[0]*100.0/255.0 else null },
        std("49", "Pedal gas D", "%", 0.0, 100.0, 0) { b -> if (ok(b,1)) b[0]*100.0/255.0 else null },
        std("4A", "Pedal gas E", "%", 0.0, 100.0, 0) { b -> if (ok(b,1)) b[0]*100.0/255.0 else null },
        std("5C", "Suhu oli mesin", "°C", -40.0, 210.0, 0) { b -> if (ok(b,1)) b[0]-40.0 else null },
        std("5E", "Laju bahan bakar", "L/h", 0.0, 3300.0, 2) { b -> if (ok(b,2)) (b[0]*256+b[1])/20.0 else null },
        std("62", "Torsi mesin", "%", -125.0, 130.0, 0) { b -> if (ok(b,1)) b[0]-125.0 else null },
        std("63", "Torsi referensi", "Nm", 0.0, 65535.0, 0) { b -> if (ok(b,2)) (b[0]*256+b[1]).toDouble() else null }
    )

    /** PID khusus Nissan (mode 22). */
    private val nissanC24 = listOf(
        PidDef("05", "Suhu coolant", "°C", -40.0, 150.0, 0, "221101") { b -> if (ok(b,1)) b[0]-50.0 else null },
        PidDef("0C", "Putaran mesin", "rpm", 0.0, 8000.0, 0, "221201") { b -> if (ok(b,2)) (b[0]*256+b[1])*12.5 else null },
        PidDef("0D", "Kecepatan", "km/h", 0.0, 220.0, 0, "221102") { b -> if (ok(b,1)) b[0]*2.0 else null },
        PidDef("11", "Gas (throttle)", "%", 0.0, 100.0, 0, "221103") { b -> if (ok(b,1)) b[0]*100.0/255.0 else null },
        PidDef("04", "Beban mesin", "%", 0.0, 100.0, 0, "221106") { b -> if (ok(b,1)) b[0]*100.0/255.0 else null },
        PidDef("0F", "Suhu udara masuk", "°C", -40.0, 120.0, 0, "22110A") { b -> if (ok(b,1)) b[0]-50.0 else null }
    )
    /**
     * Built once on first use and keyed by pid. Because the Nissan entries are put after the
     * standard ones, ids like "0C" resolve to the mode 22 definition.
     */
    private val nissanById by lazy {
        (standard.associateBy { it.pid }.toMutableMap()).apply {
            // PID Nissan menimpa standard bila id sama; PID unik Nissan ditambahkan.
            nissanC24.forEach { put(it.pid, it) }
            // This runs lazily after object init, so battery has already been assigned even though
            // it is declared below.
            put("ATRV", battery)
        }
    }

    /** Tegangan aki (perintah ELM ATRV; tak ada pada mode 01). */
    val battery = PidDef("ATRV", "Tegangan aki", "V", 8.0, 16.0, 1, "ATRV") { null }

    /** Sama dengan [allForCurrentProtocol]. */
    val all: List<PidDef>
        get() = allForCurrentProtocol()

    /**
     * Daftar PID untuk protokol aktif. Protokol Nissan (atau bila konfigurasi
     * tak terbaca): PID standar yang tak ada di katalog Nissan + PID mode 22 Nissan.
     */
    fun allForCurrentProtocol(): List<PidDef> {
        // The protocol is re-read on every call rather than cached, so a config change takes
        // effect on the next call. Any failure while reading it selects the Nissan branch.
        val nissan = try { Prefs.config().protocol.startsWith("NISSAN") } catch (e: Throwable) { true }
        if (nissan) {
            // All six Nissan ids (04, 05, 0C, 0D, 11, 0F) also exist in standard, so each one is
            // replaced rather than duplicated.
            val nissanIds = nissanC24.map { it.pid }
            val base = standard.filterNot { it.pid in nissanIds }
            // Order is battery first, then the 33 remaining standard PIDs, then the 6 Nissan ones,
            // giving 40 entries. This is the same count as the standard branch but in a different
            // order.
            return listOf(battery) + (base + nissanC24)
        }
        return listOf(battery) + standard
    }

    /** Cari PID di katalog protokol aktif. */
    fun byPid(pid: String): PidDef? = find(pid)

    /**
     * Unlike nissanById, this map ignores the protocol, and it still resolves "ATRV" to battery.
     */
    private val byId by lazy { (standard + battery).associateBy { it.pid } }

    /** PID mode 01 (katalog standar), apa pun protokolnya — untuk data freeze frame mode 02. */
    fun standard(pid: String): PidDef? = byId[pid]

    /** Daftar PID protokol aktif ditambah PID buatan pengguna. */
    fun allWithCustom(custom: List<CustomPid>): List<PidDef> =
        allForCurrentProtocol() + custom.map { fromCustom(it) }

    /**
     * The built-in catalog always wins. A custom PID whose id matches a catalog id is never
     * returned here, and among duplicate custom ids the first one in the list wins. byPid passes
     * no customs, so it can only return built-in entries.
     */
    fun find(pid: String, custom: List<CustomPid> = emptyList()): PidDef? {
        val nissan = try { Prefs.config().protocol.startsWith("NISSAN") } catch (e: Throwable) { true }
        // On Nissan, lookups of overridden ids return the mode 22 definition and its decoder, for
        // example coolant decoded as b[0]-50 instead of b[0]-40.
        val catalog = if (nissan) nissanById else byId
        catalog[pid]?.let { return it }
        // A new PidDef is built on each hit, so the result is not cached.
        return custom.firstOrNull { it.id == pid }?.let { fromCustom(it) }
    }

    /**
     * Spaces are stripped and letters uppercased, so "22 11 01" becomes "221101". The decoder
     * passes c.formula and the response bytes to Expr.eval each time a response is decoded.
     */
    fun fromCustom(c: CustomPid) = PidDef(
        pid = c.id, name = c.name, unit = c.unit,
        min = c.min, max = c.max, decimals = c.decimals,
        request = c.request.replace(" ", "").uppercase()
    ) { b -> Expr.eval(c.formula, b) }
}
