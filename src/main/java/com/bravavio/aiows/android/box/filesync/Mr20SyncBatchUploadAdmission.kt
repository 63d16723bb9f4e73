/*
 * Pairs an admission decision with an optional batch context.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20SyncBatchUploadAdmission(
    val admitted: Boolean,
    val context: Mr20SyncBatchContext?
)
