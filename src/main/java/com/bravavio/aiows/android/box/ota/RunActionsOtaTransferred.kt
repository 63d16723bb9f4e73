/*
 * Runs an Actions OTA transfer over BLE. It sends the protocol's start unit, then passes each
 * notification frame through the decoder and protocol, and sends every write the protocol answers
 * with. Acknowledged-byte progress is published on the controller state whenever a range is
 * requested. On VALIDATED, a PREPARED recovery checkpoint is committed under recoveryKey and the
 * phase moves to UPGRADING before that response's writes go out.
 */
package com.bravavio.aiows.android.box.ota

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.DeviceSession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal class RunActionsOtaTransferred(
    private val protocol: CardProActionsOta.Session,
    private val image: CardProActionsOta.Image,
    private val controller: OtaController,
    private val decoder: CardProActionsOta.Decoder,
    private val original: DeviceSession,
    private val checkpointWritten: Ref.BooleanRef,
    private val recoveryKey: String,
    private val payload: Int,
    private val ble: BleClient,
    private val token: Any?,
    private val mayHaveApplied: Ref.BooleanRef,
    private val replies: OtaController.ActionsReplies,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        OtaController.runActionsOtaSend(payload, controller, recoveryKey, ble, token, mayHaveApplied, original, replies, protocol.start())
        // Progress is tracked against the full image size, and the published state is reset to
        // zero acknowledged bytes before sending starts.
        val progress = CardProActionsOta.TransferProgress(image.size)
        controller._state.value = controller._state.value.copy(acknowledgedBytes = 0, totalBytes = image.size)
        controller.emit(OtaStateMachine.Phase.SENDING)

        // The break on VALIDATED only leaves the decoded-frame loop, so this loop ends only once
        // the phase reads AWAITING_REBOOT.
        while (protocol.phase != CardProActionsOta.Phase.AWAITING_REBOOT) {
            // Throws IllegalStateException once this session is no longer current or no longer
            // selected, checked before each frame wait.
            check(
                OtaController.runActionsOtaCurrent(controller, original) &&
                    OtaController.runActionsOtaStillSelected(controller, original),
            )
            // Twelve seconds without a notification makes withTimeoutOrNull return null, which
            // checkNotNull turns into an exception.
            val frame = checkNotNull(
                withTimeoutOrNull(12_000L) {
                    replies.notifications.receive()
                },
            )
            // One frame can decode to zero or more messages, and each goes to the protocol in
            // order.
            for (decoded in decoder.receive(frame)) {
                val response = protocol.receive(decoded)
                // Once the image is validated, persist a recovery checkpoint
                // before any of the response writes are sent.
                val checkpoint = if (protocol.phase == CardProActionsOta.Phase.VALIDATED) {
                    // The checkpoint needs a non-blank baseline that differs from the new
                    // revision, and neither value may contain a pipe.
                    check(!controller.otaBaseline.isBlank() && controller.otaBaseline != image.revision)
                    check(!controller.otaBaseline.contains('|') && !image.revision.contains('|'))
                    CardProActionsRecovery(
                        controller.otaBaseline,
                        image.revision,
                        controller.actionsProcess,
                        original.transportEpoch,
                        CardProActionsRecovery.Stage.PREPARED,
                    ).also {
                        // Set before the commit, so it is already true when a failed commit makes
                        // the check throw.
                        checkpointWritten.element = true
                        check(
                            controller.actionsRecovery.edit()
                                .putString(recoveryKey, it.encode())
                                .commit(),
                        )
                        controller.emit(OtaStateMachine.Phase.UPGRADING)
                    }
                } else {
                    null
                }
                for (unit in response.writes) {
                    // Every write of this response carries the checkpoint, which is null unless
                    // the image was just validated.
                    OtaController.runActionsOtaSend(payload, controller, recoveryKey, ble, token, mayHaveApplied, original, replies, unit, checkpoint)
                    if (response.unitIntervalMillis > 0) {
                        delay(response.unitIntervalMillis.toLong())
                    }
                }
                // The acknowledged total comes from TransferProgress, so the published value is
                // cumulative, not the size of this range.
                response.requestedRange?.let { range ->
                    progress.acknowledge(range)
                    controller._state.value = controller._state.value.copy(
                        acknowledgedBytes = progress.acknowledgedBytes,
                        totalBytes = image.size,
                    )
                }
                // A rejected image throws only after that response's writes have been sent.
                check(protocol.phase != CardProActionsOta.Phase.REJECTED)
                if (protocol.phase == CardProActionsOta.Phase.VALIDATED) {
                    protocol.validationAckSent()
                    break
                }
            }
        }
        // Reached only when the loop ends normally, because every failure path above throws
        // instead of returning false.
        return true
    }
}
