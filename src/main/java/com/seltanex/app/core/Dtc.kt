package com.seltanex.app.core

/**
 * Satu kode DTC (mis. "P0301") beserta deskripsinya dari DtcDatabase.
 */
data class Dtc(
    val code: String,
    val description: String,
)
