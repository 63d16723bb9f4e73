/*
 * Discards a pending phone recording through the coordinator and, only if OwnedAudioUpload.capture
 * for the activity still equals the given epoch, shows a toast chosen from the delete result and
 * the entry's protection, then refreshes. The finally block clears busy and discardRunning on
 * every exit, including the early return and a thrown exception.
 */
package com.bravavio.aiows.android.home.view

import android.widget.Toast
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.service.PendingPhoneCard
import com.bravavio.aiows.android.upload.OwnedAudioUpload
import com.bravavio.aiows.android.upload.PhonePendingDiscardConfirmation
import com.bravavio.aiows.android.upload.PhoneUploadDiscard
import com.bravavio.aiows.android.upload.PhoneUploadDiscardProtection

internal suspend fun HomePendingPhoneRecordings.discardPendingRecording(
    coordinator: PhoneUploadDiscard,
    confirmation: PhonePendingDiscardConfirmation,
    epoch: AccountEpochToken,
    entry: PendingPhoneCard,
) {
    try {
        val deleted = coordinator.discardPending(confirmation)
        // On a mismatch the toast and refresh are skipped, but the flags are still cleared.
        if (OwnedAudioUpload.capture(activity) != epoch) return
        val protection = coordinator.protection(entry)
        val message =
            when {
                deleted -> R.string.parity_upload_discard_done
                protection == PhoneUploadDiscardProtection.RETAINED ->
                    R.string.parity_upload_discard_retained
                else -> R.string.parity_upload_discard_failed
            }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        refresh()
    } finally {
        busy = false
        discardRunning = false
    }
}
