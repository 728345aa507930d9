/*
 * Stores all app settings in one private SharedPreferences file: adapter connection settings, boot
 * and alarm toggles, dashboard PIDs, alarm rules, custom PIDs, service reminders and odometer
 * data. Simple values are read and written straight through typed properties on each access. Alarm
 * rules, custom PIDs and service items are stored as JSON array strings, parsed once and then kept
 * in in-memory caches. Each save replaces the cache and writes the JSON. init must run before any
 * other member, and it seeds default rules and dashboard PIDs on the first run.
 */
package com.seltanex.app.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object Prefs {
    private const val NAME = "seltanex"
    /**
     * Set only by init; reading any setting before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        // Repeated init calls return early, so later calls neither reopen the file nor repeat the
        // first-run seeding.
        if (::sp.isInitialized) return
        // The application context is used so that this long-lived object does not hold on to an
        // Activity or other short-lived context.
        sp = ctx.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // first_run defaults to true, so seeding happens only when the flag has never been
        // written.
        if (sp.getBoolean("first_run", true)) {
            sp.edit().putBoolean("first_run", false).apply()
            // Writes the default rules and fills rulesCache as well, so the first alarmRules call
            // skips parsing.
            saveAlarmRules(defaultRules())
            // Same PID string as the fallback in dashboardPids, so seeded and unseeded installs
            // show the same dashboard.
            sp.edit().putString("dashboard_pids", "0C,0D,05,ATRV,04,11").apply()
        }
    }

    // --- Config adapter / koneksi ---
    fun config() = ObdConfig(
        adapterType = if (sp.getString("adapter", "bt") == "wifi") AdapterType.WIFI else AdapterType.BLUETOOTH,
        btMac = sp.getString("bt_mac", "") ?: "",
        wifiHost = sp.getString("wifi_host", "192.168.0.10") ?: "192.168.0.10",
        wifiPort = sp.getInt("wifi_port", 35000),
        protocol = sp.getString("protocol", "NISSAN_FC") ?: "NISSAN_FC"
    )
    /**
     * Uses the same keys as config() above. In config, any stored adapter value other than "wifi"
     * reads back as BLUETOOTH, so saving "bt" here round-trips. A key renamed in one function must
     * be renamed in the other.
     */
    fun saveConfig(c: ObdConfig) {
        sp.edit()
            .putString("adapter", if (c.adapterType == AdapterType.WIFI) "wifi" else "bt")
            .putString("bt_mac", c.btMac)
            .putString("wifi_host", c.wifiHost)
            .putInt("wifi_port", c.wifiPort)
            .putString("protocol", c.protocol)
            .apply()
    }
    // --- Boot & Lifecycle ---
    var autoConnect: Boolean
        get() = sp.getBoolean("auto_connect", true); set(v) { sp.edit().putBoolean("auto_connect", v).apply() }
    /**
     * Each of these properties reads and writes SharedPreferences on every access. Setters use
     * apply(), so the write is queued and a later get in the same process already sees the new
     * value.
     */
    var autoStartOnBoot: Boolean
        get() = sp.getBoolean("boot_start", true); set(v) { sp.edit().putBoolean("boot_start", v).apply() }
    // --- Language selection ---
    var appLanguage: String
        get() = sp.getString("app_language", "id") ?: "id"
        set(v) { sp.edit().putString("app_language", v).apply() }
    var languagePromptShown: Boolean
        get() = sp.getBoolean("language_prompt_shown", false)
        set(v) { sp.edit().putBoolean("language_prompt_shown", v).apply() }
    var openDashboardOnBoot: Boolean
        get() = sp.getBoolean("boot_open", false); set(v) { sp.edit().putBoolean("boot_open", v).apply() }
    var keepScreenOn: Boolean
        get() = sp.getBoolean("keep_screen", true); set(v) { sp.edit().putBoolean("keep_screen", v).apply() }
    var soundEnabled: Boolean
        get() = sp.getBoolean("sound", true); set(v) { sp.edit().putBoolean("sound", v).apply() }
    var ttsEnabled: Boolean
        get() = sp.getBoolean("tts", true); set(v) { sp.edit().putBoolean("tts", v).apply() }
    var alarmAutoVolume: Boolean
        get() = sp.getBoolean("alarm_auto_volume", true); set(v) { sp.edit().putBoolean("alarm_auto_volume", v).apply() }
    /**
     * Not clamped here; any Int is stored, and callers are expected to keep it a percentage.
     */
    var alarmTargetVolumePercent: Int
        get() = sp.getInt("alarm_target_volume_percent", 85); set(v) { sp.edit().putInt("alarm_target_volume_percent", v).apply() }
    var alarmRestoreVolume: Boolean
        get() = sp.getBoolean("alarm_restore_volume", true); set(v) { sp.edit().putBoolean("alarm_restore_volume", v).apply() }
    var logEnabled: Boolean
        get() = sp.getBoolean("log", false); set(v) { sp.edit().putBoolean("log", v).apply() }

    // --- PID dashboard (daftar PID yang ditampilkan) ---
    fun dashboardPids(): List<String> {
        // The fallback repeats the first-run default for installs where the key is missing.
        val raw = sp.getString("dashboard_pids", "0C,0D,05,ATRV,04,11") ?: "0C,0D,05,ATRV,04,11"
        // Normalises on read: " 0c, ,0d" becomes ["0C","0D"]. An empty stored string yields an
        // empty list because the single blank piece is filtered out.
        return raw.split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
    }
    fun saveDashboardPids(pids: List<String>) {
        // Written as given with no trimming or uppercasing. dashboardPids normalises the values
        // when they are read back.
        sp.edit().putString("dashboard_pids", pids.joinToString(",")).apply()
    }

    // --- Alarm rules ---
    private const val KEY_RULES = "alarm_rules"
    /**
     * Null until the first alarmRules or saveAlarmRules call. After that it holds the list that
     * callers receive.
     */
    private var rulesCache: MutableList<AlarmRule>? = null

    fun alarmRules(): List<AlarmRule> {
        // Returns the cached list object itself, not a copy.
        if (rulesCache != null) return rulesCache!!
        rulesCache = loadRules()
        return rulesCache!!
    }
    fun saveAlarmRules(list: List<AlarmRule>) {
        // toMutableList makes a new list, so later changes to the caller's list do not reach the
        // cache.
        rulesCache = list.toMutableList()
        sp.edit().putString(KEY_RULES, rulesToJson(list)).apply()
    }
    private fun loadRules(): MutableList<AlarmRule> {
        // No stored rules means the defaults are returned. They already contain both ATRV rules,
        // so nothing is appended and nothing is saved.
        val raw = sp.getString(KEY_RULES, null) ?: return defaultRules().toMutableList()
        // Any parse error, including a missing pid, name, above or threshold field (read with
        // get*), replaces the whole stored list with the defaults instead of dropping only the bad
        // entry.
        val list = try {
            val arr = JSONArray(raw)
            // Constructor arguments are positional. The JSON key "sustain" feeds sustainSeconds,
            // and a missing id gets a new random UUID.
            MutableList(arr.length()) { i -> val o = arr.getJSONObject(i); AlarmRule(o.optString("id", UUID.randomUUID().toString()), o.getString("pid"), o.getString("name"),
                    o.getBoolean("above"), o.getDouble("threshold"), o.optDouble("hysteresis", 0.0),
                    o.optInt("sustain", 0), o.optString("message", ""), o.optBoolean("enabled", true)) }
        } catch (e: Exception) { defaultRules().toMutableList() }

        // Rule lists saved before these rules existed still get both an ATRV below-threshold rule
        // and an ATRV above-threshold rule. Any rule with that pid and direction counts, whatever
        // its threshold.
        val hasAkiLow = list.any { it.pid == "ATRV" && !it.above }
        val hasAkiHigh = list.any { it.pid == "ATRV" && it.above }

        // Tracks whether anything was appended, so the file is rewritten only when the list
        // changed.
        var modified = false
        if (!hasAkiLow) {
            list.add(AlarmRule(pid = "ATRV", name = "Tegangan aki rendah", above = false, threshold = 11.8, hysteresis = 0.3, sustainSeconds = 5, message = "Tegangan aki rendah di bawah 11.8 V — periksa alternator atau aki", enabled = true))
            modified = true
        }
        if (!hasAkiHigh) {
            list.add(AlarmRule(pid = "ATRV", name = "Tegangan aki overcharge", above = true, threshold = 15.0, hysteresis = 0.3, sustainSeconds = 5, message = "Tegangan aki terlalu tinggi di atas 15.0 V — bahaya overcharge alternator", enabled = true))
            modified = true
        }

        // saveAlarmRules also sets rulesCache. alarmRules then assigns this same list again, which
        // keeps both in step.
        if (modified) saveAlarmRules(list)
        return list
    }
    /**
     * Key names must match the ones loadRules reads, including "sustain" for sustainSeconds.
     */
    private fun rulesToJson(list: List<AlarmRule>): String {
        val arr = JSONArray()
        list.forEach { r -> arr.put(JSONObject().apply {
            put("id", r.id); put("pid", r.pid); put("name", r.name); put("above", r.above)
            put("threshold", r.threshold); put("hysteresis", r.hysteresis)
            put("sustain", r.sustainSeconds); put("message", r.message); put("enabled", r.enabled)
        }) }
        return arr.toString()
    }
    /**
     * These rules use the AlarmRule constructor's own defaults for id and, where not given,
     * enabled. Only the PID 5C rule is created disabled.
     */
    private fun defaultRules(): List<AlarmRule> = listOf(
        AlarmRule(pid = "05", name = "Suhu coolant mesin", above = true, threshold = 100.0,
            hysteresis = 3.0, sustainSeconds = 5, message = "Suhu mesin melebihi 100 °C — segera kurangi beban atau periksa coolant"),
        AlarmRule(pid = "ATRV", name = "Tegangan aki rendah", above = false, threshold = 11.8,
            hysteresis = 0.3, sustainSeconds = 5, message = "Tegangan aki rendah di bawah 11.8 V — periksa alternator atau aki", enabled = true),
        AlarmRule(pid = "ATRV", name = "Tegangan aki overcharge", above = true, threshold = 15.0,
            hysteresis = 0.3, sustainSeconds = 5, message = "Tegangan aki terlalu tinggi di atas 15.0 V — bahaya overcharge alternator", enabled = true),
        AlarmRule(pid = "0C", name = "Putaran mesin", above = true, threshold = 6500.0,
            hysteresis = 300.0, sustainSeconds = 2, message = "Putaran mesin terlalu tinggi"),
        AlarmRule(pid = "0F", name = "Suhu udara masuk", above = true, threshold = 70.0,
            hysteresis = 3.0, sustainSeconds = 5, message = "Suhu udara masuk tinggi"),
        AlarmRule(pid = "5C", name = "Suhu oli mesin", above = true, threshold = 130.0,
            hysteresis = 5.0, sustainSeconds = 10, message = "Suhu oli mesin tinggi (jika didukung ECU)", enabled = false)
    )

    // --- PID Kustom ---
    private const val KEY_CUSTOM = "custom_pids"
    /**
     * Same cache pattern as rulesCache: filled lazily by customPids and replaced by
     * saveCustomPids.
     */
    private var customCache: MutableList<CustomPid>? = null

    fun customPids(): List<CustomPid> {
        if (customCache != null) return customCache!!
        customCache = loadCustomPids()
        return customCache!!
    }
    /**
     * Key names here must match those read in loadCustomPids.
     */
    fun saveCustomPids(list: List<CustomPid>) {
        customCache = list.toMutableList()
        val arr = JSONArray()
        list.forEach { p -> arr.put(JSONObject().apply {
            put("id", p.id); put("name", p.name); put("unit", p.unit); put("request", p.request)
            put("formula", p.formula); put("min", p.min); put("max", p.max); put("decimals", p.decimals)
        }) }
        sp.edit().putString(KEY_CUSTOM, arr.toString()).apply()
    }
    private fun loadCustomPids(): MutableList<CustomPid> {
        // Unlike alarm rules, there are no defaults: absent or malformed data yields an empty
        // list. Nothing is written back in either case.
        val raw = sp.getString(KEY_CUSTOM, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(raw)
            MutableList(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // name and request are required, and a missing one fails the whole list. Other
                // fields fall back to unit "", formula "A", range 0 to 100 and 0 decimals.
                CustomPid(o.optString("id", UUID.randomUUID().toString()), o.getString("name"), o.optString("unit", ""), o.getString("request"), o.optString("formula", "A"), o.optDouble("min", 0.0), o.optDouble("max", 100.0), o.optInt("decimals", 0))
            }
        } catch (e: Exception) { mutableListOf() }
    }

    // --- Service Reminders & Odometer ---
    private const val KEY_CURRENT_ODO = "current_odometer"
    private const val KEY_ODO_SOURCE = "odo_tracking_source"
    private const val KEY_ODO_METERS = "odo_fractional_meters"
    private const val KEY_SERVICE = "service_items"
    /**
     * Same cache pattern as the other lists, filled by serviceItems and replaced by
     * saveServiceItems.
     */
    private var serviceCache: MutableList<ServiceItem>? = null

    /**
     * Returns 140000 until a value is written. defaultServiceItems and loadServiceItems use it as
     * the last-service odometer.
     */
    var currentOdometer: Int
        get() = sp.getInt(KEY_CURRENT_ODO, 140000)
        set(v) { sp.edit().putInt(KEY_CURRENT_ODO, v).apply() }

    private const val KEY_LOW_POWER = "elm_low_power"
    var elmLowPowerEnabled: Boolean
        get() = sp.getBoolean(KEY_LOW_POWER, false)
        set(v) { sp.edit().putBoolean(KEY_LOW_POWER, v).apply() }

    private const val KEY_SERVICE_PROMPT = "service_reminder_prompt"
    var serviceReminderPromptEnabled: Boolean
        get() = sp.getBoolean(KEY_SERVICE_PROMPT, true)
        set(v) { sp.edit().putBoolean(KEY_SERVICE_PROMPT, v).apply() }

    var odoTrackingSource: OdoTrackingSource
        get() = try {
            // valueOf throws on an unknown or renamed enum name, and the catch then falls back to
            // HYBRID.
            OdoTrackingSource.valueOf(sp.getString(KEY_ODO_SOURCE, OdoTrackingSource.HYBRID.name) ?: OdoTrackingSource.HYBRID.name)
        } catch (e: Exception) { OdoTrackingSource.HYBRID }
        set(v) { sp.edit().putString(KEY_ODO_SOURCE, v.name).apply() }

    /**
     * Stored as a Float, so the Double is narrowed on every write.
     */
    var odoFractionalMeters: Double
        get() = sp.getFloat(KEY_ODO_METERS, 0f).toDouble()
        set(v) { sp.edit().putFloat(KEY_ODO_METERS, v.toFloat()).apply() }

    /**
     * Returns the cached list. Defaults or migrations applied while loading stay in memory only
     * until saveServiceItems is called.
     */
    fun serviceItems(): List<ServiceItem> {
        if (serviceCache != null) return serviceCache!!
        serviceCache = loadServiceItems()
        return serviceCache!!
    }

    /**
     * Field keys must match loadServiceItems. The defaults and intervals are both stored, so a
     * user's changed interval keeps its original default next to it.
     */
    fun saveServiceItems(list: List<ServiceItem>) {
        serviceCache = list.toMutableList()
        val arr = JSONArray()
        list.forEach { item -> arr.put(JSONObject().apply {
            put("id", item.id)
            put("name", item.name)
            put("defKm", item.defaultIntervalKm)
            put("defMonths", item.defaultIntervalMonths)
            put("lastOdo", item.lastServiceOdo)
            put("intervalKm", item.intervalKm)
            put("lastDate", item.lastServiceDate)
            put("intervalMonths", item.intervalMonths)
            put("brandSpec", item.brandSpec)
            put("capacity", item.capacity)
            put("workshop", item.workshop)
            put("notes", item.notes)
            put("isInit", item.isInitialized)
            put("enabled", item.enabled)
        }) }
        sp.edit().putString(KEY_SERVICE, arr.toString()).apply()
    }

    private fun loadServiceItems(): MutableList<ServiceItem> {
        // An absent key gives fresh defaults whose last-service odometer is the current odometer.
        val raw = sp.getString(KEY_SERVICE, null) ?: return defaultServiceItems().toMutableList()
        return try {
            val arr = JSONArray(raw)
            // A stored empty array is treated like no data, so deleting every item brings the
            // defaults back on the next load.
            if (arr.length() == 0) return defaultServiceItems().toMutableList()

            val list = MutableList(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // The default intervals are read first because the actual intervals fall back to
                // them.
                val defKm = o.optInt("defKm", 5000)
                val defMonths = o.optInt("defMonths", 6)
                // Missing values are filled at load time: lastOdo becomes the current odometer,
                // lastDate becomes now, and brandSpec falls back to notes.
                ServiceItem(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    name = o.getString("name"),
                    defaultIntervalKm = defKm,
                    defaultIntervalMonths = defMonths,
                    lastServiceOdo = o.optInt("lastOdo", currentOdometer),
                    intervalKm = o.optInt("intervalKm", defKm),
                    lastServiceDate = o.optLong("lastDate", System.currentTimeMillis()),
                    intervalMonths = o.optInt("intervalMonths", defMonths),
                    brandSpec = o.optString("brandSpec", o.optString("notes", "")),
                    capacity = o.optString("capacity", ""),
                    workshop = o.optString("workshop", ""),
                    notes = o.optString("notes", ""),
                    isInitialized = o.optBoolean("isInit", false),
                    enabled = o.optBoolean("enabled", true)
                )
            }

            // Any item whose name contains CVT, in any case, is rewritten in place with the
            // automatic-transmission name, spec, capacity and notes. Its id, odometer, date and
            // intervals are kept.
            list.forEachIndexed { index, item ->
                if (item.name.contains("CVT", ignoreCase = true)) {
                    list[index] = item.copy(
                        name = "Oli Transmisi Matik (AT Konvensional)",
                        brandSpec = "Nissan Matic Fluid D / Dexron III",
                        capacity = "3.5 - 4 Liter (Tap) / 8 - 10 Liter (Flushing)",
                        notes = "Transmisi 4-speed AT RE4F04B. Dilarang menggunakan cairan CVT NS-2!"
                    )
                }
            }

            // Built after the rename above, so a renamed item already matches the transmission
            // default and no duplicate is added.
            val existingNames = list.map { it.name.trim().lowercase() }.toSet()
            val defaults = defaultServiceItems()
            // Appends only defaults whose trimmed, lowercased name is absent. For example, a
            // stored " oli mesin " counts as "Oli Mesin", so that default is skipped.
            defaults.forEach { def ->
                if (def.name.trim().lowercase() !in existingNames) {
                    list.add(def)
                }
            }
            // The renamed and appended items are not saved here. They reach storage only on the
            // next saveServiceItems.
            list
        } catch (e: Exception) { defaultServiceItems().toMutableList() }
    }

    /**
     * Reads currentOdometer on each call, so every item starts with its last service at the
     * odometer value of that moment. All items begin with isInitialized false, and each item's
     * intervals equal its defaults.
     */
    fun defaultServiceItems(): List<ServiceItem> = listOf(
        ServiceItem(
            name = "Oli Mesin",
            defaultIntervalKm = 5000,
            defaultIntervalMonths = 6,
            lastServiceOdo = currentOdometer,
            intervalKm = 5000,
            intervalMonths = 6,
            brandSpec = "Total Quartz 7000 10W-40 / 5W-30",
            capacity = "3.8 Liter",
            notes = "Kapasitas 3.8L jika ganti filter (3.6L tanpa filter)",
            isInitialized = false
        ),
        ServiceItem(
            name = "Filter Oli",
            defaultIntervalKm = 10000,
            defaultIntervalMonths = 12,
            lastServiceOdo = currentOdometer,
            intervalKm = 10000,
            intervalMonths = 12,
            brandSpec = "Filter Sakura C-218 / Denso DXE-1004",
            capacity = "1 Pcs",
            notes = "Ganti setiap 2x ganti oli mesin",
            isInitialized = false
        ),
        ServiceItem(
            name = "Oli Transmisi Matik (AT Konvensional)",
            defaultIntervalKm = 20000,
            defaultIntervalMonths = 12,
            lastServiceOdo = currentOdometer,
            intervalKm = 20000,
            intervalMonths = 12,
            brandSpec = "Nissan Matic Fluid D / Dexron III",
            capacity = "3.5 - 4 Liter (Tap) / 8 - 10 Liter (Flushing)",
            notes = "Transmisi 4-speed AT RE4F04B. Dilarang menggunakan cairan CVT NS-2!",
            isInitialized = false
        ),
        ServiceItem(
            name = "Filter Oli Matik (Strainer)",
            defaultIntervalKm = 40000,
            defaultIntervalMonths = 24,
            lastServiceOdo = currentOdometer,
            intervalKm = 40000,
            intervalMonths = 24,
            brandSpec = "Strainer Kawat Logam RE4F04B + Paking Karter",
            capacity = "1 Pcs Strainer + Paking Karter",
            notes = "Bersihkan/ganti strainer kawat karter matik, bersihkan 2 magnet gram besi, dan ganti paking karter",
            isInitialized = false
        ),
        ServiceItem(
            name = "Air Radiator (Coolant)",
            defaultIntervalKm = 20000,
            defaultIntervalMonths = 12,
            lastServiceOdo = currentOdometer,
            intervalKm = 20000,
            intervalMonths = 12,
            brandSpec = "Long Life Coolant Premix 50:50 (Hijau/Biru)",
            capacity = "6.5 - 7 Liter",
            notes = "Gunakan coolant berkualitas untuk mencegah korosi blok aluminium QR20DE",
            isInitialized = false
        ),
        ServiceItem(
            name = "Busi (Spark Plugs)",
            defaultIntervalKm = 40000,
            defaultIntervalMonths = 24,
            lastServiceOdo = currentOdometer,
            intervalKm = 40000,
            intervalMonths = 24,
            brandSpec = "NGK LFR5A-11 (Standar) / LFR5AIX-11 (Iridium)",
            capacity = "4 Buah",
            notes = "Celah busi 1.1 mm",
            isInitialized = false
        ),
        ServiceItem(
            name = "Minyak Rem (Brake Fluid)",
            defaultIntervalKm = 40000,
            defaultIntervalMonths = 24,
            lastServiceOdo = currentOdometer,
            intervalKm = 40000,
            intervalMonths = 24,
            brandSpec = "DOT 3 / DOT 4",
            capacity = "1 - 2 Botol (1 Liter)",
            notes = "Kuras minyak rem jika warna sudah keruh/kuning tua",
            isInitialized = false
        ),
        ServiceItem(
            name = "Filter Kabin & Servis AC",
            defaultIntervalKm = 10000,
            defaultIntervalMonths = 12,
            lastServiceOdo = currentOdometer,
            intervalKm = 10000,
            intervalMonths = 12,
            brandSpec = "Filter Kabin C24 / Freon R134a",
            capacity = "1 Pcs Filter",
            notes = "Ganti filter kabin AC dan bersihkan sirip kondensor di depan radiator",
            isInitialized = false
        )
    )
}
