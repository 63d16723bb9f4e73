/*
 * Checks that SocketFileTransfer can resume a transfer the device dropped. The file server sends a
 * 40,000-byte recording but cuts off after a set number of bytes, which leaves a partial local
 * file. A second startTransfer on the same transfer object appends from an offset and first
 * compares an overlap of bytes it already holds with what the device sends again. A matching
 * overlap must end in a byte-for-byte copy. A mismatching one must fail with
 * OverlapMismatchException, set the state to ERROR and leave the file as exactly the recording's
 * first resumeAt bytes.
 */
package com.ralsanix.ai.box.sdk.wifi

import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.stubs.device.WifiFileServerStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A Wi-Fi transfer the hotspot dropped part way, resumed from the kept bytes of the local file. */
@RunWith(RobolectricTestRunner::class)
class SocketFileTransferResumeTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun device() {
            // One file server is started for the whole class, and each test tells it what to send
            // next.
            WifiFileServerStandIn.start()
        }
    }

    /**
     * Bytes follow (i * 31) mod 251, so content at one offset differs from content at nearby
     * offsets and a misplaced append changes the compared bytes.
     */
    private val recording = ByteArray(40_000) { (it * 31 % 251).toByte() }

    /** Runs a first transfer that the device drops after [cut] bytes; returns the transfer and file. */
    private suspend fun droppedTransfer(cut: Int): Pair<SocketFileTransfer, File> {
        WifiFileServerStandIn.send(recording, cutAfter = cut)
        val transfer = SocketFileTransfer()
        val target = File.createTempFile("mr20", ".opus")
        assertTrue(transfer.startTransfer(target.path, expectedSize = recording.size.toLong()).isSuccess)
        // The cut must show up as ERROR within the backstop timeout; the transfer is then stopped
        // so it can be started again.
        withTimeout(TestSignIn.WAIT_BACKSTOP_MS) { transfer.transferState.first { it == SocketFileTransfer.TransferState.ERROR } }
        assertTrue(transfer.stopTransferAll())
        return transfer to target
    }

    @Test
    fun droppedTransferResumesAfterTheOverlapMatches() = runBlocking<Unit> {
        val (transfer, target) = droppedTransfer(cut = 25_000)
        // Resumes 1,024 bytes before the end of what was kept, so those bytes are sent again and
        // checked; if 25,000 bytes were kept, resumeAt is 23,976 and expectedSize is 40,000 -
        // 23,976 = 16,024.
        val resumeAt = target.length() - 1024
        WifiFileServerStandIn.send(recording, fromOffset = resumeAt.toInt())

        val resumed = transfer.startTransfer(
            target.path, expectedSize = recording.size - resumeAt, appendFromOffset = resumeAt, verifyOverlapBytes = 1024,
        )

        assertTrue(resumed.isSuccess)
        withTimeout(TestSignIn.WAIT_BACKSTOP_MS) { transfer.transferState.first { it == SocketFileTransfer.TransferState.COMPLETED } }
        // Must return true before the file is read for the full comparison.
        assertTrue(transfer.awaitCompletedFileWriter())
        assertArrayEquals(recording, target.readBytes())
        transfer.stopTransferAll()
    }

    @Test
    fun resumeIsRefusedWhenTheDeviceSendsOtherBytesInTheOverlap() = runBlocking<Unit> {
        val (transfer, target) = droppedTransfer(cut = 25_000)
        val resumeAt = target.length() - 1024
        // The device answers with another recording's bytes from the same offset.
        WifiFileServerStandIn.send(recording.reversedArray(), fromOffset = resumeAt.toInt())

        val resumed = transfer.startTransfer(
            target.path, expectedSize = recording.size - resumeAt, appendFromOffset = resumeAt, verifyOverlapBytes = 1024,
        )

        assertTrue(resumed.exceptionOrNull() is SocketFileTransfer.OverlapMismatchException)
        assertEquals(SocketFileTransfer.TransferState.ERROR, transfer.transferState.value)
        // The refused resume leaves the file cut to resumeAt, which drops the overlap region.
        assertArrayEquals(recording.copyOf(resumeAt.toInt()), target.readBytes())
        transfer.stopTransferAll()
    }
}
