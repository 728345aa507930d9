/*
 * Records one fired alarm with its message, the triggering value, unit and timestamp.
 */
package com.seltanex.app.core

data class AlertEvent(
    val ruleName: String,
    val message: String,
    val value: Double,
    val unit: String,
    val ts: Long,
    val pid: String = "",
)
