/*
 * Pairs an import task identity with a file key; data-class equality compares both.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20LossCandidateScope(
    val identity: ImportTaskIdentity,
    val fileKey: String,
)
