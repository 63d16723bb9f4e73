/*
 * Bundles a pending phone card with an epoch token, canonical path, hash, and an optional cloud
 * card id and upload task.
 */
package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.service.PendingPhoneCard

internal data class PhonePendingDiscardConfirmation(
    val entry: PendingPhoneCard,
    val epoch: AccountEpochToken,
    val canonicalPath: String,
    val sha256: String,
    val cloudCardId: String?,
    val task: UploadTaskEntity?,
)
