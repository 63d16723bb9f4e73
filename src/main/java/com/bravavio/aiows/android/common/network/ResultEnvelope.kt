/*
 * A generic business result: a success flag with an optional payload and an optional error.
 */
package com.bravavio.aiows.android.common.network

/**
 * 统一业务结果 envelope。
 */
interface ResultEnvelope<out T> {
    val success: Boolean
    val data: T?
    val error: ResultEnvelopeError?
}
