package com.bravavio.aiows.android.common.privacy

import com.bravavio.aiows.android.common.telemetry.TelemetryHash
import java.util.UUID

/** A coarse user-visible failure reported to crash analysis. */
data class UserVisibleIssue(
    val stage: Stage,
    val reason: Reason = Reason.UNKNOWN,
    val product: Product = Product.UNKNOWN,
    val transfer: ImportFailureEvidence? = null,
    val operationId: String? = null,
    val display: DisplayFailureEvidence? = null
) {
    enum class Stage { UPLOAD, IMPORT, CONNECTION, RECORDING, STORAGE, BATCH_METADATA, PLAYBACK, FIRMWARE, DISPLAY }
    enum class Reason {
        NETWORK, SERVER, LOCAL_AUDIO, VERIFICATION, TIMEOUT, UNKNOWN,
        FEATURE_DISABLED,
        SOCKET_STALLED,
        SHORT_READ,
        DEVICE_REJECTED,
        WRITE_FAILED,
        READ_FAILED,
        DECODE,
        INVALID_RESPONSE
    }
    enum class Product { CARD, BOND, PHONE, UNKNOWN }

    /** Stage, reason and product, plus the display page and phase when present, joined by colons. */
    val key: String get() = "${stage.name}:${reason.name}:${product.name}${display?.let { ":${it.page}:${it.phase}" }.orEmpty()}"
    // Summary layout: stage → reason → product → transfer and display evidence → operation id, only if it is a canonical UUID.
    val summary: String get() =
        "hera_visible_issue v=1 stage=${stage.name} reason=${reason.name} product=${product.name}" +
            (transfer?.summarySuffix().orEmpty()) +
            (display?.summarySuffix().orEmpty()) +
            (operationId?.takeIf { runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false) }?.let { " operation_id=$it" }
                .orEmpty())

    /** First 24 hex characters of a SHA-256 over the grant id and the owner fingerprint. */
    fun diagnosticScope(ownerFingerprint: String, grantId: String): String =
        TelemetryHash.sha256Hex("visible-issue-v1|$grantId|$ownerFingerprint").take(24)
}
