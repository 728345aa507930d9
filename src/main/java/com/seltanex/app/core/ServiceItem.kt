/*
 * Holds one periodic service item and works out when it falls due by distance and by time. The due
 * and near checks combine kilometres left and days left. A disabled item is never due or near.
 */
package com.seltanex.app.core

import java.util.UUID

/**
 * Satu item service berkala.
 */
data class ServiceItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val defaultIntervalKm: Int = 5000,
    val defaultIntervalMonths: Int = 6,
    val lastServiceOdo: Int,
    val intervalKm: Int,
    val lastServiceDate: Long = System.currentTimeMillis(), // epoch ms
    val intervalMonths: Int = 6,
    val brandSpec: String = "",
    val capacity: String = "",
    val workshop: String = "",
    val notes: String = "",
    val isInitialized: Boolean = false,
    val enabled: Boolean = true
) {
    fun nextServiceOdo(): Int = lastServiceOdo + intervalKm

    fun remainingKm(currentOdo: Int): Int = nextServiceOdo() - currentOdo

    fun remainingDays(now: Long = System.currentTimeMillis()): Int {
        if (intervalMonths <= 0) return 9999 // Tiada had tarikh
        // Each month counts as 30 days, so 6 months adds 180 days to the last service date.
        val targetMs = lastServiceDate + intervalMonths * 30L * 24 * 3600 * 1000
        val diffMs = targetMs - now
        // Integer division truncates toward zero, so half a day overdue yields 0, which isDue
        // already treats as due.
        return (diffMs / (1000 * 3600 * 24)).toInt()
    }

    fun isDue(currentOdo: Int, now: Long = System.currentTimeMillis()): Boolean {
        if (!enabled) return false
        return remainingKm(currentOdo) <= 0 || remainingDays(now) <= 0
    }

    fun isNear(currentOdo: Int, now: Long = System.currentTimeMillis()): Boolean {
        if (!enabled) return false
        val km = remainingKm(currentOdo)
        val days = remainingDays(now)
        return (km in 1..500) || (days in 1..14)
    }
}
