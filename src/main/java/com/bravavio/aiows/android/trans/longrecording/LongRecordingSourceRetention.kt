/*
 * Decides whether a device import proof blocks, and answers true on every uncertain path: no owner
 * token, a mismatched owner fingerprint, an unfinished ledger entry, or an MR20 session that
 * cannot be parsed or has no submission entry. Otherwise it reads the review ledger, measures the
 * recording's length, and then defers to the account epoch check and the review policy.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.filesync.DeviceImportProof
import com.bravavio.aiows.android.box.filesync.Mr20SessionFile
import com.bravavio.aiows.android.box.filesync.Mr20SessionStore

internal object LongRecordingSourceRetention {

    fun blocks(context: Context, proof: DeviceImportProof): Boolean {
        val token = LongRecordingReviews.owner(context) ?: return true
        if (proof.ownerFingerprint != token.ownerFingerprint) return true
        val target = proof.target
        val related = LongRecordingReviews.ledger(context).entries(token.ownerFingerprint)
            .filter { entry -> target.deviceFileKey in entry.deviceFileKeys }
        if (related.any { !it.completed }) return true
        // A completed, approved review skips the duration checks, so only an invalid account token
        // still blocks.
        if (related.any { it.completed && it.approved }) {
            return !AccountEpochGates.get(context).isTokenValid(token)
        }

        // Takes the larger of the reported and measured lengths, and an unmeasurable file counts
        // as 0; for example, reported 300 with no measurement gives 300.
        val localSeconds = maxOf(
            target.durationSec,
            LongRecordingReviews.measureSeconds(proof.localPath) ?: 0L,
        )
        // MR20 sessions also take their segment manifest duration, so the result is never shorter
        // than the manifest.
        val decodableSeconds = if (target.deviceType == DeviceType.MR20) {
            val file = Mr20SessionFile.parse(target.wireName) ?: return true
            val request = Mr20SessionStore.entryForSubmission(
                context = context,
                owner = token.ownerFingerprint,
                mac = target.deviceMac,
                key = file.sessionKey,
                deviceConfirmedIdle = false,
            )?.request ?: return true
            maxOf(
                localSeconds,
                LongRecordingReviewPolicy.manifestDuration(
                    request.segments.map { it.durationSec },
                ),
            )
        } else {
            localSeconds
        }
        return !AccountEpochGates.get(context).isTokenValid(token) ||
            LongRecordingReviewPolicy.requiresReview(decodableSeconds)
    }
}
