/*
 * Collects ids of recordings seen starting live while a paused, not yet end-confirmed connection
 * choice is armed, and turns them into a proof from a complete catalog listing. Call arm first,
 * since observeStart and proof do nothing without a boundary; stop only drops the active epoch.
 */
package com.bravavio.aiows.android.box.filesync

class DeviceImportLiveStartWitness {
    private var boundary: DeviceImportConnectionChoice? = null
    private var recordingIds = linkedSetOf<String>()
    private var activeEpoch: Long? = null

    fun arm(given: DeviceImportConnectionChoice?) {
        // Choices that are end-confirmed or have no pause are treated as null, which disarms the
        // witness.
        val choice = given?.takeIf { !it.endConfirmed && it.pause != null }
        // Recordings seen under a different boundary no longer count.
        if (boundary?.scope != choice?.scope || boundary?.sessionId != choice?.sessionId || boundary?.pause?.requestId != choice?.pause?.requestId) {
            recordingIds.clear(); activeEpoch = null
        }
        boundary = choice
    }

    fun observeStart(scope: DeviceImportPresentationScope, epoch: Long, wireName: String, wasRecording: Boolean) {
        val choice = boundary ?: return
        // A wasRecording event counts only if it continues the epoch already active, so after stop
        // or a reset it is ignored until a fresh start arrives.
        if (choice.scope != scope || wasRecording && activeEpoch != epoch) return
        val id = wireName.removeSuffix(".mp3")
        // Ids are capped at 5000 and must hold no slash, since they are matched against the last
        // key segment.
        if (recordingIds.size >= 5000 || id.isBlank() || '/' in id || '\\' in id) return
        activeEpoch = epoch; recordingIds += id
    }

    fun stop() { activeEpoch = null }

    fun proof(catalogKeys: Set<String>, complete: Boolean): DeviceImportNewRecordingProof? {
        val choice = boundary ?: return null
        // An incomplete catalog gives no proof.
        if (!complete) return null
        // Catalog keys look like "mac/<segment>/<recordingId>"; keep those of this device whose id was seen live.
        val correlated = catalogKeys.filter {
            // With limit 3, "aa:bb/x/r1" gives ["aa:bb", "x", "r1"].
            val parts = it.split('/', limit = 3)
            parts.size == 3 && parts[0].equals(choice.scope.normalizedMac, true) && parts[2] in recordingIds
        }
        // Ids matching more than one key are ambiguous and dropped.
        val unique = correlated.groupBy { it.substringAfterLast('/') }
            .values.filter { it.size == 1 }.flatten().toSet()
        // Example: "m/a/r1" and "m/b/r1" both map to r1 and are dropped.
        if (unique.isEmpty()) return null
        // requireNotNull holds, since arm only keeps choices with a pause.
        return DeviceImportNewRecordingProof(choice.scope, choice.sessionId, requireNotNull(choice.pause).requestId, true, unique)
    }
}
