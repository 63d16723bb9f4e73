/*
 * Models a remote result as either typed data, or a failure whose status and code may be null.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface Mr20TimeRemote<out T> {
    data class Success<T>(val data: T) : Mr20TimeRemote<T>
    data class Failure(val status: Int?, val code: String?) : Mr20TimeRemote<Nothing>
}
