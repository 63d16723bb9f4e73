/*
 * Checks that SocketFileTransfer, pointed at a loopback ServerSocket, writes the bytes it receives
 * to a file and stops at a five-byte end marker even when the marker arrives in two writes 50 ms
 * apart. The server thread and the transfer run at the same time. The test waits for COMPLETED,
 * then for the file writer, and compares the file with the payload alone, so the marker must not
 * be written.
 */
package com.ralsanix.ai.box.sdk.wifi

import com.bravavio.aiows.android.auth.TestSignIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocketFileTransferTest {
    private val endMarker = byteArrayOf(0xBA.toByte(), 0x5A, 0x02, 0x8F.toByte(), 0x04)

    @Test
    fun receivesFileUpToEndMarkerFromLoopbackFileServer() = runBlocking {
        val payload = ByteArray(20_000) { (it % 251).toByte() }
        val loopback = InetAddress.getLoopbackAddress()
        // Port 0 takes any free port on loopback, with a backlog of one connection.
        ServerSocket(0, 1, loopback).use { server ->
            // The file server writes the recording, then the end marker split over two writes.
            thread {
                server.accept().use { client ->
                    val out = client.getOutputStream()
                    out.write(payload)
                    // Two bytes of the marker are sent, then after a pause the other three, so the
                    // marker has to be recognised across separate reads.
                    out.write(endMarker, 0, 2)
                    out.flush()
                    Thread.sleep(50)
                    out.write(endMarker, 2, 3)
                    out.flush()
                    // The socket stays open for 500 ms after the marker, so completion has to come
                    // from the marker and not from the connection closing.
                    Thread.sleep(500)
                }
            }
            val transfer = SocketFileTransfer(deviceHost = loopback.hostAddress!!, devicePort = server.localPort)
            val target = File.createTempFile("wifi", ".opus")
            // connect() must succeed before startTransfer on this instance.
            assertTrue(transfer.connect().isSuccess)
            assertTrue(transfer.startTransfer(target.path, expectedSize = payload.size.toLong()).isSuccess)
            withTimeout(TestSignIn.WAIT_BACKSTOP_MS) { transfer.transferState.first { it == SocketFileTransfer.TransferState.COMPLETED } }
            assertTrue(transfer.awaitCompletedFileWriter())
            assertEquals(true, transfer.endMarkerReceived)
            assertArrayEquals(payload, target.readBytes())
            transfer.cleanup()
        }
    }
}
