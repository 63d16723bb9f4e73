package com.bravavio.aiows.android.box.filesync

import java.io.File
import java.security.MessageDigest

/**
 * The committed evidence that one device file was copied to the phone: which owner imported which
 * device file, where the copy lives and its size and SHA-256. Deleting the device original is only
 * allowed while a proof still verifies against the copy on disk.
 */
data class DeviceImportProof(
    val proofId: String,
    val ownerFingerprint: String,
    val target: DeviceDeletionTarget,
    val copyBytes: Long,
    val copyCanonicalPath: String,
    val copyHash: String,
    val createdAtEpochMs: Long,
    val localDeletionGrant: LocalAutomaticDeletionGrant? = null,
    val acceptedLoss: Mr20PlayableLossAcceptance? = null,
    val sessionId: Long? = null,
    /** Set on a proof derived from another proof (a re-import of the same original). */
    val sourceProofId: String? = null,
    val objectKey: String? = null,
    val adoptedCardId: String? = null,
    val explicitReimportRequestId: String? = null,
    val receivedLocalOnly: Boolean = false,
    val grantsUnsentProof: Boolean = false,
    val authoritativeSizeBytes: Long = copyBytes,
    val legacyImportedSizeBytes: Long? = null,
) {
    val id: String get() = proofId
    val localPath: String get() = copyCanonicalPath
    val sha256: String get() = copyHash
    val committedAtMillis: Long get() = createdAtEpochMs
    val copySizeBytes: Long get() = copyBytes

    fun isValid(): Boolean =
        proofId.isNotBlank() &&
            ownerFingerprint.isNotBlank() &&
            target.isValid() &&
            copyBytes >= 0L &&
            copyCanonicalPath.isNotBlank() &&
            copyHash.length == 64 &&
            createdAtEpochMs > 0L

    /**
     * True when this proof belongs to [owner] and [target], and its copy is still a regular file
     * inside [controlledRoot] with the recorded size and hash.
     */
    fun verifies(owner: String, target: DeviceDeletionTarget, controlledRoot: File): Boolean {
        if (!isValid() || ownerFingerprint != owner || !this.target.sameFile(target)) return false
        val copy = File(copyCanonicalPath)
        if (copy.canonicalPath != copyCanonicalPath || !copy.isFile || copy.length() != copyBytes) return false
        if (!copy.canonicalFile.toPath().startsWith(controlledRoot.canonicalFile.toPath())) return false
        return copy.sha256Hex() == copyHash
    }
}

internal fun File.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/** The file's SHA-256 like [File.sha256Hex], with [checkpoint] run before each 64 KiB read. */
internal fun sha256Hex(file: File, checkpoint: () -> Unit): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            checkpoint()
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
