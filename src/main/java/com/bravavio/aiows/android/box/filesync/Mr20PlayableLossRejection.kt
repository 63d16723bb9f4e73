/*
 * Reasons a partially received recording's inspection or acceptance can fail.
 */
package com.bravavio.aiows.android.box.filesync

enum class Mr20PlayableLossRejection {
    INVALID_FILE,
    UNSUPPORTED_ENCODING,
    INCOMPLETE_DECODE,
    LOSS_BUDGET_EXCEEDED,
    POLICY_REJECTED,
    DIGEST_MISMATCH,
    CANDIDATE_UNAVAILABLE,
}
