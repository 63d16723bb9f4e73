package com.bravavio.aiows.android.box.filesync

import java.security.MessageDigest

/**
 * SHA-256 hex digest over the scope, local flags, sorted transfer keys and sorted
 * cloud claims; every part is length-prefixed so the encoding stays unambiguous.
 */
internal fun DeviceManualImportJournal.fingerprint(): String {
    // Cloud claims are sorted by file key only, so two claims sharing a file key keep their input
    // order in the digest.
    val parts = listOf(
        scope.deviceType.name,
        scope.normalizedMac,
        localOnly.toString(),
        localDeletionConfirmation ?: ""
    ) + transferKeys.sorted().map { "device:$it" } +
        cloudClaims.sortedBy { it.fileKey }.map { "cloud:${it.fileKey}:${it.objectKeyHash}" }
    val canonical = buildString {
        // Without the length prefix, parts "a:b" and "a","b" could produce the same text; for
        // example "ab" becomes "2:ab".
        parts.forEach { append(it.length).append(':').append(it) }
    }
    return MessageDigest.getInstance("SHA-256")
        .digest(canonical.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
