/*
 * Describes a threshold alarm on one PID and renders it as a one-line condition summary.
 */
package com.seltanex.app.core

import java.util.UUID

data class AlarmRule(
    val id: String = UUID.randomUUID().toString(),
    val pid: String,
    val name: String,
    /** true = trigger when value > threshold; false = trigger when value < threshold */
    val above: Boolean,
    val threshold: Double,
    val hysteresis: Double,
    val sustainSeconds: Int,
    val message: String,
    val enabled: Boolean = true,
) {
    /**
     * The unit comes from the caller, giving text such as "Coolant > 100 °C · histeresis 2.5 ·
     * 5s".
     */
    fun conditionText(unit: String): String {
        val cmp = if (above) ">" else "<"
        return "$name $cmp ${fmt(threshold)} $unit · histeresis ${fmt(hysteresis)} · ${sustainSeconds}s"
    }

    /**
     * Whole values drop the fraction (100.0 → "100"); others keep one decimal (2.46 → "2.5"),
     * using the default locale's separator.
     */
    private fun fmt(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else "%.1f".format(v)
}
