/*
 * Stand-in for the recorder device's hotspot file server, which cannot be had here: the TCP server
 * the device runs on its Wi-Fi hotspot (port 8475 at the device's address) that the app's Wi-Fi
 * readers (sdk wifi/SocketFileTransfer, SocketOverlapReader, EndMarkerScanner; the app's
 * Mr20WifiSocketReader) read a recording from. For each connection it writes the next queued
 * recording from the requested offset, then the 5-byte end marker, as the device does; a recording
 * queued with `cutAfter` stops after that many bytes and closes the connection, as a dropped hotspot
 * does.
 *
 * It listens on 127.0.0.1 and sets the system property `hera.device.wifi` (read by
 * sdk wifi/DeviceWifiAddress) to its address, so the app dials it instead of the device's address.
 */
package com.bravavio.aiows.android.stubs.device

import com.ralsanix.ai.box.sdk.wifi.DeviceWifiAddress
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object WifiFileServerStandIn {
    /** The marker the device writes after a recording's last byte. */
    val END_MARKER = byteArrayOf(0xBA.toByte(), 0x5A, 0x02, 0x8F.toByte(), 0x04)

    private class Sending(val bytes: ByteArray, val fromOffset: Int, val cutAfter: Int?)

    private val queue = LinkedBlockingQueue<Sending>()
    @Volatile private var server: ServerSocket? = null

    /** Starts listening (once) and points the app at it; returns the port. */
    @Synchronized
    fun start(): Int {
        server?.let { return it.localPort }
        val socket = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
        server = socket
        System.setProperty(DeviceWifiAddress.PROPERTY, "127.0.0.1:${socket.localPort}")
        Thread({ acceptLoop(socket) }, "wifi-file-server-stand-in").apply { isDaemon = true }.start()
        return socket.localPort
    }

    /** Queues [recording] for the next connection, sent from [fromOffset]; [cutAfter] drops it early. */
    fun send(recording: ByteArray, fromOffset: Int = 0, cutAfter: Int? = null) {
        queue.add(Sending(recording, fromOffset, cutAfter))
    }

    private fun acceptLoop(socket: ServerSocket) {
        while (!socket.isClosed) {
            val client = runCatching { socket.accept() }.getOrNull() ?: return
            Thread({
                // The device queues the recording when its upload request arrives, which may follow the connection:
                // it waits for it as long as the app keeps the connection open (a read then times out; it ends once closed).
                client.soTimeout = 100
                var sending: Sending? = null
                while (sending == null && runCatching { client.getInputStream().read() }.exceptionOrNull() is SocketTimeoutException) sending = queue.poll(100, TimeUnit.MILLISECONDS)
                runCatching {
                    client.use {
                        val out = it.getOutputStream()
                        if (sending != null) {
                            val body = sending.bytes.copyOfRange(sending.fromOffset, sending.bytes.size)
                            val cut = sending.cutAfter
                            if (cut != null && cut < body.size) {
                                out.write(body, 0, cut)
                                out.flush()
                                return@use
                            }
                            out.write(body)
                            out.write(END_MARKER)
                            out.flush()
                        }
                        // The device keeps the socket open until the app closes it.
                        it.soTimeout = 2_000
                        runCatching { it.getInputStream().read() }
                    }
                }
            }, "wifi-file-server-stand-in-client").apply { isDaemon = true }.start()
        }
    }
}
