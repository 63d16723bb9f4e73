package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonElement

class ImportTaskCodec {

    // Recovery counters are kept as raw JSON elements and read by the codec.
    private data class Mr20RecoveryWire(
        val wifiRebuildsUsed: JsonElement?,
        val bleFallbacksUsed: JsonElement?,
        val wifiRebuildSkipped: JsonElement? = null,
        val policyVersion: JsonElement? = null,
        val extraWifiRebuildsUsed: JsonElement? = null,
        val spentWifiFileKeys: JsonElement? = null,
        val hotspotStallRebuildFileKey: JsonElement? = null
    )

    /**
     * Every field is nullable because stored JSON may omit any of them, so code reading this
     * record must handle each missing value itself.
     */
    private data class PendingReviewWire(
        val fileKey: String?,
        val deviceMac: String?,
        val dir: String?,
        val recordingId: String?,
        val name: String?,
        val recordingEpochMs: Long?,
        val durationSec: Int?,
        val markedAtMs: Long?
    )

    /**
     * The file field nests a FileWire, so a recovery entry decodes only as fully as that nested
     * record does; markedAtMs may be null like the rest.
     */
    private data class RecoveryWire(
        val deviceType: String?,
        val deviceMac: String?,
        val sourceTaskId: String?,
        val sourceAttemptId: Int?,
        val file: FileWire?,
        val markedAtMs: Long?
    )
}
