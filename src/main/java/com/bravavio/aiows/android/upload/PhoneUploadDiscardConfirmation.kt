/*
 * Data holder pairing an upload task with its account epoch token, canonicalPath and sha256
 * values.
 */
package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.auth.AccountEpochToken

data class PhoneUploadDiscardConfirmation(
    val task: UploadTaskEntity,
    val epoch: AccountEpochToken,
    val canonicalPath: String,
    val sha256: String
)
