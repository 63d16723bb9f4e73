/*
 * Drives one import task through short BLE reads of its first file. A batch of two catalogued
 * files is started and the first is marked importing; short reads can only be observed after both
 * steps. Each mutation goes through the repository on the IO path via a local helper. Every call
 * returns either Applied, carrying the updated task, or Rejected, and the test reads the current
 * file's short-read recovery after each applied observation.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.TestSignIn.onIo
import com.bravavio.aiows.android.auth.TestSignIn.byEmail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A BLE read that delivers fewer bytes than the device declared is recorded on the signed-in
 * account's import task: the first short read of an attempt permits one automatic retry, a second
 * one retires it, a replay or a read of another file is refused.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ImportTaskShortReadTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun shortReadPermitsOneRetryThenRetires() {
        val app = RuntimeEnvironment.getApplication()
        byEmail("short-read@example.com")
        val repository = ImportTaskRepository.getInstance(app)
        val epoch = AccountEpochGates.get(app).snapshot().generation
        val mac = "AA:BB:CC:DD:EE:20"
        // Built from the account generation just read; every mutation below carries this same
        // identity.
        val identity = ImportTaskIdentity(epoch, DeviceType.MR20, mac, "task-short", 1)
        val files = listOf(
            ImportTaskFile("20250301", "REC_0930", "REC_0930.opus", null, 1820, catalogSizeBytes = 4096),
            ImportTaskFile("20250301", "REC_1415", "REC_1415.opus", null, 645, catalogSizeBytes = 2048),
        )
        val key = files[0].key(mac)
        fun apply(mutation: ImportTaskMutation) = onIo { repository.apply(mutation) }
        // Each observation declares 4096 bytes expected, equal to the first file's
        // catalogSizeBytes, and targets the first file unless told otherwise; only the id, the
        // received count and the key vary.
        fun observe(id: String, received: Long, fileKey: String = key) =
            apply(ImportTaskMutation.ObserveMr20BleShortRead(identity, fileKey, id, 4096, received, 2L))

        assertTrue(apply(ImportTaskMutation.StartBatch(identity, files, SyncStartOrigin.AUTO, 1L)) is ImportTaskApplyResult.Applied)
        assertTrue(apply(ImportTaskMutation.MarkFileImporting(identity, key, 1L)) is ImportTaskApplyResult.Applied)

        val first = observe("read-1", 3000) as ImportTaskApplyResult.Applied
        assertTrue(first.task!!.currentFile!!.bleShortReadRecovery!!.permitsRetry)
        // The authoritative size is the declared 4096, not the 3000 bytes received.
        assertEquals(4096L, first.task!!.currentFile!!.authoritativeSizeBytes)
        // Same observation id again, so it counts as a replay.
        assertTrue(observe("read-1", 3000) is ImportTaskApplyResult.Rejected)
        // The second file is not the one importing, so its read is refused.
        assertTrue(observe("read-x", 1000, files[1].key(mac)) is ImportTaskApplyResult.Rejected)

        val second = observe("read-2", 3500) as ImportTaskApplyResult.Applied
        val recovery = second.task!!.currentFile!!.bleShortReadRecovery!!
        assertFalse(recovery.permitsRetry)
        // Both accepted observation ids are kept, in the order they were applied.
        assertEquals(listOf("read-1", "read-2"), recovery.observationIds)
        // Once the recovery no longer permits a retry, a further short read is refused.
        assertTrue(observe("read-3", 3600) is ImportTaskApplyResult.Rejected)
    }
}
