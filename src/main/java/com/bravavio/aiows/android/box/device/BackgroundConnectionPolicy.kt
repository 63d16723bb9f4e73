package com.bravavio.aiows.android.box.device

/**
 * Background policy for the Hera connection: whether to release the connection when the app goes
 * to the background, and whether a closed connection may be reopened.
 */
object BackgroundConnectionPolicy {

    /**
     * Compile-time switch for the background policy; callers can check it before applying the
     * decisions.
     */
    const val ENABLED = false

    /**
     * Snapshot of the work that keeps the connection busy.
     */
    data class BusySnapshot(
        val otaInProgress: Boolean = false,
        val recording: Boolean = false,
        val paused: Boolean = false,
        val fileChannelBusy: Boolean = false,
        val stopRecordingCheckPending: Boolean = false,
        val recordingAuthorityPending: Boolean = false,
        val keyVerifying: Boolean = false,
        val bindingInFlight: Boolean = false,
        val recordingCommandPending: Boolean = false,
    ) {
        /** Foreground reconciliation only stops an active transfer or runs its authoritative check. */
        val busyForReconcile: Boolean
            get() = otaInProgress || recording || paused || fileChannelBusy || stopRecordingCheckPending

        /** Background disconnect additionally waits for authority, key verification and binding work. */
        val busyForBackgroundDisconnect: Boolean
            get() = busyForReconcile ||
                recordingAuthorityPending ||
                keyVerifying ||
                bindingInFlight
    }

    enum class DisconnectDecision {
        DISCONNECT,
        KEEP_FOREGROUND,
        KEEP_BUSY,
        KEEP_USER_DISCONNECTED,
        ALREADY_DISCONNECTED,
        ;

        val shouldDisconnect: Boolean get() = this == DISCONNECT
    }

    enum class ReconnectDecision {

        /** No reason not to reconnect: attempt immediately. */
        ALLOW,

        /** The connection was dropped to save power. */
        SUPPRESS_POWER_SAVE,

        /** The user disconnected on purpose. */
        SUPPRESS_USER_DISCONNECTED,

        /** The file channel is busy; reconnecting now would swap the link it is bound to. */
        SUPPRESS_FILE_CHANNEL,
        ;

        val allowed: Boolean get() = this == ALLOW
    }

    /**
     * Whether the current connection should be released.
     */
    fun decideDisconnect(
        appInForeground: Boolean,
        busy: BusySnapshot,
        userIntentionalDisconnect: Boolean,
        alreadyPowerSaveDisconnected: Boolean,
        connected: Boolean,
    ): DisconnectDecision = when {
        // The order sets precedence. Foreground wins over everything, and a user disconnect is
        // reported before busy work.
        appInForeground -> DisconnectDecision.KEEP_FOREGROUND
        userIntentionalDisconnect -> DisconnectDecision.KEEP_USER_DISCONNECTED
        // The background check is the wider busy set. It also covers pending authority, key
        // verification and binding.
        busy.busyForBackgroundDisconnect -> DisconnectDecision.KEEP_BUSY
        // This returns ALREADY_DISCONNECTED only when no link remains. If the link came back after
        // a power-save drop, the decision is DISCONNECT again.
        alreadyPowerSaveDisconnected && !connected -> DisconnectDecision.ALREADY_DISCONNECTED
        else -> DisconnectDecision.DISCONNECT
    }

    /**
     * Whether a closed connection may be reopened. The checks are kept separate so that each
     * suppression reason is reported on its own.
     */
    fun decideReconnect(
        userIntentionalDisconnect: Boolean,
        powerSaveActive: Boolean,
        fileChannelBusy: Boolean = false,
    ): ReconnectDecision = when {
        // A user disconnect takes precedence over power save, which takes precedence over a busy
        // file channel. Only the first matching reason is reported.
        userIntentionalDisconnect -> ReconnectDecision.SUPPRESS_USER_DISCONNECTED
        powerSaveActive -> ReconnectDecision.SUPPRESS_POWER_SAVE
        fileChannelBusy -> ReconnectDecision.SUPPRESS_FILE_CHANNEL
        else -> ReconnectDecision.ALLOW
    }
}
