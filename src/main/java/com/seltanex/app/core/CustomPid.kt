/*
 * Describes a user-defined PID: request string, formula text, min/max bounds and decimal places.
 */
package com.seltanex.app.core

data class CustomPid(
    val id: String,
    val name: String,
    val unit: String,
    val request: String,
    val formula: String,
    val min: Double,
    val max: Double,
    val decimals: Int = 0,
)
