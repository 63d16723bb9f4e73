@file:JvmName("Mr20WifiRecoveryPolicyKt")

package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import kotlin.coroutines.cancellation.CancellationException

/**
 * Builds the Wi-Fi file request; the offset is appended only when it is non-zero.
 */
internal fun buildMr20WifiFileRequest(directory: String, name: String, offset: Long): String {
    // Negative offsets throw; with offset 0 the request has four fields, otherwise five, e.g.
    // offset 512 ends in "&512".
    require(offset >= 0L)
    return "YJJ_BLE&W&$directory&$name${if (offset == 0L) "" else "&$offset"}"
}


internal suspend fun dispatchMr20WifiRecovery(
    claim: Mr20WifiRecoveryExit?,
    confirmed: Boolean,
    cancelled: Boolean,
    recover: suspend (Mr20WifiRecoveryExit) -> Unit,
    abandon: (ImportTaskIdentity) -> Unit,
) {
    // A null claim does nothing; an unconfirmed or cancelled claim is abandoned without
    // recovering, and a recovery that throws is abandoned too; cancellation is rethrown instead.
    when {
        claim == null -> return
        !confirmed || cancelled -> abandon(claim.identity)
        else -> try { recover(claim) } catch (e: CancellationException) { throw e } catch (_: Exception) { abandon(claim.identity) }
    }
}


internal suspend fun prepareMr20BleContinuationFromZero(
    sink: RecordingSink,
    request: RecordingSinkRequest,
    size: Long,
    admitted: () -> Boolean,
): Boolean {
    // Admission is checked before the sink is touched and again after each outcome, so a
    // revocation during inspection or restart still returns false.
    if (request.identity.deviceType != DeviceType.MR20 || size <= 0 || !admitted()) {
        return false
    }
    return when (val inspection = sink.inspectResume(request, size)) {
        is RecordingResumeInspection.Rejected -> false
        is RecordingResumeInspection.FromZero -> admitted()
        is RecordingResumeInspection.Resume -> when {
            // A committed final file is never restarted from zero.
            inspection.point.committedFinal -> false
            inspection.point.offsetBytes == 0L -> admitted()
            else -> sink.prepareMr20ZeroRestart(request, size) && admitted()
        }
    }
}


/**
 * Needs fresh bytes written, so a zero or negative count keeps the boost off.
 */
internal fun mr20BleBoostAdmitted(
    cancelled: Boolean,
    enabled: Boolean,
    receiving: Boolean,
    freshWrittenBytes: Long,
): Boolean = !cancelled && enabled && receiving && freshWrittenBytes > 0
