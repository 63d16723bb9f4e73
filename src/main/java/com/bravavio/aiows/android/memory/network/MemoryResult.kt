/*
 * Result of a memory network call: success with data, failure with optional code and HTTP status,
 * or unauthorized.
 */
package com.bravavio.aiows.android.memory.network

sealed class MemoryResult<out T> {
    data class Success<T>(val data: T) : MemoryResult<T>()
    data class Failure(val code: String?, val message: String, val httpStatus: Int? = null) : MemoryResult<Nothing>()
    object Unauthorized : MemoryResult<Nothing>()
}
