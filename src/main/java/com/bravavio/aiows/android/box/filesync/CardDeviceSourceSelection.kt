/*
 * Picks which device files linked to the given cards may be deleted, and returns one deletion
 * intent per file. resolve checks each card link against its import proof, copy availability,
 * existing deletion tasks and catalog facts. matchesKnownCatalog does the catalog check. All
 * lookups come in as callbacks, so the object keeps no state.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.DeviceSourceCardEntity

internal object CardDeviceSourceSelection {
    suspend fun resolve(
        account: DeviceDeletionAccount,
        cardIds: Set<String>,
        links: List<DeviceSourceCardEntity>,
        tasks: List<DeviceDeletionTask>,
        importKeys: Set<String>,
        proofFor: suspend (DeviceSourceCardEntity) -> DeviceImportProof?,
        copyAvailable: (DeviceImportProof) -> Boolean,
        catalogFor: suspend (DeviceDeletionTarget) -> DeviceFileEligibility.Facts,
    ): List<DeviceDeletionIntent> {
        // Several links can reach the same target. The grouping below keeps the proof id of the
        // first intent for that target.
        val matched = buildList {
            links.forEach { link ->
                if (link.ownerFingerprint != account.ownerFingerprint || link.cardId !in cardIds) return@forEach
                val proof = proofFor(link) ?: return@forEach
                val target = proof.target
                // A link is skipped in any of these cases: the proof's owner, device type or file
                // key disagree with the link; the key is still in importKeys; no copy is
                // available; or a task for the same file occupies it, or was marked deleted at or
                // after the proof's commit time.
                if (proof.ownerFingerprint != account.ownerFingerprint ||
                    target.deviceType.apiValue != link.deviceType ||
                    target.deviceFileKey != link.deviceFileKey ||
                    target.deviceFileKey in importKeys ||
                    !copyAvailable(proof) ||
                    tasks.any {
                        it.ownerFingerprint == account.ownerFingerprint &&
                            it.target.sameFile(target) &&
                            (
                                it.phase.occupiesFile ||
                                    it.phase == DeviceDeletionPhase.DELETED && it.updatedAtMillis >= proof.committedAtMillis
                                )
                    }
                ) return@forEach
                if (!matchesKnownCatalog(target, catalogFor(target))) return@forEach
                add(DeviceDeletionIntent(target, proof.id, listOf(link.cardId)))
            }
        }
        // One intent per target, carrying the card ids of every matching link.
        return matched.groupBy { it.target }.values.map { group ->
            group.first().copy(cardIds = group.flatMap { it.cardIds }.distinct())
        }
    }

    private fun matchesKnownCatalog(target: DeviceDeletionTarget, facts: DeviceFileEligibility.Facts): Boolean {
        // A directory that is missing from a known allDirs rejects the target. If the directory
        // has no complete listing, the target passes. An empty complete listing rejects it.
        facts.allDirs?.let { dirs -> if (target.directory !in dirs) return false }
        val dirFiles = facts.filesByCompleteDir[target.directory] ?: return true
        if (dirFiles.isEmpty()) return false
        // Each listed file is rebuilt as a target keyed through SyncedDeviceFileStore.buildKey so
        // that matchesCatalog can compare it. One match is enough.
        return dirFiles.any { file ->
            target.matchesCatalog(
                DeviceDeletionTarget(
                    deviceType = target.deviceType,
                    deviceMac = target.deviceMac,
                    deviceFileKey = SyncedDeviceFileStore.buildKey(target.deviceMac, file.dir, file.fileName),
                    directory = file.dir,
                    wireName = file.fileName,
                    durationSec = file.duration.toLong(),
                    catalogSizeBytes = file.catalogSizeBytes,
                )
            )
        }
    }
}
