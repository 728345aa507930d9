/*
 * Carries one reading: a PID string, its numeric value and a timestamp.
 */
package com.seltanex.app.core

data class PidSample(
    val pid: String,
    val value: Double,
    val ts: Long
)
