/*
 * Checks that cancelling by card id removes only that card's pending task from the upload
 * manager's database and leaves another card's pending task in place.
 */
package com.bravavio.aiows.android.upload

import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioUploadManagerTest {
    @Test
    fun cancellingACardRemovesOnlyItsQueuedUpload() = runBlocking {
        val manager = AudioUploadManager.getInstance(RuntimeEnvironment.getApplication())
        // Tasks go straight into the DAO rather than through enqueueUpload, so only the stored
        // rows matter to this test.
        manager.dao.insert(UploadTaskEntity("t1", "/audio/a.m4a", "card-a", UploadStatus.PENDING, createdAt = 1L))
        manager.dao.insert(UploadTaskEntity("t2", "/audio/b.m4a", "card-b", UploadStatus.PENDING, createdAt = 2L))

        manager.cancelUploadForCard("card-a")

        assertEquals(listOf("t2"), manager.getAllTasks().map { it.taskId })
    }
}
