package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel

class Mr20WifiImportTransport(
    private val platform: Mr20WifiPlatform,
) : Mr20ControllableImportTransport {
    private class CancelRequested : IllegalStateException()

    private inner class ActiveSession(
        @Volatile private var request: DeviceFileImportRequest,
        var events: Channel<WireEvent>,
        var ble: Mr20WifiControl,
        @Volatile var transferIdentity: Mr20TransferIdentity,
        @Volatile var file: ImportTaskFile,
        val diagnostics: Mr20TransferDiagnostics,
    ) {
        val networkLost = AtomicBoolean()

        val controlLinkLost = AtomicBoolean()

        private var wifiOpened = false

        private var lastWifiState: Int? = null

        private var lastDiagnosticWifiState: Int? = null

        var wificSent = false

        var wifiCloseConfirmed = false

        var polluted = false

        private var pollutedTeardownAttempted = false

        private var pollutedTeardownConfirmed = false

        var controlExitVerified = false

        private var yieldBleAfterControlRestore = false

        /**
         * Reconnects the control link into a new session epoch, resets the per-session state and
         * recovers the device. Returns false when the restart or the recovery fails.
         */
        suspend fun startFreshSessionAfterFileOpenFailure(): Boolean {
            // Cancellation is checked before and after the reconnect, which can take up to 25
            // seconds, so that a cancel does not wait for a slow link.
            throwIfCancellationRequested()
            val previousControl = ble
            val previousIdentity = transferIdentity
            val reconnected = platform.reconnect(
                request.identity.deviceMac,
                previousControl,
                previousIdentity.sessionEpoch,
                25_000L,
            ) ?: run {
                diagnostics.teardownStep(
                    file = file,
                    classification = "reconnect_fresh_session",
                    elapsedMs = elapsedMs(),
                    result = TransferResult.FAILURE,
                    reason = "session_restart_failed",
                )
                return false
            }
            throwIfCancellationRequested()
            if (!reconnected.awaitAudioNotifyReady(5_000L)) {
                diagnostics.teardownStep(
                    file = file,
                    classification = "reconnect_fresh_session",
                    elapsedMs = elapsedMs(),
                    result = TransferResult.FAILURE,
                    reason = "audio_notify_not_ready",
                )
                return false
            }
            val identity = Mr20TransferIdentity(request.identity, reconnected.currentSessionEpoch())
            // A reconnect that keeps the old epoch is rejected, since late events from the
            // previous session could not be told apart from the new one.
            if (identity.sessionEpoch == previousIdentity.sessionEpoch) {
                diagnostics.teardownStep(
                    file = file,
                    classification = "reconnect_fresh_session",
                    elapsedMs = elapsedMs(),
                    result = TransferResult.FAILURE,
                    reason = "session_epoch_unchanged",
                )
                return false
            }
            // The new channel and tap are created together so that events tagged with the new
            // identity never reach the old channel.
            val newEvents = Channel<WireEvent>(Channel.UNLIMITED)
            ble = reconnected
            transferIdentity = identity
            events = newEvents
            // Every per-session flag is reset before the tap is installed, so nothing the new
            // session reports is judged against stale state from the failed file open.
            networkLost.set(false)
            controlLinkLost.set(false)
            polluted = false
            pollutedTeardownAttempted = false
            pollutedTeardownConfirmed = false
            wifiOpened = false
            wificSent = false
            wifiCloseConfirmed = false
            lastWifiState = null
            lastDiagnosticWifiState = null
            reconnected.setFileTransferTap(listener(identity, newEvents))
            // The device is first put through STE recovery and its state must read zero, then any
            // Wi-Fi still open from before the restart is closed, with a quiet wait on both sides.
            return try {
                ensureEnvironmentCurrent()
                platform.log(
                    false,
                    "MR20 Wi-Fi U&ERR 后已切换文件会话: ${request.identity.toLogString()} oldSession=${previousIdentity.sessionEpoch} newSession=${identity.sessionEpoch}",
                )
                awaitQuiet()
                writeCommand("STE_RECOVERY", "YJJ_BLE&STE")
                awaitSteZero()
                closeResidualWifiAfterSessionRestart()
                awaitQuiet()
                diagnostics.teardownStep(
                    file = file,
                    classification = "reconnect_fresh_session",
                    elapsedMs = elapsedMs(),
                    result = TransferResult.SUCCESS,
                )
                // Success counts as a verified exit from control mode, and the control link is
                // yielded once it has been restored.
                controlExitVerified = true
                yieldBleAfterControlRestore = true
                true
            } catch (error: CancelRequested) {
                throw error
            } catch (error: Throwable) {
                platform.log(
                    true,
                    "MR20 Wi-Fi U&ERR 后新会话恢复失败: kind=${error::class.java.simpleName}",
                )
                diagnostics.teardownStep(
                    file = file,
                    classification = "reconnect_fresh_session",
                    elapsedMs = elapsedMs(),
                    result = TransferResult.FAILURE,
                    reason = mr20TransferReasonCode(error.message.orEmpty()),
                    detailCode = error::class.java.name,
                )
                // Any other failure marks the session polluted and starts teardown at once, and
                // the caller gets false.
                polluted = true
                teardownPollutedSession()
                false
            }
        }
    }
}
