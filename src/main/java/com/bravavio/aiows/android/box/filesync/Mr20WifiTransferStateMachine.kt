/*
 * Enforces the order of events in one Wi-Fi transfer attempt and tracks the bytes and length it
 * sees. The normal path is start, then device Wi-Fi opened, network available, device connected
 * and socket connected, which leads to AwaitingLength; startOnEstablishedChannel jumps straight to
 * AwaitingLength. From there a length or receiver-ready moves to Receiving, and socket bodies add
 * bytes. A marker moves to AwaitingCompletion, a quiet period to Committing, and a commit ends in
 * Completed, either directly or through ClosingWifi. Each handler returns ACCEPTED, IGNORED_STALE
 * for an event from another attempt, or FAILED after switching to Failed.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * Tracks the order of Wi-Fi transfer events for one attempt. Callers own the Bluetooth/Wi-Fi side
 * effects around these states; this class owns their order.
 */
internal class Mr20WifiTransferStateMachine(
    private val catalogLength: Long,
    private val keptPrefixBytes: Long = 0L
) {
    /**
     * Negative sizes throw IllegalArgumentException at construction, so keptPrefixBytes can safely
     * seed receivedBytes.
     */
    init {
        require(catalogLength >= 0 && keptPrefixBytes >= 0)
    }

    /**
     * Only this class's handlers change it, and each one reads it once into a local before
     * deciding.
     */
    var state: Mr20WifiTransferState = Mr20WifiTransferState.Idle
        private set

    /**
     * Set once, by the first accepted onLength, and never cleared, so any second length fails even
     * after the state has moved on.
     */
    var hasDeclaredLength: Boolean = false
        private set

    /** The receiver may report ready before the length arrives; [onLength] fills the length in later. */
    fun onReceiverReady(identity: Mr20TransferIdentity): Mr20WifiEventResult =
        transitionFrom<Mr20WifiTransferState.AwaitingLength>(identity) {
            // Length 0 is a placeholder, and hasDeclaredLength stays false so onLength can still
            // fill it in from Receiving.
            Mr20WifiTransferState.Receiving(
                identity = identity,
                authoritativeLength = 0L,
                receivedBytes = keptPrefixBytes
            )
        }

    fun start(identity: Mr20TransferIdentity): Mr20WifiEventResult =
        transitionFrom<Mr20WifiTransferState.Idle>(identity) {
            Mr20WifiTransferState.OpeningDeviceWifi(identity)
        }

    /** Starts on an already established channel, skipping the Wi-Fi bring-up states. */
    fun startOnEstablishedChannel(identity: Mr20TransferIdentity): Mr20WifiEventResult =
        transitionFrom<Mr20WifiTransferState.Idle>(identity) {
            Mr20WifiTransferState.AwaitingLength(identity)
        }

    fun onDeviceWifiOpened(identity: Mr20TransferIdentity): Mr20WifiEventResult =
        transitionFrom<Mr20WifiTransferState.OpeningDeviceWifi>(identity) {
            Mr20WifiTransferState.AwaitingNetworkApproval(identity)
        }

    fun onNetworkAvailable(identity: Mr20TransferIdentity): Mr20WifiEventResult =
        transitionFrom<Mr20WifiTransferState.AwaitingNetworkApproval>(identity) {
            Mr20WifiTransferState.AwaitingDeviceConnected(identity)
        }

    fun onDeviceConnected(identity: Mr20TransferIdentity): Mr20WifiEventResult =
        transitionFrom<Mr20WifiTransferState.AwaitingDeviceConnected>(identity) {
            Mr20WifiTransferState.ConnectingSocket(identity)
        }

    fun onSocketConnected(identity: Mr20TransferIdentity): Mr20WifiEventResult =
        transitionFrom<Mr20WifiTransferState.ConnectingSocket>(identity) {
            Mr20WifiTransferState.AwaitingLength(identity)
        }

    /**
     * Accepted only once, from AwaitingLength, Receiving or AwaitingCompletion; in the last two it
     * patches the length into the existing state and keeps counters and flags.
     */
    fun onLength(identity: Mr20TransferIdentity, rawLength: String): Mr20WifiEventResult {
        val current = state
        if (!current.matches(identity)) return Mr20WifiEventResult.IGNORED_STALE
        val currentReceiving = current as? Mr20WifiTransferState.Receiving
        if (hasDeclaredLength ||
            (current !is Mr20WifiTransferState.AwaitingLength && currentReceiving == null &&
                current !is Mr20WifiTransferState.AwaitingCompletion)
        ) {
            return fail("duplicate or out-of-order W&LEN")
        }
        // Only ASCII digits pass, so "-5", "+5", " 5" and "" fail here, while "007" passes and
        // parses to 7.
        if (rawLength.isEmpty() || rawLength.any { it !in '0'..'9' }) {
            return fail("LEN is not unsigned decimal")
        }
        // Digits that overflow Long, such as "9223372036854775808", make toLongOrNull return null.
        val length = rawLength.toLongOrNull() ?: return fail("LEN overflow")
        hasDeclaredLength = true
        state = when (current) {
            is Mr20WifiTransferState.Receiving -> current.copy(authoritativeLength = length)
            is Mr20WifiTransferState.AwaitingCompletion -> current.copy(authoritativeLength = length)
            else -> Mr20WifiTransferState.Receiving(
                identity = identity,
                authoritativeLength = length,
                receivedBytes = keptPrefixBytes
            )
        }
        return Mr20WifiEventResult.ACCEPTED
    }

    fun onSocketBody(identity: Mr20TransferIdentity, byteCount: Int): Mr20WifiEventResult {
        val current = state
        if (!current.matches(identity)) return Mr20WifiEventResult.IGNORED_STALE
        // Bodies are counted only in Receiving; once a marker moves the state to
        // AwaitingCompletion, further bodies fail.
        val currentReceiving = current as? Mr20WifiTransferState.Receiving
            ?: return fail("socket body arrived out of order")
        if (byteCount <= 0) return fail("empty socket body")
        // Counting starts from keptPrefixBytes, so with a kept prefix of 100 and a body of 50 the
        // count becomes 150.
        val nextBytes = currentReceiving.receivedBytes + byteCount
        // With a positive byteCount the sum can only fall below the old count if it wraps past
        // Long.MAX_VALUE.
        if (nextBytes < currentReceiving.receivedBytes) return fail("socket body exceeds authoritative LEN")
        state = currentReceiving.copy(receivedBytes = nextBytes)
        return Mr20WifiEventResult.ACCEPTED
    }

    fun onMarker(identity: Mr20TransferIdentity): Mr20WifiEventResult {
        val current = state
        if (!current.matches(identity)) return Mr20WifiEventResult.IGNORED_STALE
        val currentReceiving = current as? Mr20WifiTransferState.Receiving
        if (currentReceiving != null) {
            // receivedBytes is not carried into AwaitingCompletion, while the length and any OFF
            // already seen are.
            state = Mr20WifiTransferState.AwaitingCompletion(
                identity = identity,
                authoritativeLength = currentReceiving.authoritativeLength,
                markerSeen = true,
                offSeen = currentReceiving.offSeen
            )
            return Mr20WifiEventResult.ACCEPTED
        }
        val completion = current as? Mr20WifiTransferState.AwaitingCompletion
            ?: return fail("marker arrived before length")
        // Replaying the same marker is harmless.
        if (!completion.markerSeen) {
            state = completion.copy(markerSeen = true)
        }
        return Mr20WifiEventResult.ACCEPTED
    }

    fun onOff(identity: Mr20TransferIdentity): Mr20WifiEventResult {
        val current = state
        if (!current.matches(identity)) return Mr20WifiEventResult.IGNORED_STALE
        val currentReceiving = current as? Mr20WifiTransferState.Receiving
        if (currentReceiving != null) {
            // A repeated OFF is accepted without changing state.
            if (currentReceiving.offSeen) return Mr20WifiEventResult.ACCEPTED
            state = currentReceiving.copy(offSeen = true)
            return Mr20WifiEventResult.ACCEPTED
        }
        val completion = current as? Mr20WifiTransferState.AwaitingCompletion
            ?: return fail("OFF arrived before W&LEN")
        if (completion.offSeen) return Mr20WifiEventResult.ACCEPTED
        state = completion.copy(offSeen = true)
        return Mr20WifiEventResult.ACCEPTED
    }

    fun onCompletionQuiet(identity: Mr20TransferIdentity): Mr20WifiEventResult {
        val current = state
        if (!current.matches(identity)) return Mr20WifiEventResult.IGNORED_STALE
        val completion = current as? Mr20WifiTransferState.AwaitingCompletion
            ?: return fail("completion quiet out of order")
        // The quiet period alone is not enough; without a marker the attempt fails, while a
        // missing OFF does not block the commit.
        if (!completion.markerSeen) return fail("device end marker missing")
        state = Mr20WifiTransferState.Committing(identity, completion.authoritativeLength)
        return Mr20WifiEventResult.ACCEPTED
    }

    /** Only a new session epoch for the same task may carry over a pending commit. */
    fun onControlSessionReestablished(
        previous: Mr20TransferIdentity,
        current: Mr20TransferIdentity
    ): Mr20WifiEventResult {
        // Gives the stale result, not a failure, when the state belongs to another attempt, the
        // task differs, or the epoch did not change.
        if (!state.matches(previous) ||
            !previous.task.sameAttempt(current.task) || previous.sessionEpoch == current.sessionEpoch
        ) {
            return Mr20WifiEventResult.IGNORED_STALE
        }
        // Only a pending commit is moved to the new identity; any other state stays keyed to the
        // old one.
        val committing = state as? Mr20WifiTransferState.Committing
            ?: return Mr20WifiEventResult.IGNORED_STALE
        state = committing.copy(identity = current)
        return Mr20WifiEventResult.ACCEPTED
    }

    fun onCommitted(identity: Mr20TransferIdentity, event: ImportedRecordingEvent): Mr20WifiEventResult {
        if (!state.matches(identity)) return Mr20WifiEventResult.IGNORED_STALE
        val committing = state as? Mr20WifiTransferState.Committing
        // The event must also belong to the same task attempt as the caller's identity.
        if (committing == null || !event.identity.sameAttempt(identity.task)) {
            return fail("commit identity/state mismatch")
        }
        state = Mr20WifiTransferState.ClosingWifi(identity, event)
        return Mr20WifiEventResult.ACCEPTED
    }

    /** Completes the commit directly, without waiting for the Wi-Fi to close. */
    fun onCommittedKeepingChannel(
        identity: Mr20TransferIdentity,
        event: ImportedRecordingEvent
    ): Mr20WifiEventResult {
        if (!state.matches(identity)) return Mr20WifiEventResult.IGNORED_STALE
        val committing = state as? Mr20WifiTransferState.Committing
        if (committing == null || !event.identity.sameAttempt(identity.task)) {
            return fail("commit identity/state mismatch")
        }
        // Skips ClosingWifi, so no onWifiClosed is expected afterwards.
        state = Mr20WifiTransferState.Completed(event)
        return Mr20WifiEventResult.ACCEPTED
    }

    fun onWifiClosed(identity: Mr20TransferIdentity): Mr20WifiEventResult {
        if (!state.matches(identity)) return Mr20WifiEventResult.IGNORED_STALE
        val closing = state as? Mr20WifiTransferState.ClosingWifi
            ?: return fail("WIFIC arrived out of order")
        state = Mr20WifiTransferState.Completed(closing.event)
        return Mr20WifiEventResult.ACCEPTED
    }

    /**
     * Allowed from any state that matches the identity, without checking the current step.
     */
    fun cancel(identity: Mr20TransferIdentity): Mr20WifiEventResult {
        if (!state.matches(identity)) return Mr20WifiEventResult.IGNORED_STALE
        state = Mr20WifiTransferState.Cancelled
        return Mr20WifiEventResult.ACCEPTED
    }

    fun pollute(identity: Mr20TransferIdentity, reason: String): Mr20WifiEventResult {
        if (!state.matches(identity)) return Mr20WifiEventResult.IGNORED_STALE
        state = Mr20WifiTransferState.SessionPolluted(reason)
        return Mr20WifiEventResult.ACCEPTED
    }

    fun fail(reason: String): Mr20WifiEventResult {
        // Once terminal, later failures are ignored, so the first failure reason or Cancelled,
        // Completed or SessionPolluted is kept.
        if (state.isTerminal) return Mr20WifiEventResult.IGNORED_STALE
        state = Mr20WifiTransferState.Failed(reason)
        return Mr20WifiEventResult.FAILED
    }

    /**
     * The reified T lets each handler name its one allowed source state.
     */
    private inline fun <reified T : Mr20WifiTransferState> transitionFrom(
        identity: Mr20TransferIdentity,
        next: () -> Mr20WifiTransferState
    ): Mr20WifiEventResult {
        val current = state
        // The identity check comes before the type check, so an event for another attempt gets the
        // stale result instead of failing this attempt.
        if (current is Mr20WifiTransferState.Identified && !current.identity.sameAttempt(identity)) {
            return Mr20WifiEventResult.IGNORED_STALE
        }
        // For example, calling start while in AwaitingLength fails with "invalid transition from
        // AwaitingLength".
        if (current !is T) return fail("invalid transition from ${current.javaClass.simpleName}")
        state = next()
        return Mr20WifiEventResult.ACCEPTED
    }

    /**
     * A state that is not Identified never matches, so handlers that use this give the stale
     * result for it.
     */
    private fun Mr20WifiTransferState.matches(identity: Mr20TransferIdentity): Boolean =
        this is Mr20WifiTransferState.Identified && this.identity.sameAttempt(identity)

    /**
     * These four are the states after which fail no longer overwrites anything.
     */
    private val Mr20WifiTransferState.isTerminal: Boolean
        get() = this is Mr20WifiTransferState.Completed ||
            this is Mr20WifiTransferState.Failed ||
            this == Mr20WifiTransferState.Cancelled ||
            this is Mr20WifiTransferState.SessionPolluted
}
