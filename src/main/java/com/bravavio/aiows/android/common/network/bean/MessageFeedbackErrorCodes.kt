/*
 * Holds the message feedback error codes as string constants, each namespaced by a prefix before
 * its slash.
 */
package com.bravavio.aiows.android.common.network.bean

object MessageFeedbackErrorCodes {
    const val DETAIL_TOO_LONG = "feedback/detail-too-long"
    const val INVALID_TARGET = "feedback/invalid-target"
    const val INVALID_VALUE = "feedback/invalid-value"
    const val MESSAGE_NOT_FOUND = "message/not-found"
    const val MISSING_DETAIL = "feedback/missing-detail"
}
