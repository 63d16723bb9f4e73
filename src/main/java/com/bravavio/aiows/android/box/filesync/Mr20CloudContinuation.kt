/*
 * Decides when MR20 recordings held in a post-upload wait have enough evidence to resume, then
 * schedules the box recovery worker. Three entry points (device idle, catalog ready, a wait just
 * persisted) all lead to request. request rescans the card file ledger for matching waiting rows
 * and asks ready whether any one of them can proceed. ready checks the per-session store entry
 * and, for part waits, the child ledger rows of uploaded segments. Scheduling runs only inside the
 * account epoch gate's commitIfCurrent block, using a token captured when the call began.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.Log

import androidx.work.Operation

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.guava.await

/**
 * MR20 post-upload wait 的恢复入口：证据就绪后调度 recovery worker。
 */
object Mr20CloudContinuation {

    /**
     * SupervisorJob keeps one failed idle launch from cancelling the scope or later launches; work
     * runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns without launching when no session owner is stored or no token can be captured, so
     * the later request is checked against the account as it was at call time.
     */
    fun onVerifiedIdle(context: Context, mac: String) {
        val appContext = context.applicationContext
        val owner = Mr20SessionStore.owner(appContext) ?: return
        val token = AccountEpochGates.get(appContext).capture(owner) ?: return
        scope.launch {
            try {
                val recordingManager = RecordingManager.getInstance(appContext)
                // Only END_EVIDENCE waits are retried here, and only when the recording manager
                // permits historical recovery for this device.
                if (recordingManager.permitsMr20HistoricalRecovery(mac)) {
                    request(appContext, token, mac, setOf(Mr20PostUploadWait.END_EVIDENCE))
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still ends; any other failure is only
                // logged, and the wait stays for a later trigger.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "idle recovery deferred: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Checks both catalog and end-evidence waits for the device, on the IO dispatcher.
     */
    suspend fun onCatalogReady(context: Context, token: AccountEpochToken, mac: String) {
        withContext(Dispatchers.IO) {
            try {
                request(context, token, mac,
                    setOf(Mr20PostUploadWait.CATALOG_EVIDENCE, Mr20PostUploadWait.END_EVIDENCE))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "catalog recovery deferred: ${e.javaClass.simpleName}")
            }
        }
    }

    suspend fun afterWaitPersisted(context: Context, row: CardFileInfoEntity, token: AccountEpochToken) {
        withContext(Dispatchers.IO) {
            try {
                // Rows without a device MAC, without a decodable wait kind, or with any other kind
                // are ignored.
                val entityId = row.deviceMac ?: return@withContext
                val kind = Mr20PostUploadWait.from(row.failureReason) ?: return@withContext
                if (kind !in setOf(Mr20PostUploadWait.END_EVIDENCE, Mr20PostUploadWait.CATALOG_EVIDENCE, Mr20PostUploadWait.PARTS)) return@withContext
                // The just-persisted row must itself be ready before request rescans every
                // matching row.
                if (!ready(context, row, kind)) return@withContext
                request(context, token, entityId, setOf(kind))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "wait recovery deferred: ${e.javaClass.simpleName}")
            }
        }
    }

    private suspend fun request(
        context: Context,
        token: AccountEpochToken,
        mac: String,
        kinds: Set<Mr20PostUploadWait>,
    ) {
        val gate = AccountEpochGates.get(context)
        // A stale token ends the call before any database work.
        if (!gate.isTokenValid(token)) return
        val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
        // A row qualifies only with source type 3, the same MAC ignoring case, owner eligibility,
        // blank session and card ids, the uploaded stage, and a failure reason that decodes to a
        // requested kind.
        val ready = dao.queryAll().filter { row ->
            row.sourceDeviceType == 3 &&
                row.deviceMac.equals(mac, ignoreCase = true) &&
                row.isCloudPipelineEligibleForOwner(token.ownerFingerprint) &&
                row.sessionId.isNullOrBlank() &&
                row.cardId.isNullOrBlank() &&
                Mr20PostUploadWait.isUploadedStage(row) &&
                Mr20PostUploadWait.from(row.failureReason)?.let(kinds::contains) == true
        }.any {
            // requireNotNull cannot fail, because the filter already required a decodable kind;
            // one ready row is enough.
            ready(context, it, requireNotNull(Mr20PostUploadWait.from(it.failureReason)))
        }
        if (!ready) return
        var scheduled: Operation? = null
        // Only schedules while the captured token is still current.
        gate.commitIfCurrent(token) {
            scheduled = BoxRecoveryWorker.scheduleOnMr20EvidenceReady(context, token)
        }
        // A null operation means the commit block did not run; otherwise this waits for the
        // enqueue result, so enqueue failures reach the callers' catch blocks.
        val operation = scheduled ?: return
        operation.result.await()
    }

    private suspend fun ready(context: Context, row: CardFileInfoEntity, kind: Mr20PostUploadWait): Boolean {
        val fp = row.ownerFingerprint ?: return false
        val entityId = row.deviceMac ?: return false
        val file = Mr20SessionFile.parse(row.recordingId ?: row.fileName) ?: return false
        val key = file.sessionKey ?: return false
        val entry = Mr20SessionStore.read(context, fp, entityId, key)
        // Complete means the entry exists, has no error code, and is legacy or carries a request.
        val complete = entry != null && entry.errorCode == null && (entry.legacy || entry.request != null)
        return when (kind) {
            // Example: no stored entry with historical recovery permitted gives true; an entry
            // with an error code gives false.
            Mr20PostUploadWait.END_EVIDENCE ->
                if (!(complete || entry == null && RecordingManager.getInstance(context).permitsMr20HistoricalRecovery(entityId))) false
                else true
            Mr20PostUploadWait.CATALOG_EVIDENCE -> complete
            Mr20PostUploadWait.PARTS -> {
                val request = entry?.request ?: return false
                val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
                // Only uploaded segments are checked; with none uploaded, the part wait counts as
                // ready.
                val uploaded = request.segments.filter { it.state == "uploaded" }
                uploaded.isEmpty() || uploaded.all { segment ->
                    val child = dao.queryByDeviceFileKey(segment.deviceFileKey) ?: return@all false
                    child.ownerFingerprint == fp &&
                        child.cloudPipelineReleased &&
                        child.status >= 3 &&
                        child.status != 2 &&
                        !child.objectKey.isNullOrBlank()
                }
            }
            else -> false
        }
    }

    private const val TAG = "MR20Continuation"
}
