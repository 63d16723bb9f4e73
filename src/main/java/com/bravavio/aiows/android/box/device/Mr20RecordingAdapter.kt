/*
 * Pure decision functions that gate MR20 recording work on session identity and busy flags, plus a
 * converter for runtime messages. Callers pass snapshots in, and nothing is kept between calls.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.protocol.McuMessage

/**
 * Adapts the generic recording feature to the MR20: decides which sessions and busy states allow
 * recovery, runtime updates, controls, queries and mode changes.
 */
internal object Mr20RecordingAdapter {
    /**
     * Recovery needs a ready control link with nothing recording or stopping, and a live MR20
     * session for this MAC that is the same session last seen idle. A null live session fails.
     */
    fun permitsHistoricalRecovery(
        liveSession: DeviceSession?,
        lastIdleSession: DeviceSession?,
        mac: String,
        controlLinkReady: Boolean,
        recording: Boolean,
        stopping: Boolean,
    ): Boolean = controlLinkReady && !recording && !stopping &&
        liveSession?.ref?.type == DeviceType.MR20 &&
        liveSession.ref.mac == mac &&
        liveSession == lastIdleSession

    /**
     * Runtime is accepted when not stopping, and either while recording or when the live session
     * differs from the last idle one.
     */
    fun acceptsRuntime(
        liveSession: DeviceSession?,
        lastIdleSession: DeviceSession?,
        recording: Boolean,
        stopping: Boolean,
    ): Boolean = liveSession?.ref?.type == DeviceType.MR20 &&
        !stopping &&
        (recording || liveSession != lastIdleSession)

    fun supportsControls(status: DeviceRuntimeStatus, identity: DeviceSessionIdentity?): Boolean =
        identity != null && identity.deviceType == DeviceType.MR20 && status.identity == identity

    /**
     * Any background job, including an OTA update, file transfer, key check or binding, or a
     * switch in progress, blocks queries.
     */
    fun canQuery(busy: BackgroundConnectionPolicy.BusySnapshot, switching: Boolean): Boolean =
        !switching &&
            !busy.otaInProgress &&
            !busy.fileChannelBusy &&
            !busy.stopRecordingCheckPending &&
            !busy.keyVerifying &&
            !busy.bindingInFlight

    /**
     * Unlike canQuery, this ignores OTA, file, key and binding work and blocks only on
     * recording-related state.
     */
    fun canChangeMode(
        busy: BackgroundConnectionPolicy.BusySnapshot,
        startPending: Boolean = false,
    ): Boolean =
        !startPending &&
            !busy.recording &&
            !busy.paused &&
            !busy.recordingAuthorityPending &&
            !busy.stopRecordingCheckPending

    // Keeps only the ASCII digits of the first 19 characters of the file name.
    fun timing(message: Mr20Message.RecordingRuntime): McuMessage.RecordingRuntime =
        McuMessage.RecordingRuntime(
            fileName = message.fileName.take(19).filter { it in '0'..'9' },
            elapsedSeconds = message.elapsedSeconds,
        )
}
