/*
 * Collects chat session error code strings as constants and offers one helper that matches a code
 * against one of them.
 */
package com.bravavio.aiows.android.common.network.bean

/**
 * Chat session error codes, in the form `"<domain>/<specific-slug>"`.
 */
object ChatSessionErrorCodes {
    const val SESSION_NOT_FOUND = "chat/session-not-found"
    const val SESSION_TRASHED = "chat/session-trashed"
    const val SESSION_NOT_TRASHED = "chat/session-not-trashed"
    const val SESSION_EXPIRED = "chat/session-expired"
    const val SEARCH_QUERY_EMPTY = "search/query-empty"
    const val QUERY_EMPTY = "chat/query-empty"
    const val TITLE_EMPTY = "chat/title-empty"
    const val TITLE_TOO_LONG = "chat/title-too-long"
    const val INVALID_PARAMS = "validation/invalid-params"

    /**
     * Exact, case-sensitive comparison; a null code or any other constant, including
     * SESSION_TRASHED or SESSION_EXPIRED, gives false.
     */
    fun isNotFound(code: String?): Boolean = code == SESSION_NOT_FOUND
}
