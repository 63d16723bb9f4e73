/*
 * Holds whether recovery needs a retry, the deferred failure codes and an account-change flag.
 */
package com.bravavio.aiows.android.box.filesync

internal data class ReimportMetadataRecoveryResult(
    val retryRequired: Boolean = false,
    val deferredCodes: Set<String> = emptySet(),
    val accountChanged: Boolean = false
)
