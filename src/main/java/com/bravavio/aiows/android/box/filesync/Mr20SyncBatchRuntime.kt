/*
 * Bundles a batch scope, its commit and a lambda reporting currency.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20SyncBatchRuntime(
    val scope: Mr20SyncBatchScope,
    val isCurrent: () -> Boolean,
    val commit: Mr20SyncBatchCommit
)
