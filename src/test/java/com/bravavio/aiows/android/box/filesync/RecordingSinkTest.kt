package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.stubs.device.WifiFileServerStandIn
import java.io.File
import java.net.Socket
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The rules a device recording's import rests on, in [RecordingSink] with the app's Room ledger
 * (the card file rows): a Wi-Fi receive (the app's dialer and socket reader against the device's
 * hotspot file server stand-in) dropped mid-file resumes from its last checkpoint to the whole
 * file, and a stale attempt, a short file or a conflicting copy never reaches the ledger.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RecordingSinkTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
    private val audio = Random(7).nextBytes(12_000)

    /** The attempt the import task runs now; the sink asks it before every write. */
    private var current = identity(1)

    private fun identity(attempt: Int) =
        ImportTaskIdentity(1L, DeviceType.HERA_CLIP, "AA:BB:CC:DD:EE:10", "task-1", attempt)

    private fun sink() = RecordingSink(
        File(app.filesDir, "device_import_recordings"),
        RoomImportedRecordingLedger(dao, { "owner-1" }),
        object : ImportTaskIdentityGate {
            override suspend fun isCurrent(identity: ImportTaskIdentity) = identity == current
        },
    )

    /** The device file each test receives (the ledger database outlives a test). */
    private var fileName = "REC_0930.opus"

    private fun request(identity: ImportTaskIdentity = current) =
        RecordingSinkRequest(identity, "20250301", fileName, fileName.substringBefore('.'), null, 1820)

    private val key get() = SyncedDeviceFileStore.buildKey("AA:BB:CC:DD:EE:10", "20250301", fileName)

    private suspend fun receive(sink: RecordingSink, point: RecordingResumePoint?) =
        sink.beginResumable(request(), audio.size.toLong(), point, 4096, true, false)!!

    /** Reads one connection to the device's hotspot file server into [session], as the Wi-Fi transport does. */
    private suspend fun readWifi(session: RecordingSink.Session): Mr20WifiSocketReadEvent {
        val lease = object : Mr20WifiNetworkLease {
            override fun bindSocket(socket: Socket) = Unit
            override fun close() = Unit
        }
        val socket = (AndroidMr20WifiSocketDialer().dial(lease) as Mr20WifiDialResult.Connected).socket
        var end: Mr20WifiSocketReadEvent? = null
        socket.use {
            readMr20WifiSocket(it, audio.size.toLong()) { event ->
                if (event is Mr20WifiSocketReadEvent.Body) assertTrue(session.append(event.bytes))
                if (event !is Mr20WifiSocketReadEvent.Body && end == null) end = event
            }
        }
        return end!!
    }

    @Test
    fun wifiReceiveDroppedMidFileResumesToTheWholeFile() = runBlocking {
        WifiFileServerStandIn.start()
        val sink = sink()
        WifiFileServerStandIn.send(audio, cutAfter = 10_000)
        assertTrue(readWifi(receive(sink, null)) is Mr20WifiSocketReadEvent.Failed)

        // The next attempt resumes from the last checkpoint; bytes after it are not trusted.
        current = identity(2)
        val point = (sink.inspectResume(request(), audio.size.toLong()) as RecordingResumeInspection.Resume).point
        assertTrue(point.toString(), point.offsetBytes in 4_096L..10_000L)
        val resumed = receive(sink, point)
        WifiFileServerStandIn.send(audio, fromOffset = point.offsetBytes.toInt())
        assertEquals(Mr20WifiSocketReadEvent.Marker, readWifi(resumed))
        val result = resumed.commit(audio.size.toLong())

        assertTrue(result.toString(), result is RecordingCommitResult.Success)
        val row = dao.queryByDeviceFileKey(key)!!
        assertArrayEquals(audio, File(row.audioFilePath!!).readBytes())
        assertEquals(1820, row.duration)
    }

    @Test
    fun staleShortOrConflictingReceivesNeverReachTheLedger() = runBlocking {
        fileName = "REC_1415.opus"
        val sink = sink()
        // A short file is not committed.
        val short = receive(sink, null)
        assertTrue(short.append(audio.copyOfRange(0, 11_000)))
        assertTrue(short.commit(audio.size.toLong()) is RecordingCommitResult.Failed)
        // An attempt replaced while it received commits nothing and may not write on.
        val stale = sink.begin(request())!!
        assertTrue(stale.append(audio))
        current = identity(2)
        assertFalse(stale.append(audio))
        assertTrue(stale.commit(audio.size.toLong()) is RecordingCommitResult.Rejected)
        assertNull(sink.begin(request(identity(1))))
        assertNull(dao.queryByDeviceFileKey(key))

        // The same recording received twice keeps its one copy; other bytes under its name are refused.
        repeat(2) {
            val again = sink.begin(request())!!
            assertTrue(again.append(audio))
            assertTrue(again.commit(audio.size.toLong()) is RecordingCommitResult.Success)
        }
        val other = sink.begin(request())!!
        assertTrue(other.append(audio.reversedArray()))
        assertTrue(other.commit(audio.size.toLong()) is RecordingCommitResult.Failed)
        assertArrayEquals(audio, File(dao.queryByDeviceFileKey(key)!!.audioFilePath!!).readBytes())
    }
}
