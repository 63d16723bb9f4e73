/*
 * Classifies a deletion target against a catalog scan as PRESENT, ABSENT, CONFLICT or
 * INCONCLUSIVE, with the task overload passing its own owner fingerprint. Evidence counts only
 * when it is complete, from the current session, and matches this target's owner, device and
 * directory.
 */
@file:JvmName("DeviceDeletionTaskKt")

package com.bravavio.aiows.android.box.filesync

internal fun DeviceDeletionTask.reconcile(
    evidence: DeviceDeletionCatalogEvidence,
    currentSessionEpoch: Long
): DeviceDeletionReconciliation = target.reconcile(evidence, ownerFingerprint, currentSessionEpoch)

internal fun DeviceDeletionTarget.reconcile(
    evidence: DeviceDeletionCatalogEvidence,
    ownerFingerprint: String,
    currentSessionEpoch: Long
): DeviceDeletionReconciliation {
    if (!evidence.complete ||
        evidence.scanId.isBlank() ||
        evidence.sessionEpoch != currentSessionEpoch ||
        ownerFingerprint != evidence.ownerFingerprint ||
        deviceType != evidence.deviceType ||
        !deviceMac.equals(evidence.deviceMac, ignoreCase = true) ||
        directory != evidence.directory
    ) {
        return DeviceDeletionReconciliation.INCONCLUSIVE
    }
    // Any scanned entry from another directory or device makes the scan untrustworthy for this
    // target, so no verdict is given.
    if (evidence.files.any {
            it.directory != evidence.directory ||
                it.deviceType != evidence.deviceType ||
                !it.deviceMac.equals(evidence.deviceMac, ignoreCase = true)
        }
    ) {
        return DeviceDeletionReconciliation.INCONCLUSIVE
    }
    val duplicateNames = evidence.files.groupingBy { it.wireName }.eachCount().filterValues { it > 1 }.keys
    val exactFiles = evidence.files.filter(::sameFile)
    // Two exact matches give null here, so that case falls through to CONFLICT rather than
    // PRESENT.
    val present = exactFiles.singleOrNull()
    return when {
        // PRESENT needs one valid exact match whose wire name appears once in the scan and which
        // matchesCatalog accepts.
        present?.isValid() == true && wireName !in duplicateNames && matchesCatalog(present) ->
            DeviceDeletionReconciliation.PRESENT
        exactFiles.isNotEmpty() -> DeviceDeletionReconciliation.CONFLICT
        // ABSENT is claimed only after every entry is valid and no wire name repeats, so a garbled
        // scan cannot prove absence.
        !evidence.files.all { it.isValid() } -> DeviceDeletionReconciliation.INCONCLUSIVE
        duplicateNames.isEmpty() -> DeviceDeletionReconciliation.ABSENT
        else -> DeviceDeletionReconciliation.INCONCLUSIVE
    }
}
