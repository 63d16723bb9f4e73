package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/*
 * The MR20 requests of the recording mode transaction (Mr20RecordingModeTransaction) the settings
 * screen runs through BleDeviceManager.configureMr20RecordingMode: each writes one frame to the
 * device of the control session and waits for the reply.
 */

/** How long the device has to answer one mode or VAD request. */
private const val MR20_SETTING_REPLY_MS = 3_000L

/** The identity of the control session while it is an MR20's; null otherwise. */
internal fun BleDeviceManager.currentBoundMr20SessionIdentity(): DeviceSessionIdentity? =
    currentDeviceControlSession()?.takeIf { it.ref.type == DeviceType.MR20 }?.let(::identityOf)

/**
 * Writes [frame] to the device of [session] and returns the first reply of that session [accept]
 * takes; null when [identityGuard] fails, [session] is no longer the control session, the write
 * fails or no reply comes in time. With [expectedRecordingMode] the write is armed in the
 * manager's Mr20ModeWriteReplies, and an announced mode change counts only when it is that mode.
 * [ownsImportStart] and [allowCrossPhase] are taken as the callers pass them; nothing here depends
 * on them.
 */
internal suspend fun request(
    identityGuard: () -> Boolean,
    manager: BleDeviceManager,
    session: DeviceSession,
    ownsImportStart: Boolean,
    frame: ByteArray,
    allowCrossPhase: Boolean = false,
    expectedRecordingMode: Mr20DeviceRecordingMode? = null,
    accept: (Mr20Message) -> Boolean,
): Mr20Message? = coroutineScope {
    val reply = async(start = CoroutineStart.UNDISPATCHED) {
        withTimeoutOrNull(MR20_SETTING_REPLY_MS) {
            manager.mr20Replies.first { (from, message) -> from == session && accept(message) }.second
        }
    }
    expectedRecordingMode?.let { manager.mr20ModeWriteReplies.arm(session, it) }
    val client = manager.bleClient
    val message = if (identityGuard() && manager.currentDeviceControlSession() == session && client?.write(frame) == true) {
        reply.await()
    } else {
        reply.cancel()
        null
    }
    if (expectedRecordingMode == null || message !is Mr20Message.RecordingMode || !message.changed) {
        expectedRecordingMode?.let { manager.mr20ModeWriteReplies.cancel(session, it) }
        message
    } else {
        message.takeIf { manager.mr20ModeWriteReplies.consumeChanged(session, it.mode) }
    }
}

/** The recording mode the device reports; fails when it does not answer. */
internal suspend fun readMode(
    protocol: Mr20DeviceProtocol,
    identityGuard: () -> Boolean,
    manager: BleDeviceManager,
    session: DeviceSession,
    ownsImportStart: Boolean,
): Mr20DeviceRecordingMode = (
    request(identityGuard, manager, session, ownsImportStart, protocol.buildGetRecMode(), allowCrossPhase = true) { message ->
        message is Mr20Message.RecordingMode && !message.changed
    } as? Mr20Message.RecordingMode
    )?.mode ?: error("recording_mode_unconfirmed")

/** The VAD timeout in seconds the device reports; fails when it does not answer or answers an error. */
internal suspend fun readVad(
    protocol: Mr20DeviceProtocol,
    identityGuard: () -> Boolean,
    manager: BleDeviceManager,
    session: DeviceSession,
    ownsImportStart: Boolean,
): Int = (
    request(identityGuard, manager, session, ownsImportStart, protocol.buildQueryVadTimeout(), allowCrossPhase = true) { message ->
        message is Mr20Message.VadTimeout || message == Mr20Message.VadTimeoutError
    } as? Mr20Message.VadTimeout
    )?.seconds ?: error("vad_setting_not_confirmed")
