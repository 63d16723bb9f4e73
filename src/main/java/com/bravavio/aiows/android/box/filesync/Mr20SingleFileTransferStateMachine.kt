/*
 * Tracks one file transfer attempt through a fixed sequence. start moves Idle to AwaitingStart,
 * onSinkReady moves it to Receiving, onBinary counts bytes, an OFF control moves it to
 * AwaitingCompletion, onCompletionQuiet moves it to Committing and onCommitted moves it to
 * Completed. Each event carries an identity, and one that doesn't match the active attempt via
 * sameAttempt returns IGNORED_STALE without changing state. Every rule violation goes through
 * fail, which records Failed with a reason. acceptPlayableLoss is a second route into Committing.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20SingleFileTransferStateMachine {
    /**
     * Set once by acceptLength and never cleared, so a second length declaration fails in any
     * state.
     */
    var hasDeclaredLength: Boolean = false
        private set

    /**
     * Resume offset from start; awaitingFileOpenResult compares receivedBytes to it to tell
     * whether any new bytes have arrived.
     */
    private var startOffsetBytes: Long = 0L

    var state: Mr20SingleFileTransferState = Mr20SingleFileTransferState.Idle
        private set

    /**
     * Null in Idle and the ended states; after onSinkReady a length not yet declared is held as 0,
     * and AwaitingCompletion and Committing carry that value on.
     */
    val authoritativeLength: Long?
        get() = when (val current = state) {
            is Mr20SingleFileTransferState.AwaitingStart -> current.authoritativeLength
            is Mr20SingleFileTransferState.Receiving -> current.authoritativeLength
            is Mr20SingleFileTransferState.AwaitingCompletion -> current.authoritativeLength
            is Mr20SingleFileTransferState.Committing -> current.authoritativeLength
            else -> null
        }

    // True until the device declares a length, as long as no bytes beyond the resume offset have arrived.
    val awaitingFileOpenResult: Boolean
        get() {
            // Kotlin's && binds tighter than ||, so the offset check applies only to Receiving;
            // e.g. after start(id, 4096) and sink ready, this stays true until the first frame
            // moves receivedBytes past 4096.
            val current = state
            return !hasDeclaredLength && (
                current is Mr20SingleFileTransferState.AwaitingStart ||
                    current is Mr20SingleFileTransferState.Receiving &&
                    current.receivedBytes == startOffsetBytes
                )
        }

    /**
     * Returns false without changing state when not Idle or when the offset is negative; nothing
     * in this class sets Idle again, so an instance accepts one start.
     */
    fun start(identity: Mr20TransferIdentity, resumeOffsetBytes: Long = 0L): Boolean {
        if (state != Mr20SingleFileTransferState.Idle) return false
        if (resumeOffsetBytes < 0L) return false
        startOffsetBytes = resumeOffsetBytes
        state = Mr20SingleFileTransferState.AwaitingStart(identity, resumeOffsetBytes)
        return true
    }

    /**
     * Unknown texts change nothing. The error text itself begins with the length prefix, so its
     * exact match must be checked first, or it would be parsed as a length and fail as
     * non-decimal.
     */
    fun onControl(identity: Mr20TransferIdentity, payload: ByteArray): Mr20TransferEventResult {
        if (!matchesCurrent(identity)) return Mr20TransferEventResult.IGNORED_STALE
        val text = payload.toString(Charsets.UTF_8)
        return when {
            text == CONTROL_ERROR -> fail("device file open failed")
            text.startsWith(CONTROL_LENGTH_PREFIX) ->
                acceptLength(text.removePrefix(CONTROL_LENGTH_PREFIX))
            text == CONTROL_OFF -> acceptOff()
            text == CONTROL_SHUT -> fail("unexpected SHUT")
            else -> Mr20TransferEventResult.IGNORED_UNRELATED_CONTROL
        }
    }

    /**
     * Only AwaitingStart can become ready; in any other state a matching identity fails the
     * attempt, while a mismatch is just stale.
     */
    fun onSinkReady(identity: Mr20TransferIdentity): Mr20TransferEventResult {
        val current = state as? Mr20SingleFileTransferState.AwaitingStart
            ?: return if (matchesCurrent(identity)) {
                fail("sink became ready in invalid state")
            } else {
                Mr20TransferEventResult.IGNORED_STALE
            }
        if (!current.identity.sameAttempt(identity)) return Mr20TransferEventResult.IGNORED_STALE
        // Counting resumes at the offset, and a length not yet declared becomes 0; e.g. offset
        // 4096 with no length gives length 0 and 4096 bytes received.
        state = Mr20SingleFileTransferState.Receiving(
            identity = current.identity,
            authoritativeLength = current.authoritativeLength ?: 0L,
            receivedBytes = current.resumeOffsetBytes,
        )
        return Mr20TransferEventResult.ACCEPTED
    }

    /**
     * Only counts bytes; the payload itself is not seen here, and the running total is not
     * compared with authoritativeLength.
     */
    fun onBinary(identity: Mr20TransferIdentity, payloadSize: Int): Mr20TransferEventResult {
        if (!matchesCurrent(identity)) return Mr20TransferEventResult.IGNORED_STALE
        if (payloadSize <= 0) return fail("empty binary frame")
        // Frames outside Receiving fail the attempt, with a distinct reason when OFF has already
        // been seen.
        val current = state as? Mr20SingleFileTransferState.Receiving
            ?: return fail(
                if ((state as? Mr20SingleFileTransferState.AwaitingCompletion)?.offSeen == true) {
                    "binary data arrived after OFF"
                } else {
                    "binary data arrived in ${state.javaClass.simpleName}"
                },
            )
        val next = current.receivedBytes + payloadSize
        // next is smaller only if the Long addition wrapped, which needs receivedBytes near
        // Long.MAX_VALUE.
        if (next < current.receivedBytes) return fail("binary data exceeds authoritative LEN")
        state = current.copy(receivedBytes = next)
        return Mr20TransferEventResult.ACCEPTED
    }

    fun onCompletionQuiet(identity: Mr20TransferIdentity): Mr20TransferEventResult {
        val current = state
        if (!matchesCurrent(identity)) return Mr20TransferEventResult.IGNORED_STALE
        // The quiet window counts only after OFF has moved the attempt to AwaitingCompletion; the
        // move to Committing drops receivedBytes.
        if (current !is Mr20SingleFileTransferState.AwaitingCompletion || !current.offSeen) {
            return fail("completion quiet window closed in invalid state")
        }
        state = Mr20SingleFileTransferState.Committing(current.identity, current.authoritativeLength)
        return Mr20TransferEventResult.ACCEPTED
    }

    /**
     * Commits without the OFF and quiet-window path, provided the acceptance is valid and its
     * declaredBytes equals the length this state expects.
     */
    fun acceptPlayableLoss(
        identity: Mr20TransferIdentity,
        acceptance: Mr20PlayableLossAcceptance,
        persistedFinal: Boolean = false,
    ): Mr20TransferEventResult {
        if (!matchesCurrent(identity)) return Mr20TransferEventResult.IGNORED_STALE
        val current = state
        // In Receiving the expected length is authoritativeLength, e.g. 1000 must match
        // declaredBytes 1000; in AwaitingStart with persistedFinal it is declaredBytes itself, so
        // only validity is checked; elsewhere it is null.
        val length = when (current) {
            is Mr20SingleFileTransferState.Receiving -> current.authoritativeLength
            is Mr20SingleFileTransferState.AwaitingStart ->
                if (persistedFinal) acceptance.declaredBytes else null
            else -> null
        }
        if (!acceptance.valid || length != acceptance.declaredBytes) {
            return fail("playable loss proof/state mismatch")
        }
        state = Mr20SingleFileTransferState.Committing(
            identity = identity,
            authoritativeLength = acceptance.declaredBytes,
            acceptedLoss = acceptance,
        )
        return Mr20TransferEventResult.ACCEPTED
    }

    fun onCommitted(
        identity: Mr20TransferIdentity,
        event: ImportedRecordingEvent,
    ): Mr20TransferEventResult {
        val current = state
        if (!matchesCurrent(identity)) return Mr20TransferEventResult.IGNORED_STALE
        // The event's identity is checked against identity.task rather than the whole identity.
        if (
            current !is Mr20SingleFileTransferState.Committing ||
            !event.identity.sameAttempt(identity.task)
        ) {
            return fail("commit result identity/state mismatch")
        }
        // Only a commit entered through acceptPlayableLoss has acceptedLoss set; then the
        // recording must carry the same acceptance, a size equal to the authoritative length and a
        // matching device.
        if (
            current.acceptedLoss != null && (
                event.recording.acceptedLoss != current.acceptedLoss ||
                    event.recording.authoritativeSizeBytes != current.authoritativeLength ||
                    !event.hasMatchingDevice()
                )
        ) {
            return fail("accepted recording differs from playable loss proof")
        }
        state = Mr20SingleFileTransferState.Completed(event)
        return Mr20TransferEventResult.ACCEPTED
    }

    /**
     * From Idle any identity cancels; otherwise the identity must match, so Completed, Failed and
     * Cancelled report stale and stay unchanged.
     */
    fun cancel(identity: Mr20TransferIdentity): Mr20TransferEventResult {
        if (state == Mr20SingleFileTransferState.Idle) {
            state = Mr20SingleFileTransferState.Cancelled
            return Mr20TransferEventResult.ACCEPTED
        }
        if (!matchesCurrent(identity)) return Mr20TransferEventResult.IGNORED_STALE
        state = Mr20SingleFileTransferState.Cancelled
        return Mr20TransferEventResult.ACCEPTED
    }

    /**
     * Completed and Cancelled are final, but an earlier Failed is overwritten with the newer
     * reason.
     */
    fun fail(reason: String): Mr20TransferEventResult {
        if (state is Mr20SingleFileTransferState.Completed || state == Mr20SingleFileTransferState.Cancelled) {
            return Mr20TransferEventResult.IGNORED_STALE
        }
        state = Mr20SingleFileTransferState.Failed(reason)
        return Mr20TransferEventResult.FAILED
    }

    private fun acceptLength(raw: String): Mr20TransferEventResult {
        val current = state
        val canStoreLength =
            current is Mr20SingleFileTransferState.AwaitingStart ||
                current is Mr20SingleFileTransferState.Receiving ||
                current is Mr20SingleFileTransferState.AwaitingCompletion
        if (hasDeclaredLength || !canStoreLength) {
            return fail("duplicate or out-of-order U&LEN")
        }
        // The digit check comes before toLongOrNull, which would otherwise accept a sign such as
        // "-5" or "+5".
        if (raw.isEmpty() || !raw.all { it in '0'..'9' }) {
            return fail("LEN is not unsigned decimal")
        }
        // With only digits left, null can only mean the value exceeds Long.MAX_VALUE, such as a
        // 20-digit number.
        val length = raw.toLongOrNull() ?: return fail("LEN overflow")
        hasDeclaredLength = true
        val updated = when (current) {
            is Mr20SingleFileTransferState.AwaitingStart ->
                current.copy(authoritativeLength = length)
            is Mr20SingleFileTransferState.Receiving -> current.copy(authoritativeLength = length)
            is Mr20SingleFileTransferState.AwaitingCompletion -> current.copy(authoritativeLength = length)
            else -> return fail("LEN outside current receive")
        }
        state = updated
        return Mr20TransferEventResult.ACCEPTED
    }

    /**
     * OFF is valid only while receiving or, once, in AwaitingCompletion; the byte count and length
     * carry over unchanged.
     */
    private fun acceptOff(): Mr20TransferEventResult {
        val updated = when (val current = state) {
            is Mr20SingleFileTransferState.Receiving ->
                Mr20SingleFileTransferState.AwaitingCompletion(
                    identity = current.identity,
                    authoritativeLength = current.authoritativeLength,
                    receivedBytes = current.receivedBytes,
                    offSeen = true,
                )
            is Mr20SingleFileTransferState.AwaitingCompletion -> {
                if (current.offSeen) return fail("duplicate OFF")
                if (current.receivedBytes < 0) return fail("invalid received count")
                current.copy(offSeen = true)
            }
            else -> return fail("OFF arrived in ${current.javaClass.simpleName}")
        }
        state = updated
        return Mr20TransferEventResult.ACCEPTED
    }

    /**
     * Idle and the ended states never match, so late events after an attempt ends are reported
     * stale rather than failing it.
     */
    private fun matchesCurrent(identity: Mr20TransferIdentity): Boolean = when (val current = state) {
        is Mr20SingleFileTransferState.AwaitingStart -> current.identity.sameAttempt(identity)
        is Mr20SingleFileTransferState.Receiving -> current.identity.sameAttempt(identity)
        is Mr20SingleFileTransferState.AwaitingCompletion -> current.identity.sameAttempt(identity)
        is Mr20SingleFileTransferState.Committing -> current.identity.sameAttempt(identity)
        is Mr20SingleFileTransferState.Completed,
        Mr20SingleFileTransferState.Idle,
        is Mr20SingleFileTransferState.Failed,
        Mr20SingleFileTransferState.Cancelled,
        -> false
    }

    private companion object {
        const val CONTROL_LENGTH_PREFIX = "YJJ_DEV&U&"
        const val CONTROL_ERROR = "YJJ_DEV&U&ERR"
        const val CONTROL_OFF = "YJJ_DEV&OFF"
        const val CONTROL_SHUT = "YJJ_DEV&SHUT"
    }
}
