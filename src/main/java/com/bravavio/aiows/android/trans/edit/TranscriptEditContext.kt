/*
 * Names the raw transcript, base version and operation id an edit is tied to.
 */
package com.bravavio.aiows.android.trans.edit

data class TranscriptEditContext(
    val rawId: String,
    val baseVersion: String,
    val operationId: String,
)
