package com.bravavio.aiows.android.trans.view

import android.util.Log
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.adapter.HomeRecordingCleanupPolicy
import java.util.concurrent.CancellationException

/**
 * Deletes the Box draft. While a quick-cleanup epoch is active, the Room row is re-read first and
 * the delete is refused unless it is still the same device draft, still offered for local cleanup
 * and owned by the current account. Failures are logged and reported as false.
 */
private suspend fun AudioPlayV3Activity.deleteIfStillOwned(
    box: CardFileInfoEntity,
): Boolean {
    return try {
        val fresh =
            if (quickCleanupEpoch == null) {
                box
            } else {
                val row = HeraLedgerDatabase.getInstance(applicationContext)
                    .cardFileInfoEntityDao()
                    .queryById(box.id) ?: return false
                // Checked after the read because the epoch may have ended while the query ran.
                if (!quickCleanupCurrent()) return false
                // Compare exact Room identity as well as ownership. If the deviceFileKey was reassigned to
                // another present entity in the same account, a fingerprint-only check would delete the
                // wrong row.
                if (
                    row.deviceFileKey != box.deviceFileKey ||
                    !HomeRecordingCleanupPolicy.localOffered(row)
                ) {
                    return false
                }
                val freshOwner = row.ownerFingerprint
                val currentEpoch = quickCleanupEpoch
                // A row with no owner fingerprint passes. A different owner, or an epoch that
                // became null, refuses the delete.
                if (freshOwner != null && freshOwner != currentEpoch?.ownerFingerprint) return false
                row
            }
        deleteBoxDraft(fresh)
        true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Covers both the Room read and the delete itself.
        Log.e("AudioPlayV3", "deleteBoxDraft failed", error)
        false
    }
}
