/*
 * Holds the version and protocol an adapter reports, plus voltage when known.
 */
package com.seltanex.app.core

data class AdapterInfo(
    val version: String,
    val protocol: String,
    val voltage: Double?,
)
