/*
 * Opens a TCP connection to the adapter's host and port and exposes the socket's streams through
 * the Transport interface: open, then read and write raw bytes, then close. The socket and both
 * streams are stored only after connect succeeds. close releases them and resets all three to
 * null, after which read returns -1 and write throws.
 */
package com.seltanex.app.obd

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Transport WiFi untuk adapter ELM327 WiFi: membuka socket TCP ke host:port adapter.
 */
class WifiTransport(private val host: String, private val port: Int) : Transport {

    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    override val isOpen: Boolean
        get() = socket?.isConnected == true

    override fun open() {
        // Nagle's algorithm is turned off so short command writes go out at once instead of
        // waiting to be batched.
        val s = Socket().apply { tcpNoDelay = true }
        try {
            s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        } catch (e: Exception) {
            // On a failed connect the local socket is closed and the fields stay unset. The
            // cause's message is folded into the IOException text.
            runCatching { s.close() }
            throw IOException(
                "Gagal terhubung ke $host:$port — pastikan sudah tersambung ke WiFi ELM327 (${e.message})"
            )
        }
        socket = s
        input = s.getInputStream()
        output = s.getOutputStream()
    }

    override fun close() {
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        socket = null; input = null; output = null
    }

    /**
     * Returns -1 when no connection is open, which is the same value as end of stream.
     */
    override fun read(buffer: ByteArray): Int = input?.read(buffer) ?: -1

    override fun write(bytes: ByteArray) {
        val out = output ?: throw IOException("WiFi belum terbuka")
        out.write(bytes)
        out.flush()
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 6000
    }
}
