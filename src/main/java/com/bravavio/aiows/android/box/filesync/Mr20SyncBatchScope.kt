/*
 * Owner and target pair, compared by value as a data class.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20SyncBatchScope(
    val owner: String,
    val target: String
)
