/*
 * Formats one local file-import checkpoint, with optional byte counts and link flags, into a
 * key=value suffix for a failure summary. Null values are left out, counts are also skipped when
 * negative, and flags print as true or false.
 */
package com.bravavio.aiows.android.common.privacy

/**
 * Cause-safe local file-import evidence: a checkpoint plus optional byte
 * counts and flags. Negative counts are left out of the summary.
 */
data class ImportFailureEvidence(
    val checkpoint: Checkpoint,
    val declaredBytes: Long? = null,
    val localBytes: Long? = null,
    val socketBytes: Long? = null,
    val bleBytes: Long? = null,
    val writtenBytes: Long? = null,
    val writeFailures: Long? = null,
    val networkLost: Boolean? = null,
    val controlLinkLost: Boolean? = null,
    val markerSeen: Boolean? = null,
    val offSeen: Boolean? = null,
) {
    enum class Checkpoint {
        BYTE_RECONCILED,
        WIFI_NEGOTIATION,
        SOCKET_CONNECTED,
        FILE_STARTED,
        LEDGER_COMMITTED,
        TASK_TERMINAL,
    }

    fun summarySuffix(): String = buildString {
        append(" evidence=1 checkpoint=").append(checkpoint.name)
        // Zero counts still print. Example: FILE_STARTED with localBytes 0, writtenBytes -1 and
        // networkLost false gives " evidence=1 checkpoint=FILE_STARTED local=0 networkLost=false".
        listOf(
            "declared" to declaredBytes,
            "local" to localBytes,
            "socketRx" to socketBytes,
            "bleRx" to bleBytes,
            "written" to writtenBytes,
            "writeFailures" to writeFailures,
        ).forEach { (name, value) ->
            if (value != null && value >= 0L) append(' ').append(name).append('=').append(value)
        }
        listOf(
            "networkLost" to networkLost,
            "controlLinkLost" to controlLinkLost,
            "markerSeen" to markerSeen,
            "offSeen" to offSeen,
        ).forEach { (name, value) ->
            if (value != null) append(' ').append(name).append('=').append(value)
        }
    }
}
