/*
 * Bundles a PID's name, unit, min/max bounds, decimal count, request string and a function that
 * turns an IntArray into a Double or null.
 */
package com.seltanex.app.obd

data class PidDef(
    val pid: String,
    val name: String,
    val unit: String,
    val min: Double,
    val max: Double,
    val decimals: Int,
    val request: String,
    val compute: (IntArray) -> Double?
)
