/*
 * Deletes a pending card's local row and cancels its upload, but only while the given owner token
 * still owns the service's recording. The delete runs in a Room transaction, and any exception
 * from it is logged with the reason. Cancellation is then attempted after a fresh ownership check,
 * even if the delete failed.
 */
package com.bravavio.aiows.android.common.service

import android.util.Log
import androidx.room.withTransaction
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.upload.AudioUploadManager

internal class DeleteSessionCardAndFinishCleanup(
    private val service: PhoneRecordingService,
    private val pendingCardId: String,
    private val owner: AccountEpochToken,
    private val reason: String
) {
    suspend operator fun invoke() {
        try {
            service.appDb.withTransaction {
                // Ownership is checked inside the transaction, so if it was lost the card row is
                // left untouched.
                if (service.ownsRecording(owner)) {
                    val cardDao = service.appDb.cardEntityDao()
                    cardDao.deleteByCardId(pendingCardId)
                }
            }
        } catch (e: Exception) {
            Log.w(
                "PhoneRecordingService",
                "$reason delete local entity failed",
                e
            )
        }
        // Ownership is checked again because it may change after the transaction. This step still
        // runs when the delete threw.
        if (service.ownsRecording(owner)) {
            AudioUploadManager.getInstance(service).cancelUploadForCard(pendingCardId)
        }
    }
}
