package com.bravavio.aiows.android.box.filesync

/**
 * Volatile, process-lifetime knowledge of recordings the server has already
 * handled, kept for a single device MAC.
 */
internal object RemoteHandledFileCache {

    @Volatile private var mac: String? = null
    @Volatile private var recordingIds: Set<String> = emptySet()

    /**
     * For the same device, observed recording ids are replaced by the handled ones
     * while other cached recordings are preserved; a different device starts over.
     */
    @Synchronized
    fun merge(
        deviceMac: String?,
        observedRecordingIds: Set<String>,
        handledRecordingIds: Set<String>
    ) {
        // A null or empty MAC leaves the cache untouched.
        val normalizedMac = deviceMac?.takeIf { it.isNotEmpty() } ?: return
        val base = if (mac == normalizedMac) {
            // Observed ids are dropped first so a recording no longer handled disappears, e.g.
            // {a,b} observing {b} handling {c} gives {a,c}.
            recordingIds - observedRecordingIds
        } else {
            mac = normalizedMac
            emptySet()
        }
        recordingIds = base + handledRecordingIds
    }

    /**
     * Synchronized read, so the MAC and ids are always seen as one consistent pair.
     */
    @Synchronized
    fun read(deviceMac: String?): Set<String> {
        val normalized = deviceMac?.takeIf { it.isNotEmpty() } ?: return emptySet()
        return if (normalized == mac) recordingIds else emptySet()
    }

    @Synchronized
    fun clear() {
        mac = null
        recordingIds = emptySet()
    }
}
