/*
 * Returns the file's accepted loss only when a stored deletion proof matches it exactly: the same
 * loss, canonical local path, a known authoritative size, device MAC (ignoring case), directory,
 * wire name and duration. The proof must also verify for the current account. Non-MR20 devices
 * qualify only for end-marker completions.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

import java.io.File

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal suspend fun FileSyncCoordinator.verifiedPlayableLoss(
    file: ImportTaskFile,
    task: ImportTask,
    localPath: String
): Mr20PlayableLossAcceptance? {
    val loss = file.acceptedLoss ?: return null
    if (task.deviceType != DeviceType.MR20 && !loss.isEndMarkerCompletion) return null
    val account = deletionCoordinator.currentAccount() ?: return null
    val proof = deletionCoordinator.persistence.latestProof(
        owner = account.ownerFingerprint, deviceType = requireNotNull(task.deviceType.apiValue),
        key = file.key(task.deviceMac)
    ) ?: return null
    val context = coroutineContext
    if (proof.acceptedLoss != loss || proof.localPath != File(localPath).canonicalPath) return null
    if (proof.copySizeBytes != file.authoritativeSizeBytes || file.authoritativeSizeBytes == null) return null
    if (!proof.target.deviceMac.equals(task.deviceMac, ignoreCase = true) ||
        proof.target.directory != file.dir || proof.target.wireName != file.name ||
        proof.target.durationSec != file.durationSec.toLong()
    ) return null
    // ensureLive checks the coroutine context captured above, so cancellation stops verification.
    if (!deletionCoordinator.verifies(proof, account, ensureLive = { context.ensureActive() })) return null
    // The account is read again, so an account switch during verification gives null.
    return if (deletionCoordinator.currentAccount() != account) null else loss
}
