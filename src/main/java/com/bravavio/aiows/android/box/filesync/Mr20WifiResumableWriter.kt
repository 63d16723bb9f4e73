/*
 * Writes incoming upload chunks to a recording session, optionally checking them first against
 * overlap bytes that sit before a resume point. With no overlap, every chunk goes straight to
 * append. With overlap, the verifier decides per chunk whether to write, hold, drop or reject it,
 * and a match promotes the session before writing the matched tail and then the held flush bytes.
 * Every write passes through the arbiter, whose TERMINAL_CLAIMED result becomes CANCELLED.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20WifiResumableWriter(
    private val session: RecordingSink.Session,
    private val point: RecordingResumePoint?,
    overlap: ByteArray?,
    private val arbiter: Mr20WifiTerminalArbiter,
    private val beforeAppend: (Int) -> Unit,
    private val onWritten: (Int) -> Unit,
) {
    /**
     * A verifier exists only when overlap is given, and then point must be non-null or
     * construction throws.
     */
    private val verifier = overlap?.let { BleCandidateVerifier(it, requireNotNull(point).offsetBytes) }
    val overlapVerified: Boolean get() = verifier == null || verifier.state == BleCandidateVerifier.State.PASSED

    // Called when the upload ends; writes out an overlap that was only partly received.
    suspend fun onEndMarker(): Boolean {
        val verifier = verifier ?: return true
        // Any disposition other than PassThrough rejects the end of the upload.
        if (verifier.onUploadOver() != BleCandidateVerifier.OffDisposition.PassThrough) return false
        val remaining = verifier.incompleteOverlapEnd() ?: return true
        return arbiter.appendIfOpen {
            // The overlap starts at the resume offset minus its length, e.g. offset 4096 with 512
            // overlap bytes gives 3584.
            session.finishIncompleteOverlap(requireNotNull(point).offsetBytes - verifier.overlapBytes, remaining)
        } == Mr20WifiAppendResult.APPENDED
    }

    suspend fun accept(bytes: ByteArray): Result {
        val verifier = verifier ?: return append(bytes)
        return when (val action = verifier.onPayload(bytes)) {
            BleCandidateVerifier.Action.WriteAll -> append(bytes)
            BleCandidateVerifier.Action.Hold -> Result.ACCEPTED
            is BleCandidateVerifier.Action.Drop -> Result.PREFIX_REJECTED
            is BleCandidateVerifier.Action.Mismatch -> Result.OVERLAP_MISMATCH
            is BleCandidateVerifier.Action.Matched -> {
                // Overlap matched: promote the candidate and verify the session before writing the rest.
                val origin = requireNotNull(point)
                // Promotion is attempted only when the resume offset differs from the trusted
                // offset.
                if (origin.offsetBytes != origin.trustedOffsetBytes) {
                    if (!session.promoteBleCandidate(origin.offsetBytes)) return Result.PREFIX_REJECTED
                }
                if (!session.confirmFinalSourceVerification()) return Result.PREFIX_REJECTED
                if (!session.enableVerifiedTcpCheckpointing()) return Result.PREFIX_REJECTED
                val promotion = verifier.onPromotionResult(true)
                if (promotion !is BleCandidateVerifier.Promotion.Promoted) return Result.PREFIX_REJECTED
                // The tail is written before the flush, and a failed tail stops before the flush
                // is written.
                val result = append(action.tail)
                if (result != Result.ACCEPTED) return result
                append(promotion.flush)
            }
        }
    }

    private suspend fun append(bytes: ByteArray): Result {
        // An empty chunk skips the arbiter and both callbacks.
        if (bytes.isEmpty()) return Result.ACCEPTED
        return when (arbiter.appendIfOpen {
            beforeAppend(bytes.size)
            session.append(bytes)
        }) {
            Mr20WifiAppendResult.APPENDED -> {
                // onWritten fires only for APPENDED, while beforeAppend runs inside the block
                // given to the arbiter.
                onWritten(bytes.size)
                Result.ACCEPTED
            }
            Mr20WifiAppendResult.APPEND_FAILED -> Result.LOCAL_IO_FAILED
            Mr20WifiAppendResult.TERMINAL_CLAIMED -> Result.CANCELLED
        }
    }

    enum class Result { ACCEPTED, CANCELLED, LOCAL_IO_FAILED, OVERLAP_MISMATCH, PREFIX_REJECTED }
}
