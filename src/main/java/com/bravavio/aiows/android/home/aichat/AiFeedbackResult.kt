/*
 * Sealed outcome of a feedback submission: success, or failure with an optional code and an
 * offline flag.
 */
package com.bravavio.aiows.android.home.aichat

/** Outcome of submitting feedback. */
sealed class AiFeedbackResult {

    object Success : AiFeedbackResult()

    data class Failure(val code: String?, val offline: Boolean) : AiFeedbackResult()
}
