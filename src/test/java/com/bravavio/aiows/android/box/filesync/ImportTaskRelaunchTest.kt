package com.bravavio.aiows.android.box.filesync

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.DeviceType
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager

/**
 * The app's start lands an MR20 import its previous process left running by the exit
 * the system recorded for that process (ImportTaskRepository's first load). A system kill leaves it
 * interrupted for automatic recovery (Mr20ImportRecoveryTest); these are the starts that must not resume it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ImportTaskRelaunchTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The signed-in account's MR20 import of two recordings is running and stored when its process ends
     * with [reason], recorded at [exitAtMs] (given the task's last change); the app starts again.
     */
    private fun startAfterExit(email: String, reason: Int, exitAtMs: (Long) -> Long): ImportTask {
        ImportTaskRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        TestSignIn.byEmail(email)
        val epoch = AccountEpochGates.get(app).snapshot().generation
        val identity = ImportTaskIdentity(epoch, DeviceType.MR20, "C0:FF:EE:20:00:31", UUID.randomUUID().toString(), 1)
        val files = listOf("2025-03-01 09-30-00" to 95, "2025-03-02 14-15-00" to 40)
            .map { (name, seconds) -> ImportTaskFile(name.substring(0, 10), name, name, null, seconds) }
        val running = runBlocking {
            ImportTaskRepository.getInstance(app).apply(ImportTaskMutation.StartBatch(identity, files, SyncStartOrigin.AUTO, System.currentTimeMillis()))
            ImportTaskRepository.getInstance(app).snapshot()!!.task!!
        }
        assertEquals(ImportTaskPhase.RUNNING, running.phase)
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.applicationInfo.processName)
                .setReason(reason).setTimestamp(exitAtMs(running.updatedAtMs)).build()
        )
        ImportTaskRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) // the process ends
        return runBlocking { ImportTaskRepository.getInstance(app).snapshot()!!.task!! }
    }

    /** The user stopped the app (force stop): the import is paused by the user, not resumed on its own. */
    @Test
    fun anImportTheUserStoppedWithTheAppStaysPausedAtTheNextStart() {
        val task = startAfterExit("relaunch.userstop@example.com", ApplicationExitInfo.REASON_USER_REQUESTED) { it + 1_000 }
        assertEquals(ImportTaskPhase.PAUSED_USER, task.phase)
        assertNull(task.interruptionReason)
        assertFalse(task.canRecoverOnForeground())
    }

    /** The last recorded exit is older than the task's last change, so it does not tell how the process ended: the user decides. */
    @Test
    fun anImportWhoseProcessEndIsUnknownIsInterruptedForTheUserNotResumed() {
        val task = startAfterExit("relaunch.unknown@example.com", ApplicationExitInfo.REASON_LOW_MEMORY) { it - 60_000 }
        assertEquals(ImportTaskPhase.INTERRUPTED, task.phase)
        assertNull(task.interruptionReason)
        assertFalse(task.canRecoverOnForeground())
    }
}
