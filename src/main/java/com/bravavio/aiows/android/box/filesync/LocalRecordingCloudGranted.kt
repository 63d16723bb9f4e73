/*
 * Authorizes a cloud upload for a granted local recording selection by giving
 * LocalRecordingSessionCloudAuthorization a set of callbacks and then calling authorize on the
 * receiver selection. The callbacks re-check the account token and AI consent, compare the stored
 * session with the selection's manifest, verify phone copies and no-audio proofs, publish the rows
 * and schedule recovery work. Rows with source device type 3 publish through Mr20SessionStore,
 * which receives publishCurrent as its publish step. Other rows call publishCurrent directly,
 * which runs inside a database transaction.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.Activity

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao

import java.util.concurrent.Callable

/**
 * Returns the result of authorize. The callbacks read the `selection` parameter, while authorize
 * is called on the receiver.
 */
internal suspend fun LocalRecordingCloudSelection.authorizeGranted(
    activity: Activity,
    gate: AccountEpochGate,
    token: AccountEpochToken,
    selection: LocalRecordingCloudSelection,
): Boolean {
    val dao = HeraLedgerDatabase.getInstance(activity).cardFileInfoEntityDao()
    val coordinator = FileSyncCoordinator.getInstance(activity).deletionCoordinator
    // verifyCompleteCopy takes its expected size from the single manifest segment with the row's
    // device file key. When there is no manifest, no matching segment or more than one, the
    // expected size is null.
    return LocalRecordingSessionCloudAuthorization(
        isCurrentAndConsented = { gate.isTokenValid(token) && AiConsentGate.isAccepted() },
        sameManifest = { selection.sameManifest(activity, token) },
        verifyCompleteCopy = { row ->
            val expected = selection.manifest?.segments?.singleOrNull { it.deviceFileKey == row.deviceFileKey }?.fileSize
            LocalRecordingCloudAction.verifiedPhoneCopy(activity, row, token, expected)
        },
        publishIfCurrent = { checked ->
            val row = checked.rows.first()
            if (row.sourceDeviceType == 3) {
                // For type 3 rows, publishing goes ahead when the checked manifest equals the
                // expected one, or when the first row has no known session source. Otherwise the
                // callback returns 0 without publishing.
                val sameManifest = checked.manifest == checked.expectedManifest ||
                    !LocalRecordingCloudAction.knownSessionSource(activity, row, token)
                if (sameManifest) {
                    // replacement is passed only when the checked manifest differs from the
                    // expected one. includedKeys combines the rows' non-null device file keys with
                    // the keys of noAudioProofIds. requireNotNull throws if the first row has no
                    // device MAC.
                    Mr20SessionStore.publishLocalCloudSelection(
                        context = activity,
                        owner = token.ownerFingerprint,
                        mac = requireNotNull(row.deviceMac),
                        key = Mr20SessionFile.parse(row.recordingId ?: row.fileName)?.sessionKey,
                        expected = checked.expectedManifest,
                        independent = checked.individualImport,
                        replacement = checked.manifest.takeIf { it != checked.expectedManifest },
                        account = token,
                        includedKeys = checked.rows.mapNotNullTo(mutableSetOf()) { it.deviceFileKey } +
                            checked.noAudioProofIds.keys,
                        publish = { publishCurrent(dao, gate, token, checked, activity) },
                    )
                } else 0
            } else publishCurrent(dao, gate, token, checked, activity)
        },
        schedule = {
            if (gate.isTokenValid(token) && AiConsentGate.isAccepted()) {
                // Each row is re-read by id and skipped if it is missing, not eligible for this
                // owner, or carries a terminal source error. Each remaining row has its upload
                // failure count cleared.
                selection.localRows.forEach { scopeRow ->
                    val current = dao.queryByIdForAuthorization(scopeRow.id)
                        ?.takeIf { it.isCloudPipelineEligibleForOwner(token.ownerFingerprint) }
                        ?.takeIf { !RecordingSourceFailure.isTerminal(it.recordingSourceErrorCode) }
                        ?: return@forEach
                    BoxUploadFailureCountStore.clear(
                        activity,
                        BoxUploadFailureCountStore.scopeKey(current, token.ownerFingerprint),
                    )
                }
                // Recovery is scheduled once after the loop, even if every row was skipped, but
                // only while the token is valid and consent is accepted.
                BoxRecoveryWorker.schedule(activity.applicationContext)
            }
        },
        verifyExcludedNoAudio = { checked ->
            checked.noAudioProofIds.all { (id, proofId) ->
                val row = checked.excludedRows[id]
                // A missing excluded row yields a null proof, so that entry matches only a null
                // expected proof id.
                val currentProof = row?.let { LocalRecordingCloudAction.verifiedNoAudioProof(activity, it, token) }
                currentProof == proofId
            }
        },
    ).authorize(this)
}

// Whether the stored session for the first row still matches this selection's manifest.
private fun com.bravavio.aiows.android.box.filesync.LocalRecordingCloudSelection.sameManifest(
    activity: Activity,
    token: AccountEpochToken,
): Boolean {
    // An individual import passes only when the first row has no stored session and no known
    // session source.
    if (individualImport) {
        return LocalRecordingCloudAction.session(activity, rows.first(), token) == null &&
            !LocalRecordingCloudAction.knownSessionSource(activity, rows.first(), token)
    }
    if (manifest != null) {
        return LocalRecordingCloudAction.session(activity, rows.first(), token)?.request == expectedManifest
    }
    // Without a manifest, type 3 rows pass only if a stored session exists and is marked legacy.
    // All other rows pass.
    if (rows.first().sourceDeviceType == 3) {
        val entry = LocalRecordingCloudAction.session(activity, rows.first(), token)
        if (entry == null || !entry.legacy) return false
    }
    return true
}

private fun publishCurrent(
    dao: CardFileInfoEntityDao,
    gate: AccountEpochGate,
    token: AccountEpochToken,
    selection: LocalRecordingCloudSelection,
    activity: Activity,
): Int = LocalRecordingCloudAction.publishIfCurrent(dao, gate, token, selection) {
    // The publish block runs inside runInTransaction, and its result is cast to Int.
    HeraLedgerDatabase.getInstance(activity).runInTransaction(Callable { it() }) as Int
}
