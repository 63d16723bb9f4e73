package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.Mr20DeviceProtocol
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull

internal class Mr20WifiImportTransport : Mr20ControllableImportTransport {

    private class ControlReplyUnavailable(
        message: String,
        blocksHandoffContinuation: Boolean = false,
    ) : TransferFailure(message, blocksHandoffContinuation)

    open class TransferFailure(
        message: String,
        val blocksHandoffContinuation: Boolean = false,
        val transferBlock: AutomaticImportStartFailure? = null,
    ) : IllegalStateException(message)

    inner class ActiveSession {
        @Volatile private var request: DeviceFileImportRequest? = null
        @Volatile var transferIdentity: Mr20TransferIdentity? = null
        @Volatile var submittedCredentialOperationToken: Any? = null

        suspend fun readFreshCredentialsAndRepairIfProven() {
            // Repair only when two consecutive fresh reads both show invalid-password evidence.
            val fresh = readFreshCredentials() ?: return
            if (!hasInvalidMr20WifiPasswordEvidence(fresh)) return
            val secondFresh = readFreshCredentials() ?: return
            if (!hasInvalidMr20WifiPasswordEvidence(secondFresh)) return
            // Re-checked before and after the STE handshake so a repair never runs against a
            // changed environment.
            ensureEnvironmentCurrent()
            writeCommand("STE_BEFORE_CREDENTIAL_REPAIR", "YJJ_BLE&STE")
            awaitSteZero()
            awaitQuiet()
            ensureEnvironmentCurrent()
            // Repair consumes a budget tied to the request and session epoch; an exhausted budget
            // fails the transfer instead of retrying.
            checkOrFail(consumeWifiRepair(request!!.identity, transferIdentity!!.sessionEpoch), "Wi-Fi repair budget unavailable")
            val repairToken = Any()
            // Cleared once the operation ends so a late submission no longer claims the token.
            val borrowed = AtomicBoolean(true)
            val synced = try {
                writeCommand(
                    kind = "WIFI_CREDENTIAL_REPAIR",
                    command = String(Mr20DeviceProtocol().buildSyncWifiCredentials(), Charsets.UTF_8),
                    additionalGuard = { borrowed.get() },
                    submitted = { if (borrowed.get()) submittedCredentialOperationToken = repairToken },
                )
                // The device gets 20 seconds to confirm the repair; a timeout leaves synced null,
                // which fails the check below.
                withTimeoutOrNull(20_000L) {
                    confirmWifiCredentialRepair(repairToken, strict = false)
                }
            } finally {
                // Runs even when the write or wait throws, so no stale token outlives this repair.
                borrowed.set(false)
                // Identity comparison clears the field only if it still holds this repair's token,
                // leaving a newer operation's token in place.
                if (submittedCredentialOperationToken === repairToken) submittedCredentialOperationToken = null
            }
            checkOrFail(synced == true, "Wi-Fi credential repair not confirmed")
            // Strict mode lets a missing reply surface as the control failure rather than being
            // read as null.
            val repaired = readFreshCredentials(strict = true) ?: throw TransferFailure("repaired credentials unavailable")
            checkOrFail(parseMr20WifiCredentials(repaired) != null, "repaired Wi-Fi credentials invalid")
        }

        private suspend fun readFreshCredentials(strict: Boolean = false): String? {
            val operationToken = Any()
            val borrowed = AtomicBoolean(true)
            try {
                writeCommand(
                    kind = "WIFI_INFO_FRESH",
                    command = "YJJ_BLE&WIFI",
                    additionalGuard = { borrowed.get() },
                    submitted = { if (borrowed.get()) submittedCredentialOperationToken = operationToken },
                )
                return awaitControl(10_000L, token = operationToken) { line ->
                    line.takeIf { it.startsWith("YJJ_DEV&WIFI&") }
                }
            } catch (failure: ControlReplyUnavailable) {
                // Non-strict callers treat a missing reply as no evidence, so repair is simply
                // skipped.
                if (strict) throw failure
                return null
            } finally {
                borrowed.set(false)
                if (submittedCredentialOperationToken === operationToken) submittedCredentialOperationToken = null
            }
        }

        private suspend fun awaitCredentials(): Mr20WifiCredentials? =
            awaitControl(10_000L) { line ->
                if (!line.startsWith("YJJ_DEV&WIFI&")) null else parseMr20WifiCredentials(line)
                    ?: throw TransferFailure("invalid Wi-Fi credential frame", blocksHandoffContinuation = true)
            }

        suspend fun awaitExactControl(expected: String, timeoutMs: Long, allowNetworkLost: Boolean = false) {
            awaitControl(timeoutMs, allowNetworkLost) { text ->
                if (text == expected) true else null
            }
        }

    }

}
