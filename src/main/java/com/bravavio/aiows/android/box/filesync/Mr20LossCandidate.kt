/*
 * Holds a scope, observation id, declared and received byte counts, recording seconds and a
 * SHA-256 string.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20LossCandidate(
    val scope: Mr20LossCandidateScope,
    val observationId: String,
    val declaredBytes: Long,
    val receivedBytes: Long,
    val recordingSeconds: Int,
    val sha256: String,
)
