/*
 * Holds an upload's epoch, id, key and content type for renewal checks.
 */
package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.auth.AccountEpochToken

data class OwnedUploadIdentity(val epoch: AccountEpochToken, val uploadId: String, val objectKey: String, val contentType: String)
