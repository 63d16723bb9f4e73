package com.bravavio.aiows.android.common.network

/**
 * Error details for an envelope; implementations that do not override httpStatus report null.
 */
interface ResultEnvelopeError {
    val code: String?
    val message: String?
    /** HTTP 状态码,默认为 null */
    val httpStatus: Int? get() = null
}
