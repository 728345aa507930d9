/*
 * Opens an RFCOMM serial-port link to one device address and exposes it as a byte stream through
 * Transport. open() tries four socket creation methods in turn and keeps the first that connects.
 * Any attempt that fails closes its socket. read and write use the streams taken from the kept
 * socket. close() releases all three and clears them, so isOpen becomes false.
 */
package com.seltanex.app.obd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Sambung adapter Bluetooth Classic (SPP).
 *
 * Urutan cubaan:
 *   1. Secure socket (createRfcommSocketToServiceRecord).
 *   2. Insecure socket (createInsecureRfcommSocketToServiceRecord).
 *   3. Reflection createRfcommSocket(1) — channel 1.
 *   4. Reflection createInsecureRfcommSocket(1) — channel 1.
 * cancelDiscovery() dipanggil dahulu sebelum cubaan sambungan.
 */
class BluetoothTransport(private val mac: String) : Transport {

    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    /**
     * isOpen follows the socket's own connection state, so it is false before open() and after
     * close().
     */
    override val isOpen: Boolean get() = socket?.isConnected == true

    override fun open() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IOException("Bluetooth tidak tersedia di perangkat ini")
        if (!adapter.isEnabled) throw IOException("Bluetooth nonaktif — nyalakan dulu")

        val device = try {
            adapter.getRemoteDevice(mac)
        } catch (e: IllegalArgumentException) {
            throw IOException("Alamat Bluetooth tidak valid: $mac")
        }

        // Discovery is cancelled first because an active scan on the adapter slows down or
        // disrupts RFCOMM connects.
        adapter.cancelDiscovery()

        // Each failed attempt's exception is collected here so the final error can explain the
        // failure.
        val errors = mutableListOf<Exception>()
        var connected: BluetoothSocket? = null

        // Cubaan 1: secure SPP socket.
        try {
            val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
            s.connectOrClose()
            connected = s
        } catch (e: Exception) { errors.add(e) }
        // Cubaan 2: insecure.
        if (connected == null) {
            try {
                val s = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                s.connectOrClose()
                connected = s
            } catch (e: Exception) { errors.add(e) }
        }
        // Cubaan 3: reflection channel 1 (secure).
        if (connected == null) {
            try {
                // Both reflective attempts look up a method that takes a channel number and
                // connect straight to channel 1 without a service record lookup. A missing method
                // or a failed invoke is caught like any failed connect.
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                val s = m.invoke(device, 1) as BluetoothSocket
                s.connectOrClose()
                connected = s
            } catch (e: Exception) { errors.add(e) }
        }
        // Cubaan 4: reflection channel 1 (insecure).
        if (connected == null) {
            try {
                val m = device.javaClass.getMethod("createInsecureRfcommSocket", Int::class.javaPrimitiveType)
                val s = m.invoke(device, 1) as BluetoothSocket
                s.connectOrClose()
                connected = s
            } catch (e: Exception) { errors.add(e) }
        }

        val s = connected
        // If all four attempts failed, the message comes from the first collected exception that
        // has a non-null message. It reads "null" if none of them has one.
        if (s == null) {
            // Mesej ralat pertama yang ada, ikut urutan cubaan.
            throw IOException("Gagal terhubung ke $mac: ${errors.firstNotNullOfOrNull { it.message }}")
        }
        socket = s
        input = s.inputStream
        output = s.outputStream
    }

    /** A socket whose connect fails is closed at once, so no failed attempt holds its RFCOMM socket. */
    private fun BluetoothSocket.connectOrClose() {
        try { connect() } catch (e: Exception) { runCatching { close() }; throw e }
    }

    override fun close() {
        try { input?.close() } catch (_: Throwable) {}
        try { output?.close() } catch (_: Throwable) {}
        try { socket?.close() } catch (_: Throwable) {}
        socket = null; input = null; output = null
    }

    override fun read(buffer: ByteArray): Int {
        // Before open() or after close(), read returns -1, as at end of stream, instead of
        // throwing.
        val ins = input ?: return -1
        return ins.read(buffer)
    }

    override fun write(bytes: ByteArray) {
        val outs = output ?: throw IOException("Bluetooth belum terbuka")
        outs.write(bytes)
        outs.flush()
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
