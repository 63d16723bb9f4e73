package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferResult
import kotlinx.coroutines.channels.Channel

internal class Mr20WifiImportTransport(
    private val platform: Mr20WifiPlatform,
    private val lifecycle: Mr20ImportLifecycle
) : Mr20ControllableImportTransport {
    private inner class ActiveSession(
        @Volatile private var request: DeviceFileImportRequest,
        @Volatile var file: ImportTaskFile,
        var ble: Mr20WifiControl,
        val diagnostics: Mr20TransferDiagnostics
    ) {
        @Volatile var transferIdentity = Mr20TransferIdentity.from(request.identity)
        /**
         * The state machine is bound to the platform epoch at creation, so events from an older
         * epoch can be told apart.
         */
        var stateMachine = Mr20WifiTransferStateMachine(platform.sessionEpoch, request.identity.deviceMac)
        var events = Channel<WireEvent>(Channel.UNLIMITED)
        @Volatile var wSent = false
        private var wifiOpened = false
        var polluted = false
        private var pollutedTeardownAttempted = false
        private var pollutedTeardownConfirmed = false
        var wificSent = false
        var wifiCloseConfirmed = false
        private var localCleanupFailed = false
        var recoveryReserved = false
        private var sinkSession: RecordingSink.Session? = null
        private var payloadComplete = false

        internal suspend fun settleFailureOnCurrentControl(): Boolean {
            var complete = true
            // A shut is sent only when the payload was started but not completed; a failed shut
            // write or missing acknowledgement marks the result incomplete but cleanup still
            // proceeds.
            if (wSent && !payloadComplete) {
                val writable = platform.controlReady() && sendShutOnce()
                complete = writable && awaitShutAfterActualWrite()
            }
            // Network resources are released before the device-side cleanup commands are sent.
            cleanupNetworkResources()
            sinkSession = null
            // A polluted session skips device-side Wi-Fi cleanup and always reports failure, even
            // if its teardown invalidated the GATT session.
            if (polluted) {
                teardownPollutedSession()
                return false
            }
            // Device cleanup runs when Wi-Fi was opened or a recovery slot is reserved; otherwise
            // only local resources are released.
            if (wifiOpened || recoveryReserved) {
                // Confirmable device cleanup needs a ready control channel.
                if (!platform.controlReady()) return false
                if (!wificSent) complete = closeDeviceWifiForCleanup() && complete
                // Without a confirmed Wi-Fi close the STE cleanup command is never sent, so the
                // device is not asked to leave file mode.
                if (!wifiCloseConfirmed) return false
                if (!sendCleanupCommand("YJJ_BLE&STE")) return false
                complete = awaitCleanupControl("YJJ_DEV&STE&0", 5000L) && complete
            }
            return complete && !polluted && !localCleanupFailed
        }

        // Marks the session polluted, tears it down and reports the batch failure.
        internal suspend fun settlePollutedSession(reason: String) {
            // Set before teardown so any concurrent check sees the session as polluted while
            // invalidation is still in progress.
            polluted = true
            stateMachine.pollute(transferIdentity, reason)
            val invalidated = teardownPollutedSession()
            notifyBatchFailure(
                if (invalidated) "MR20 Wi-Fi file session polluted"
                else "MR20 Wi-Fi file session polluted and GATT invalidation failed"
            )
        }

        internal suspend fun teardownPollutedSession(): Boolean {
            // 只执行一次；重复调用返回首次的失效确认结果。
            if (pollutedTeardownAttempted) return pollutedTeardownConfirmed
            polluted = true
            pollutedTeardownAttempted = true
            // The tap is detached and the channel closed before invalidation, so no late wire
            // event reaches a session being torn down.
            ble.setFileTransferTap(null)
            events.close()
            cleanupNetworkResources()
            discardUncommittedSink()
            // 丢弃未提交的暂存数据后，使旧会话的 GATT 失效。
            pollutedTeardownConfirmed = platform.invalidate(
                deviceMac = request.identity.deviceMac, ble = ble, sessionEpoch = transferIdentity.sessionEpoch
            )
            diagnostics.teardownStep(file, "invalidate_old_session", elapsedMs(),
                if (pollutedTeardownConfirmed) TransferResult.SUCCESS else TransferResult.FAILURE,
                if (pollutedTeardownConfirmed) null else "session_invalidation_failed")
            if (!pollutedTeardownConfirmed) platform.log(true, "MR20 Wi-Fi 污染会话 GATT 失效未确认: ${request.identity.toLogString()}")
            return pollutedTeardownConfirmed
        }

        internal suspend fun finalizeFileOpenFailure(): ImportTaskApplyResult {
            // Tries to record the open failure up to twice while persisting fails.
            var outcome: ImportTaskApplyResult = ImportTaskApplyResult.PersistFailed("not_attempted")
            // Any result other than PersistFailed returns at once; after two PersistFailed results
            // the second one is returned.
            repeat(2) {
                outcome = lifecycle.onFileOpenFailed(file, request.identity)
                if (outcome !is ImportTaskApplyResult.PersistFailed) return outcome
            }
            return outcome
        }
    }

    private sealed interface WireEvent
}
