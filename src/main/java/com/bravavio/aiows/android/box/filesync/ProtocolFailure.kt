/*
 * Reports a failed catalog request as an event that carries the request's identity, a reason
 * category and free-text detail.
 */
package com.bravavio.aiows.android.box.filesync

data class ProtocolFailure(
    override val identity: Mr20CatalogRequestIdentity,
    val reason: Reason,
    val detail: String
) : Mr20CatalogEvent {
    enum class Reason {
        INVALID_ENCODING,
        INVALID_FRAMING,
        UNSUPPORTED_PREFIX,
        UNKNOWN_FRAME,
        FIELD_COUNT,
        INVALID_PATH,
        INVALID_NUMBER,
        BUFFER_LIMIT,
        COUNT_MISMATCH,
        DUPLICATE_ITEM,
        UNEXPECTED_EVENT,
        STALE_IDENTITY,
        DISCONNECTED,
        TIMEOUT,
        BUSY,
        NOT_READY
    }
}
