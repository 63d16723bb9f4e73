/*
 * Registers a version 2 proof in the journal that freshly captured audio belongs to the epoch's
 * owner. The proof records the session, path, byte count and SHA-256. Both the account epoch and
 * the producer's ownership must hold before hashing, after hashing and inside the commit, or an
 * exception is thrown.
 */
package com.bravavio.aiows.android.common.service

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.upload.PhoneFreshCaptureProof

import java.io.IOException

private suspend fun rememberFreshCapture(
    context: Context,
    epoch: AccountEpochToken,
    producerStillOwns: () -> Boolean,
    path: String,
    sessionId: String,
) {
    PendingPhoneCards.requireCurrent(context, epoch)
    check(producerStillOwns())
    val file = PendingPhoneCards.recordingFile(context, path)
        ?: throw IOException("Fresh captured audio unavailable")
    val size = file.length()
    val proof = PhoneFreshCaptureProof(
        version = 2,
        owner = epoch.ownerFingerprint,
        sessionId = sessionId,
        localPath = file.path,
        bytes = size,
        sha256 = PendingPhoneCards.sha256(file),
        fileAssociationUnverified = false,
    )
    // Rechecks size and ownership after hashing, since either can change while sha256 reads the
    // file.
    check(file.length() == size && producerStillOwns())
    val accepted = AccountEpochGates.get(context).commitIfCurrent(epoch) {
        // Ownership is checked again inside the commit because it may have lapsed between the
        // earlier check and the commit.
        check(producerStillOwns())
        PendingPhoneCards.journal(context).registerFreshCapture(proof)
    }
    check(accepted)
}
