package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferResult
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Only letters, digits, '.', '_' and '-' are kept, capped at 48 characters, so a version string
 * cannot break the space-separated log fields; null gives an empty tag.
 */
internal fun recoveryVersionTag(value: String?): String = value.orEmpty().filter { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }.take(48)

internal class Mr20WifiImportTransport(
    private val platform: Mr20WifiPlatform,
    private val runtime: DeviceImportRuntimeLease,
    private val lifecycle: Mr20ImportLifecycle
) : Mr20ControllableImportTransport {

    private inner class ActiveSession(
        private val sink: RecordingSink,
        private val handoff: Mr20WifiHandoff,
        private val initialOffsetSupported: Boolean,
        val diagnostics: Mr20TransferDiagnostics
    ) {
        var lease: Mr20WifiNetworkLease? = null
        @Volatile
        var transferIdentity: Mr20TransferIdentity = Mr20TransferIdentity(
            deviceMac = "",
            userId = "",
            assetId = ""
        )

        @Volatile
        var wSent = false
        var recoveryRestartFromZero = false
        var recoveryKeepVerifiedCheckpoint = false
        var handoffPreparationRecovery = false
        val controlLinkLost = AtomicBoolean(false)
        val networkLost = AtomicBoolean(false)

        @Volatile
        private lateinit var request: DeviceFileImportRequest

        @Volatile
        lateinit var file: ImportTaskFile
        private var sinkSession: RecordingSink.Session? = null
        var sinkRequest: RecordingSinkRequest? = null
        private var currentFileIndex = 0
        private var payloadComplete = false
        var authoritativeLength = 0L
        private var keptPrefixBytes = 0L
        private var socketRxBytes = 0L
        private var socketWrittenBytes = 0L
        private var socketWriteFailures = 0L
        var controlExitVerified = false
        var polluted = false

        /** Decides whether a failed transfer may be recovered and reserves the recovery step durably. */
        suspend fun reserveRecoveryAfterFailure(
            reason: String,
            blocksHandoffContinuation: Boolean
        ): Pair<ImportTaskFile, Mr20WifiRecoveryStep>? {
            val controlStartResolved = !blocksHandoffContinuation
            fun decide(protocolAllowed: Boolean, outcome: String, difference: Pair<ImportTaskFile, Mr20WifiRecoveryStep>? = null): Pair<ImportTaskFile, Mr20WifiRecoveryStep>? {
                diagnostics.wifiNegotiation(file, "recovery_decision", elapsedMs(), if (difference == null) {
                    TransferResult.FAILURE
                } else {
                    TransferResult.SUCCESS
                }, outcome, details = mapOf(
                    "beforeW" to !wSent,
                    "bleHandoff" to handoff.alreadyStarted(request, file),
                    "protocolBlocked" to !protocolAllowed,
                    "reserved" to (difference != null)
                ))
                return difference
            }
            // The pending source is the current file, or the next one once its payload is
            // complete; when no such file exists there is nothing to recover.
            val name = request.files.getOrNull(currentFileIndex + if (payloadComplete) 1 else 0) ?: return decide(controlStartResolved, "no_pending_source")
            val status = platform.runtimeStatus()
            val offsetEligible = Mr20WifiRecoveryPolicy.hasCurrentOffsetSource(
                status,
                transferIdentity
            ) || (initialOffsetSupported && controlRecoveryAdmitted() && (controlLinkLost.get() || controlExitVerified))
            // A data checkpoint counts only after W was sent and the authoritative length is
            // known, and only while the kept prefix is still short of that length or the payload
            // has finished.
            val checkpointActive = wSent && authoritativeLength > 0L && (payloadComplete || keptPrefixBytes < authoritativeLength)
            val dataEligible = checkpointActive && Mr20WifiRecoveryPolicy.dataFailure(reason)
            val acceptedHandoff = controlStartResolved && acceptedHandoffPreparationCurrent(name)
            val preparationEligible = !wSent && (acceptedHandoff || Mr20WifiRecoveryPolicy.preparationFailure(reason))
            // Recovery is refused outright when the source has no catalog size, when any socket
            // write has failed, when the failure fits neither the data nor the preparation class,
            // or when the open sink session cannot checkpoint.
            return if (name.catalogSizeBytes == null || socketWriteFailures != 0L || (!dataEligible && !preparationEligible) || !checkpointCurrentSink()) {
                decide(controlStartResolved, "source_checkpoint_or_failure_not_admitted")
            } else {
                val sourceRequest = sinkRequest
                // The sink is asked for a resume point only mid-payload, with a live sink session
                // owned by this session and a sink request set; a point already committed as final
                // is discarded.
                val checkpoint = if (!payloadComplete && dataEligible && sinkSession !== null && ownerCurrent() && sourceRequest !== null) {
                    sink.inspectResume(
                        sourceRequest,
                        authoritativeLength
                    ).let { (it as? RecordingResumeInspection.Resume)?.point }?.takeUnless { it.committedFinal }
                } else {
                    null
                }
                val bleReady = controlSessionCurrent()
                // A restart from zero needs a checkpoint short of the authoritative length plus a
                // current control session.
                val zeroRestartEligible = checkpoint?.let { it.offsetBytes < authoritativeLength && bleReady } == true
                val bleEligible = checkpoint != null && (bleReady || controlLinkLost.get() && controlRecoveryAdmitted())
                when {
                    !offsetEligible && dataEligible && !payloadComplete && !bleEligible -> decide(controlStartResolved, "data_source_not_verified")
                    reason == "Wi-Fi resume overlap mismatch" && !bleEligible -> decide(controlStartResolved, "offset_source_not_verified")
                    else -> {
                        // A same-offset retry is limited to socket stalls with a live lease, no
                        // network loss and a checkpoint strictly inside the file, so both zero and
                        // full-length offsets are excluded.
                        val sameOffsetRetry = controlStartResolved &&
                            bleReady &&
                            offsetEligible &&
                            lease !=
                            null &&
                            !networkLost.get() &&
                            (reason.startsWith("socket stalled before exact completion ") || reason.startsWith("socket stalled before end marker ")) &&
                            checkpoint != null &&
                            checkpoint.offsetBytes > 0L &&
                            checkpoint.offsetBytes < authoritativeLength
                        val identity = request.identity
                        val reservationSource = name
                        val sourcePath = when {
                            // An overlap mismatch, or having neither an offset source nor a zero
                            // restart, forces the BLE fallback path; otherwise the lifecycle
                            // chooses the step.
                            reason == "Wi-Fi resume overlap mismatch" || (!offsetEligible && !zeroRestartEligible) -> Mr20WifiRecoveryStep.BLE_FALLBACK
                            else -> null
                        }
                        val sourceCheckpoint = checkpoint != null && bleReady
                        val durable = lifecycle.claimWifiRecovery(
                            identity,
                            reservationSource,
                            sourcePath,
                            sourceCheckpoint,
                            sameOffsetRetry
                        )
                        // If the durable claim is denied, an explicit Wi-Fi to BLE return token
                        // may still reserve a BLE fallback, but only when the lifecycle accepts
                        // that token for this file.
                        val result = durable
                            ?: request.explicitWifiBleReturnToken?.takeIf { lifecycle.claimExplicitWifiBleReturn(request.identity, name, it) }?.let { Mr20WifiRecoveryStep.BLE_FALLBACK }
                        if (result == null) {
                            decide(controlStartResolved, "durable_reservation_denied")
                        } else {
                            handoffPreparationRecovery = acceptedHandoff
                            recoveryKeepVerifiedCheckpoint = false
                            // Restarting from zero is requested only when BLE can resume and
                            // either no offset source exists or the step granted is BLE fallback.
                            recoveryRestartFromZero = bleEligible && (!offsetEligible || result == Mr20WifiRecoveryStep.BLE_FALLBACK)
                            val route = if (offsetEligible) "offset" else if (zeroRestartEligible) "zero" else "skip"
                            platform.log(
                                info = false,
                                message = "wifi_recovery route=$route offsetEligible=$offsetEligible zeroEligible=$zeroRestartEligible bleEligible=$bleEligible step=$result fw=${recoveryVersionTag(
                                    status.firmwareVersion
                                )} wf=${recoveryVersionTag(status.wifiFirmwareVersion)}"
                            )
                            // Only this call passes a reserved pair, so only a successful
                            // reservation is logged as SUCCESS and returned.
                            decide(controlStartResolved, if (acceptedHandoff) "accepted_ble_preparation" else "classified_transport_failure", name to result)
                        }
                    }
                }
            }
        }

        suspend fun acceptedHandoffPreparationCurrent(source: ImportTaskFile): Boolean {
            // Accepted preparation holds only for an untouched transfer: no W, no bytes received
            // or written, no sink session and no pollution, with the BLE handoff already started
            // for this file.
            if (wSent || payloadComplete || authoritativeLength != 0L || socketRxBytes != 0L || socketWrittenBytes != 0L || sinkSession !== null || polluted || !handoff.alreadyStarted(request, source) || !runtime.isReady(request.identity) || !controlRecoveryAdmitted()) {
                return false
            }
            // An admission that explicitly refuses this file blocks recovery; a missing admission
            // does not.
            return if (request.admission?.canSendFile(source.key(request.identity.deviceMac)) == false) {
                false
            } else {
                val length = source.catalogSizeBytes
                if (length == null || length < 0L) {
                    false
                } else {
                    val sourceRequest = toMr20RecordingSinkRequest(source, request.identity) ?: return false
                    // Preparation is still usable when the sink would start from zero or hold a
                    // non-final checkpoint; a rejected inspection is not usable.
                    when (val checkpoint = sink.inspectResume(sourceRequest, length)) {
                        RecordingResumeInspection.FromZero -> true
                        is RecordingResumeInspection.Rejected -> false
                        is RecordingResumeInspection.Resume -> !checkpoint.point.committedFinal && checkpoint.point.offsetBytes >= 0L
                    }
                }
            }
        }

        fun checkpointCurrentSink(): Boolean {
            val value = sinkSession
            // With no sink session open there is nothing to checkpoint, so that case counts as
            // current.
            return value === null || value.checkpointForRecovery()
        }
    }
}
