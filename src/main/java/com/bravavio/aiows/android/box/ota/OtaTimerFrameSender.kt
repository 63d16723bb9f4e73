/*
 * Sends firmware frames over a link at a fixed interval, keeping running statistics and stopping
 * at the first failure it is told about. The clock, sleeping, frame writes and failure checks are
 * all passed in, so send only decides when to write and what to count. Frames are either cut from
 * the firmware here or, when a sequence is given, taken from it, with each accepted write reported
 * back to it. waitUntil sleeps in slices no longer than the interval, so a failure or a
 * cancellation is noticed between slices.
 */
package com.bravavio.aiows.android.box.ota

import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class OtaTimerFrameSender(
    private val intervalMs: Long,
    private val finishDelayMs: Long,
    private val initialDelayMs: Long,
    private val writeAdmissionTimeoutMs: Long,
    private val nowMs: () -> Long,
    private val waitMs: suspend (Long) -> Unit,
    private val writeFrame: (ByteArray) -> Boolean,
    private val pollFailure: () -> Failure?,
    private val onProgress: (Progress) -> Unit
) {

    enum class Failure {
        GATT_REJECTED,
        CALLBACK_FAILED,
        DISCONNECTED,
        DEVICE_REJECTED,
        LINK_ERROR,
        RESEND_INVALID,
        RESEND_EXHAUSTED
    }

    data class Progress(
        val frames: Int = 0,
        val bytes: Long = 0L,
        val elapsedMs: Long = 0L,
        val minGapMs: Long = 0L,
        val maxGapMs: Long = 0L,
        val rejectedWrites: Int = 0
    )

    data class Result(
        val progress: Progress,
        val failure: Failure?
    )

    suspend fun send(
        firmware: ByteArray,
        frameLimit: Int,
        sequence: Mr20OtaSequence? = null
    ): Result {
        require(intervalMs > 0L)
        require(finishDelayMs >= 0L)
        require(initialDelayMs >= 0L)
        require(writeAdmissionTimeoutMs > 0L)
        require(frameLimit in 1..(sequence?.frameCount ?: OtaFraming.frameCount(firmware.size)))

        var progress = Progress()
        /**
         * The initial delay ends before start is read, so elapsedMs leaves it out, and a failure
         * during this delay returns empty progress.
         */
        waitUntil(nowMs() + initialDelayMs)?.let { return Result(progress, it) }
        val start = nowMs()
        /**
         * When resuming a sequence, the first send waits one interval after its last submission.
         * For example, a last submission at 1000 with a 30 ms interval gives 1030, unless start is
         * already later.
         */
        var nextSend = sequence?.lastSubmitAt?.let { max(start, it + intervalMs) } ?: start
        var lastWriteStart: Long? = null
        var firstRejectedAt: Long? = null

        while (true) {
            pollFailure()?.let { return Result(progress, it) }
            if ((sequence?.nextFrame ?: progress.frames) >= frameLimit) {
                waitUntil(nowMs() + finishDelayMs)?.let { return Result(progress, it) }
                // Completion is checked again after the finish delay. If the sequence's next frame
                // fell below the limit during that wait, sending resumes.
                if ((sequence?.nextFrame ?: progress.frames) >= frameLimit) {
                    return Result(progress, null)
                }
            }
            waitUntil(nextSend)?.let { return Result(progress, it) }

            // The admission timeout is measured from the first rejection in a row, since only an
            // accepted write clears it.
            if (
                firstRejectedAt != null &&
                (nowMs() - firstRejectedAt) >= writeAdmissionTimeoutMs
            ) {
                return Result(progress, Failure.GATT_REJECTED)
            }

            val frame = sequence?.frame(firmware) ?: run {
                val range = OtaFraming.frameRange(firmware.size, progress.frames)
                firmware.copyOfRange(range.first, range.last + 1)
            }
            val attemptAt = nowMs()
            nextSend = attemptAt + intervalMs
            if (!writeFrame(frame)) {
                progress = progress.copy(rejectedWrites = progress.rejectedWrites + 1)
                if (firstRejectedAt == null) {
                    firstRejectedAt = attemptAt
                }
                // Retry a rejected write after at least 20 ms.
                nextSend = attemptAt + max(intervalMs, 20L)
                continue
            }
            firstRejectedAt = null
            sequence?.accepted(attemptAt)

            val actualGap = lastWriteStart?.let { attemptAt - it }
            val frames = progress.frames + 1
            progress = progress.copy(
                frames = frames,
                bytes = progress.bytes + frame.size - if (sequence == null) 0 else 2,
                elapsedMs = nowMs() - start,
                minGapMs = if (actualGap == null) {
                    0L
                } else if (progress.frames == 1) {
                    actualGap
                } else {
                    min(progress.minGapMs, actualGap)
                },
                maxGapMs = max(progress.maxGapMs, actualGap ?: 0L)
            )
            lastWriteStart = attemptAt
            // The progress callback runs every 100 accepted frames and once when the limit is
            // reached.
            if (progress.frames % 100 == 0 || (sequence?.nextFrame ?: progress.frames) == frameLimit) {
                onProgress(progress)
            }
        }
    }

    private suspend fun waitUntil(deadline: Long): Failure? {
        while (true) {
            currentCoroutineContext().ensureActive()
            pollFailure()?.let { return it }
            val remaining = deadline - nowMs()
            if (remaining <= 0L) {
                return null
            }
            waitMs(min(remaining, intervalMs))
        }
    }
}
