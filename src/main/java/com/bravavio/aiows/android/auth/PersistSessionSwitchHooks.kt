/*
 * Implements the session-switch orchestrator's hooks on top of ProxyAuthManager, its token manager
 * and its epoch gate. The gate is closed and advanced to a new generation, old-account data is
 * cleaned by profile, the new session is saved behind a recovery marker, and the gate is reopened
 * for a fingerprint and generation. A failed switch can roll back the saved session. After commit,
 * telemetry and status sync are signalled. oldUid, session, profile and the cleanup flag are fixed
 * per instance, so each object serves one switch.
 */
package com.bravavio.aiows.android.auth

import android.util.Log
import com.bravavio.aiows.android.auth.proxy.UserSession
import com.bravavio.aiows.android.box.device.ResumeDevicePointerStore
import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.home.multiselect.HomeDeleteJournalRetirements

/**
 * 把切号管线接到 [ProxyAuthManager]：会话落盘、数据纪元门闩的关闭与重开、按 profile 执行账号清理。
 */
internal class PersistSessionSwitchHooks(
    private val manager: ProxyAuthManager,
    private val oldUid: String?,
    private val session: UserSession,
    private val profile: AccountCleanupSteps.Profile,
    /** 为 true 时一并清理待删除身份的数据，并在提交后标记清理完成。 */
    private val pendingDeletionCleanup: Boolean,
    private val journalRetirements: HomeDeleteJournalRetirements,
) : SessionSwitchOrchestrator.Hooks {

    override fun gateSnapshot(): AccountEpochGate.Snapshot = manager.epochGate.snapshot()

    override fun fingerprintOf(userId: String): String = manager.fingerprintOf(userId)

    /**
     * Storage readability is asserted before closing, so an unreadable store throws while the gate
     * is still open; the log redacts both user IDs and shows "(unknown)" when there is no old UID.
     */
    override suspend fun closeAndAdvance(): Long {
        // 闭门前先断言会话存储可读。
        manager.tokenManager.requireSessionStorageReadable()
        Log.i(
            TAG,
            "Account isolation: ${LogRedact.userId(oldUid ?: "(unknown)")} -> ${LogRedact.userId(
                session.userId,
            )}, profile=$profile, closing data epoch",
        )
        return manager.epochGate.closeAndAdvance()
    }

    override suspend fun runCleanup(): CleanupReport {
        manager.tokenManager.requireSessionStorageReadable()
        // Pending-identity cleanup owners are passed only when pendingDeletionCleanup is true;
        // otherwise an empty set means no pending identity data is touched.
        val report = UserScopedCleanupRunner.run(
            AccountCleanupSteps.forProfile(
                manager.context,
                profile,
                oldUid,
                if (pendingDeletionCleanup) manager.epochGate.pendingIdentityCleanupOwners() else emptySet(),
                journalRetirements,
            ),
        )
        // Step failures are only logged here; the full report is still returned so the
        // orchestrator decides what they mean.
        if (report.failures.isNotEmpty()) {
            Log.w(TAG, "account cleanup report: ${report.summary()}")
        }
        return report
    }

    override suspend fun persistSession() {
        // check throws IllegalStateException when the recovery intent cannot be recorded, so
        // saveSession never runs without that marker.
        check(ResumeDevicePointerStore.fromContext(manager.context).beginLoginRecovery(session.userId)) {
            "device login recovery intent persistence failed"
        }
        manager.tokenManager.saveSession(session)
    }

    override suspend fun openGate(newOwnerFingerprint: String, generation: Long): Boolean =
        manager.epochGate.openFor(newOwnerFingerprint, generation)

    override suspend fun rollbackPersistedSession() {
        // Any exception from clearSession is swallowed and logged by class name only, so rollback
        // itself never throws.
        runCatching {
            manager.tokenManager.clearSession()
        }.onFailure {
            Log.e(TAG, "rollback clearSession failed: ${it.javaClass.simpleName}")
        }
    }

    override suspend fun onCommitted(isolationPerformed: Boolean) {
        // When no isolation took place, commit has no side effects at all.
        if (isolationPerformed) {
            TelemetryReporter.onAccountIdentityChanged()
            ClientStatusSync.signal()
            // Pending identity cleanup is marked complete only after a committed isolating switch
            // that had cleanup enabled.
            if (pendingDeletionCleanup) {
                manager.epochGate.completeIdentityCleanup()
            }
            Log.i(TAG, "account switch committed, new data epoch open")
        }
    }

    private companion object {
        private const val TAG = "ProxyAuthManager"
    }
}
