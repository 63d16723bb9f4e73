/*
 * Pairs a session entry with its selected file keys and any keys proven uploaded.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20SyncBatchCandidate(
    val entry: Mr20SessionStore.Entry,
    val selectedFileKeys: Set<String>,
    val provenUploadedFileKeys: Set<String> = emptySet(),
)
