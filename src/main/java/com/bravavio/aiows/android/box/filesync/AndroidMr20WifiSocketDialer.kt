/*
 * Opens a TCP connection to the box over the network held by the given lease and sorts the outcome
 * into connected, refused or failed. dial binds a fresh socket to the lease before connecting; on
 * success the socket is wrapped in BoundSocket, which the caller then owns and must close. On any
 * IOException the socket is closed, and the messages along the exception's cause chain are matched
 * to tell a refused connection apart from timeouts and other socket or I/O failures.
 */
package com.bravavio.aiows.android.box.filesync

import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Locale
import com.ralsanix.ai.box.sdk.wifi.DeviceWifiAddress

internal class AndroidMr20WifiSocketDialer : Mr20WifiSocketDialer {
    override fun dial(lease: Mr20WifiNetworkLease): Mr20WifiDialResult {
        val socket = Socket()
        return try {
            lease.bindSocket(socket)
            socket.connect(
                InetSocketAddress(DeviceWifiAddress.host(DEVICE_IP), DeviceWifiAddress.port(DEVICE_PORT)),
                CONNECT_TIMEOUT_MS,
            )
            // The read timeout is set only once connected; BoundSocket.read turns each expiry of
            // it into a return of 0.
            socket.soTimeout = READ_TIMEOUT_MS
            Mr20WifiDialResult.Connected(BoundSocket(socket))
        } catch (error: IOException) {
            // runCatching stops a failure while closing from replacing the original connect error.
            socket.runCatching { close() }
            if (isConnectionRefused(error)) {
                Mr20WifiDialResult.ConnectionRefused
            } else {
                Mr20WifiDialResult.Failed(safeKind(error))
            }
        }
    }

    private fun isConnectionRefused(error: IOException): Boolean {
        val causes = causeText(error)
        // The error counts as refused only when the top exception is a ConnectException and some
        // message in its chain names ECONNREFUSED or CONNECTION REFUSED; a ConnectException whose
        // messages say ETIMEDOUT goes to Failed instead.
        return error is ConnectException &&
            (causes.contains("ECONNREFUSED") || causes.contains("CONNECTION REFUSED"))
    }

    private fun safeKind(error: IOException): String {
        val causes = causeText(error)
        return when {
            // Because this branch comes first, a SocketException whose chain mentions ETIMEDOUT is
            // reported as timeout, not socket_failed.
            error is SocketTimeoutException || causes.contains("ETIMEDOUT") -> "timeout"
            error is SocketException -> "socket_failed"
            else -> "io_failed"
        }
    }

    /**
     * Joins every message in the cause chain with spaces, upper-cased with Locale.ROOT so that
     * matching does not depend on the device locale; a null message adds an empty part.
     */
    private fun causeText(error: IOException): String =
        generateSequence<Throwable>(error) { it.cause }
            .joinToString(" ") { (it.message ?: "").uppercase(Locale.ROOT) }

    private class BoundSocket(private val socket: Socket) : Mr20WifiSocket {
        override fun read(buffer: ByteArray): Int =
            try {
                socket.getInputStream().read(buffer)
            } catch (ignored: SocketTimeoutException) {
                0
            }

        override fun setReadTimeoutMs(timeoutMs: Int) {
            socket.soTimeout = timeoutMs
        }

        /**
         * A failure while reading socket state, such as getInputStream on a closed socket, yields
         * the fixed fallback map instead of throwing.
         */
        override fun diagnosticFields(): Map<String, Any> = runCatching {
            mapOf(
                "connectedOnce" to socket.isConnected,
                "closed" to socket.isClosed,
                "inputShutdown" to socket.isInputShutdown,
                "keepAlive" to socket.keepAlive,
                "receiveBuffer" to socket.receiveBufferSize,
                "readTimeout" to socket.soTimeout,
                "available" to socket.getInputStream().available(),
            )
        }.getOrElse {
            mapOf(
                "socket" to "UNKNOWN",
                "socketSnapshotError" to true,
            )
        }

        override fun close() {
            socket.close()
        }
    }

    private companion object {
        const val DEVICE_IP = ""
        const val DEVICE_PORT = 8475
        const val CONNECT_TIMEOUT_MS = 500
        const val READ_TIMEOUT_MS = 250
    }
}
