package com.seltanex.app.obd

import java.io.IOException

/**
 * Abstraksi komunikasi ke adaptor.
 */
interface Transport {
    /**
     * Only open, write and read declare IOException. close and isOpen declare none.
     */
    @Throws(IOException::class)
    fun open()
    fun close()
    val isOpen: Boolean
    @Throws(IOException::class)
    fun write(bytes: ByteArray)
    /** Baca ke [buffer], kembalikan jumlah byte terbaca. */
    @Throws(IOException::class)
    fun read(buffer: ByteArray): Int
}
