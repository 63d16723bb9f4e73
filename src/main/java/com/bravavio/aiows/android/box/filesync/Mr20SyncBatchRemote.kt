/*
 * Wraps a remote call's result as either a Success value or a Failure with an optional HTTP status
 * and code.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface Mr20SyncBatchRemote<out T> {
    data class Success<T>(val value: T) : Mr20SyncBatchRemote<T>
    data class Failure(
        val http: Int?,
        val code: String?
    ) : Mr20SyncBatchRemote<Nothing>
}
