/*
 * Decides which local card files count as pending uploads on the home list, and attaches to those
 * rows the latest committed device-import time found in stored import proofs. The row overload of
 * includes also requires that the row has no cardVo, then defers to the file overload for the
 * status and release checks. withImportTimes does no work unless an owner is given and at least
 * one row qualifies. It then asks importTimes for a map from file id to time and copies each time
 * onto the qualifying card rows.
 */
package com.bravavio.aiows.android.home.filter

import android.content.Context
import com.google.gson.Gson
import com.bravavio.aiows.android.box.filesync.DeviceImportProof
import com.bravavio.aiows.android.common.service.RecordingPrecheckPolicy
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.bean.HomeCardTask
import java.util.concurrent.CancellationException

object HomePendingUploads {
    fun includes(row: HomeCardTask.Card): Boolean {
        val file = row.cardFileInfoEntity ?: return false
        return row.cardVo == null && includes(file)
    }

    fun includes(file: CardFileInfoEntity): Boolean {
        return file.cardId.isNullOrBlank() &&
            file.sessionId.isNullOrBlank() &&
            file.permitsCloudProcessing &&
            (file.cloudPipelineReleased || file.cloudReleaseRequested) &&
            file.status in setOf(0, 1, 2) &&
            !RecordingPrecheckPolicy.isHold(file.failureReason)
    }

    suspend fun withImportTimes(
        context: Context,
        rows: List<HomeCardTask>,
        owner: String?,
    ): List<HomeCardTask> {
        if (owner.isNullOrBlank() || rows.isEmpty() || rows.none { it is HomeCardTask.Card && includes(it) }) return rows
        val times = importTimes(
            context,
            rows.filterIsInstance<HomeCardTask.Card>().mapNotNull { it.cardFileInfoEntity },
            owner,
        )
        return rows.map { row ->
            if (row !is HomeCardTask.Card || !includes(row)) return@map row
            // A qualifying row with no matching proof gets null here, so any earlier value on it
            // is cleared.
            row.copy(localImportedAtMs = row.cardFileInfoEntity?.id?.let(times::get))
        }
    }

    suspend fun importTimes(
        context: Context,
        files: List<CardFileInfoEntity>,
        owner: String,
        includeLocalBond: Boolean = false,
    ): Map<Long, Long> {
        // With includeLocalBond set, local-only files whose source type is 3 (which
        // LocalRecordingFilter maps to BOND) are also timed, even though they are not pending
        // uploads.
        val targets = files.filter { includes(it) || (includeLocalBond && it.isLocalOnly && it.sourceDeviceType == 3) }
        if (targets.isEmpty()) return emptyMap()
        val gson = Gson()
        val proofs =
            try {
                HeraLedgerDatabase.getInstance(context).deviceDeletionDao().proofs(owner).mapNotNull { entity ->
                    runCatching { gson.fromJson(entity.payload, DeviceImportProof::class.java) }.getOrNull()?.takeIf {
                        it.isValid() && it.ownerFingerprint == owner && it.sourceProofId == null && it.legacyImportedSizeBytes == null &&
                            it.committedAtMillis > 0L && entity.proofId == it.id && entity.committedAtMillis == it.committedAtMillis &&
                            entity.ownerFingerprint == owner && entity.deviceFileKey == it.target.deviceFileKey &&
                            entity.deviceType == it.target.deviceType.apiValue
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; any other failure while
                // reading proofs yields no times rather than an error.
                throw error
            } catch (error: Exception) {
                emptyList()
            }
        return targets.mapNotNull { file ->
            proofs.filter {
                it.ownerFingerprint == file.ownerFingerprint &&
                    it.target.deviceType.apiValue == file.sourceDeviceType &&
                    it.target.deviceFileKey == file.deviceFileKey &&
                    it.localPath == file.audioFilePath
            }.maxOfOrNull { it.committedAtMillis }?.let { file.id to it }
        }.toMap()
    }
}
