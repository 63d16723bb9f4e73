/*
 * Deletes one local-only recording picked on the home screen, but only while the caller's account
 * epoch token is still current and the database row still matches the identity the caller
 * captured. The work runs on the IO dispatcher. Under the import repository's ownership mutex, it
 * refuses rows that an unfinished import task or an open long-recording review still claims. The
 * file and the row are removed inside a database transaction, which runs inside the deletion
 * coordinator's local-original discard and the gate's commitIfCurrent. Any failed check throws,
 * and the whole call then returns false.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.CardCacheReadRevision
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.multiselect.HomeLocalRecordingIdentity
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

internal object SelectedLocalRecordingDeletion {
    suspend fun delete(
        context: Context,
        source: HomeLocalRecordingIdentity,
        epoch: AccountEpochToken,
    ): Boolean = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val gate = AccountEpochGates.get(appContext)
        // An invalid token or a different owner fingerprint returns false before the database is
        // opened.
        if (!gate.isTokenValid(epoch) || epoch.ownerFingerprint != source.owner) return@withContext false
        val database = HeraLedgerDatabase.getInstance(appContext)
        val dao = database.cardFileInfoEntityDao()
        val row = dao.queryById(source.rowId) ?: return@withContext false
        if (!matches(row, source)) return@withContext false
        val repository = FileSyncCoordinator.getInstance(appContext).importTaskRepository
        repository.ownershipMutex.withLock {
            val snapshot = repository.snapshot()
            val task = snapshot?.task
            // A task in the COMPLETED phase no longer blocks deletion, even if it still lists this
            // file key.
            if (task != null && task.phase != ImportTaskPhase.COMPLETED &&
                source.fileKey in task.ownedFileKeys) {
                return@withLock false
            }
            // The batch discard is captured under the lock before anything is deleted. It is
            // committed only after the transaction succeeds.
            val batches = Mr20SyncBatches.captureRowDiscard(
                appContext, row, epoch.generation)
            val reviews = LongRecordingReviews.ledger(appContext).entries(source.owner)
            // A review blocks deletion only while it is not discarded, retired or completed and
            // names this exact device file key and path. Null deviceSources counts as none.
            if (reviews.any { record ->
                    !record.discarded && !record.retired && !record.completed &&
                        (record.deviceSources ?: emptyList()).any { member ->
                            member.deviceFileKey == source.fileKey &&
                                member.path == source.path
                        }
                }
            ) return@withLock false
            try {
                FileSyncCoordinator.getInstance(appContext).deletionCoordinator
                    .withLocalOriginalDiscard(row) {
                        database.runInTransaction {
                            check(gate.commitIfCurrent(epoch) {
                                // The row is read again inside the transaction because it may have
                                // changed since the first query, before the lock was taken.
                                val current = dao.queryByIdForAuthorization(source.rowId)
                                check(current != null && matches(current, source))
                                val deviceMac = requireNotNull(current.deviceMac)
                                val deviceDir = requireNotNull(current.deviceDir)
                                // With a blank recordingId and fileName "rec_01.mp3", the
                                // recording id becomes "rec_01".
                                val recordingId = current.recordingId?.takeIf(String::isNotBlank)
                                    ?: current.fileName.removeSuffix(".mp3")
                                val file = DeviceFileSyncManager.DeviceFile(
                                    deviceDir,
                                    recordingId,
                                    current.duration)
                                // The part of the key before the first slash must equal the device
                                // MAC, ignoring case. The rest must equal the tail of a key
                                // rebuilt from the current row.
                                val prefix = source.fileKey.substringBefore('/')
                                val suffix = source.fileKey.substringAfter('/')
                                check(prefix.equals(deviceMac, true) &&
                                    suffix == SyncedDeviceFileStore.buildKey(
                                        deviceMac, deviceDir, recordingId).substringAfter('/'))
                                val target = LocalRecordingDeletion.audioFile(
                                    appContext, current).canonicalFile
                                // Only files inside the app's transcription directories may be deleted.
                                val roots = listOfNotNull(
                                    CandidatePartialCleaner.transcriptionDir(appContext),
                                    appContext.getExternalFilesDir("audioFile")
                                        ?.let { File(it, "transcription") })
                                // Appending the separator keeps a sibling such as "transcription2"
                                // from passing. It also rejects the root directory itself.
                                check(roots.any { root ->
                                    target.path.startsWith(root.canonicalPath + File.separator)
                                })
                                // A path that source recovery still retains for this owner aborts
                                // the deletion.
                                check(!Mr20SourceRecovery.retains(
                                    appContext, source.owner, target.path))
                                // The set marks the stored MAC, the key prefix and the upper-case
                                // MAC once each, collapsing duplicates.
                                for (mac in setOf(deviceMac, prefix, deviceMac.uppercase(Locale.ROOT))) {
                                    check(DismissedDeviceFileStore.markLocalCopyDiscarded(mac, file))
                                }
                                // A missing file is accepted. An existing path that is not a file,
                                // or a failed delete, aborts.
                                if (target.exists()) check(target.isFile && target.delete())
                                // Exactly one row must be removed, or the transaction fails.
                                check(dao.deleteSelectedLocalForAuthorization(
                                    source.rowId, source.owner, source.fileKey) == 1)
                            })
                        }
                    }
                // A failed batch commit does not undo the deletion.
                runCatching { Mr20SyncBatches.commitDiscard(appContext, batches) }
                // The local cache revision advances only if the token is still valid after the
                // commit.
                if (gate.isTokenValid(epoch)) CardCacheReadRevision.advanceLocal()
                true
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * Besides the identity fields, the row must still be local-only. It must have no card, object
     * key or session, no deleted cloud card, and a known source device type.
     */
    private fun matches(
        row: CardFileInfoEntity,
        source: HomeLocalRecordingIdentity,
    ): Boolean = row.id == source.rowId && row.ownerFingerprint == source.owner &&
        row.isLocalOnly && row.cardId.isNullOrBlank() && row.objectKey.isNullOrBlank() &&
        row.sessionId.isNullOrBlank() && !row.hasDeletedCloudCard &&
        row.sourceDeviceType != null && row.deviceFileKey == source.fileKey &&
        row.fileName == source.fileName && row.audioFilePath == source.path &&
        row.createdAt == source.createdAt
}
