/*
 * Records one manual import admission for a device scope: the device files to transfer, the cloud
 * objects it claims, and flags for how far admission has progressed. The fingerprint reduces only
 * the scope, the local flags and the key sets to a SHA-256 hex string, so the same selection in
 * any list order gives the same digest, while request and session ids, timestamps and progress
 * flags do not affect it. isValid is the gate for a stored journal:
 * DeviceManualImportJournalPolicy.prepare returns a new journal only when it passes against the
 * envelope's account epoch.
 */
package com.bravavio.aiows.android.box.filesync

import java.security.MessageDigest

/**
 * SHA-256 hex digest over the scope, local flags, sorted transfer keys and sorted
 * cloud claims; every part is length-prefixed so the encoding stays unambiguous.
 */
internal fun DeviceManualImportJournal.fingerprint(): String {
    // Sorting the transfer keys and the claims by fileKey makes the digest independent of list
    // order, and the "device:" and "cloud:" prefixes keep a transfer key from colliding with a
    // claim that has the same text.
    val parts = listOf(
        scope.deviceType.name,
        scope.normalizedMac,
        localOnly.toString(),
        localDeletionConfirmation ?: ""
    ) + transferKeys.sorted().map { "device:$it" } +
        cloudClaims.sortedBy { it.fileKey }.map { "cloud:${it.fileKey}:${it.objectKeyHash}" }
    val canonical = buildString {
        // Each part is written as its length, a colon, then the text, so ["AB","C"] becomes
        // "2:AB1:C" and ["A","BC"] becomes "1:A2:BC"; moving a boundary always changes the string.
        parts.forEach { append(it.length).append(':').append(it) }
    }
    // Masking each byte with 0xff keeps negative bytes to two hex digits, which gives 64 lowercase
    // characters, the same form isValid requires of objectKeyHash.
    return MessageDigest.getInstance("SHA-256")
        .digest(canonical.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

/**
 * cloudAccepted defaults to true only when there are no cloud claims, so a journal that transfers
 * only device files does not wait on a cloud step; the handover and runtime fields start unset.
 */
data class DeviceManualImportJournal(
    val scope: DeviceImportPresentationScope,
    val requestId: String,
    val sessionId: String,
    val previousSessionId: String?,
    val startsNewSession: Boolean,
    val queueVerifiedForSession: Boolean,
    val createdAtMs: Long,
    val deferAutomaticRemainder: Boolean,
    val transferFiles: List<ImportTaskFile>,
    val cloudClaims: List<DeviceManualImportCloudClaim>,
    val retainedTaskId: String? = null,
    val retainedStartedFileKeys: Set<String> = emptySet(),
    val transferTaskId: String? = null,
    val cloudAccepted: Boolean = cloudClaims.isEmpty(),
    val runtimeAccepted: Boolean = false,
    val connectionEndedDuringPreparation: Boolean = false,
    val previousTask: ImportTask? = null,
    val handoverApplied: Boolean = false,
    val localOnly: Boolean = false,
    val localDeletionConfirmation: String? = null,
    val preparedTaskId: String? = null,
    val preparedTaskAttemptId: Int? = null,
    val preparedTaskPhase: ImportTaskPhase? = null,
    val deferredFileKeys: Set<String>? = null
) {
    /**
     * This set is rebuilt from transferFiles on every access. Two files that map to the same key
     * collapse into one entry, and isValid catches this by comparing the set size with
     * transferFiles.size.
     */
    val transferKeys: Set<String>
        get() = transferFiles.mapTo(mutableSetOf()) { it.key(scope.normalizedMac) }

    /**
     * For a valid journal the two parts are disjoint, so this set has exactly one entry for each
     * transfer file plus one for each cloud claim.
     */
    val selectedKeys: Set<String>
        get() = transferKeys + cloudClaims.map { it.fileKey }

    /**
     * Checks that the journal belongs to the given account epoch and device scope
     * and that its recorded keys, ids and handover state are consistent.
     */
    fun isValid(expectedEpoch: Long): Boolean {
        if (scope.accountEpoch != expectedEpoch || !scope.deviceType.isRecordingDevice ||
            requestId.isBlank() || requestId.length > 160 || sessionId.isBlank() ||
            sessionId.length > 160
        ) return false
        // The prepared-task fields must all be set or all be null. When any is set, the id must be
        // non-blank and at most 160 characters, the attempt id must be zero or more, and the phase
        // must be present.
        if ((preparedTaskId != null || preparedTaskAttemptId != null ||
                preparedTaskPhase != null) &&
            (preparedTaskId.isNullOrBlank() || preparedTaskId.length > 160 ||
                preparedTaskAttemptId == null || preparedTaskAttemptId < 0 ||
                preparedTaskPhase == null)
        ) return false
        // A null set skips this check, and an empty set passes it.
        deferredFileKeys?.let { keys ->
            if (keys.size > 5_000 ||
                !keys.all { DeviceImportConnectionPolicy.belongsToScope(it, scope) }
            ) return false
        }
        val t = transferFiles.size
        val c = cloudClaims.size
        // For example, two transfer files that both map to key "k" give t = 2 but a transferKeys
        // size of 1, so the journal is rejected; an empty selection is also rejected.
        if (selectedKeys.isEmpty() || t > 5_000 || c > 5_000 || transferKeys.size != t ||
            cloudClaims.map { it.fileKey }.toSet().size != c ||
            transferKeys.intersect(cloudClaims.map { it.fileKey }.toHashSet()).isNotEmpty()
        ) return false
        if (!selectedKeys.all { DeviceImportConnectionPolicy.belongsToScope(it, scope) }) return false
        // Without claims, cloudAccepted must be true; with claims, it may be either value. Every
        // claim hash must be exactly 64 lowercase hex characters.
        if (!(cloudClaims.isNotEmpty() || cloudAccepted) ||
            !cloudClaims.all { it.objectKeyHash.matches(Regex("[0-9a-f]{64}")) }
        ) return false
        // Retained keys must lie in the scope, stay outside the selection and number at most
        // 5,000, and any retained key requires a retainedTaskId.
        if (!retainedStartedFileKeys.all { DeviceImportConnectionPolicy.belongsToScope(it, scope) } ||
            retainedStartedFileKeys.intersect(selectedKeys).isNotEmpty() ||
            retainedStartedFileKeys.size > 5_000 ||
            (retainedStartedFileKeys.isNotEmpty() && retainedTaskId.isNullOrBlank())
        ) return false
        // When startsNewSession is false, sessionId must equal previousSessionId. handoverApplied
        // needs either runtimeAccepted or a previousTask, and a previousTask needs handoverApplied
        // and must match transferTaskId, the device type and the MAC, ignoring case.
        return (retainedTaskId == null || (retainedTaskId.isNotBlank() &&
            retainedTaskId.length <= 160)) &&
            (previousSessionId == null || (previousSessionId.isNotBlank() &&
                previousSessionId.length <= 160)) &&
            (transferTaskId == null || (transferTaskId.isNotBlank() &&
                transferTaskId.length <= 160)) &&
            (startsNewSession || previousSessionId == sessionId) &&
            (!handoverApplied || runtimeAccepted || previousTask != null) &&
            (previousTask == null || (
                handoverApplied &&
                    previousTask.taskId == transferTaskId &&
                    previousTask.deviceType == scope.deviceType &&
                    previousTask.deviceMac.equals(scope.normalizedMac, ignoreCase = true)
                ))
    }
}
