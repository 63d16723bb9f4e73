/*
 * Keeps verified copies of imported device files under a root directory, one folder per owner
 * fingerprint. pin copies a proof's source file into a deletion-copy file via a synced temporary
 * part file and an atomic move, then returns a proof describing the copy. discardVerifiedDuplicate
 * later deletes such a copy only when it still matches the proof it came from, and only while that
 * original still verifies under one of the given roots.
 */
package com.bravavio.aiows.android.box.filesync

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class PinnedDeviceImportCopy(private val root: File) {
    fun discardVerifiedDuplicate(
        pinned: DeviceImportProof,
        original: DeviceImportProof,
        originalRoots: List<File>,
    ): Boolean {
        val ownerRoot = File(root, pinned.ownerFingerprint).canonicalFile
        val pinnedFile = File(pinned.localPath).canonicalFile
        // Any mismatch in source id, owner, target, hash or sizes blocks deletion and returns
        // false. The same happens when the copy sits outside its owner folder, when it is the
        // original file itself, or when the original verifies under no root.
        if (pinned.sourceProofId != original.id ||
            pinned.ownerFingerprint != original.ownerFingerprint ||
            pinned.target != original.target ||
            pinned.sha256 != original.sha256 ||
            pinned.copySizeBytes != original.copySizeBytes ||
            pinned.legacyImportedSizeBytes != original.legacyImportedSizeBytes ||
            pinnedFile.parentFile != ownerRoot ||
            pinnedFile == File(original.localPath).canonicalFile ||
            originalRoots.none {
                original.verifies(original.ownerFingerprint, original.target, it)
            }
        ) return false
        // A copy that is already gone counts as discarded.
        if (!pinnedFile.exists()) return true
        if (!pinned.verifies(pinned.ownerFingerprint, pinned.target, root)) return false
        return pinnedFile.delete()
    }

    @Throws(IOException::class)
    fun pin(source: DeviceImportProof): DeviceImportProof {
        check(source.isValid())
        // The copy name depends only on the source id, so pinning the same source again lands on
        // the same file.
        val id = "deletion-copy-${source.id}"
        val target = File(
            File(root, source.ownerFingerprint),
            "$id.mp3",
        ).canonicalFile
        // Canonical paths make an owner fingerprint containing ".." fail here instead of writing
        // outside root.
        check(target.toPath().startsWith(root.canonicalFile.toPath()))
        val proof = source.copy(
            proofId = id,
            copyCanonicalPath = target.path,
            sourceProofId = source.id,
        )
        // A copy left by an earlier pin is reused only if it still verifies; otherwise pin throws.
        if (target.exists()) {
            check(proof.verifies(source.ownerFingerprint, source.target, root)) { "pinned copy differs" }
            return proof
        }
        val parent = target.parentFile
        check(parent != null && (parent.isDirectory || parent.mkdirs())) { "pinned copy directory unavailable" }
        // The part file shares the target's directory, so the later atomic move stays within one
        // file system.
        val part = File.createTempFile("copy-", ".part", target.parentFile)
        try {
            FileInputStream(File(source.localPath)).use { input ->
                FileOutputStream(part).use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            // Size and hash are checked on the bytes actually copied, so a source that changed
            // since its proof was made is rejected.
            check(part.length() == source.copySizeBytes && part.sha256Hex() == source.sha256) { "source copy changed" }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            check(proof.verifies(source.ownerFingerprint, source.target, root)) { "pinned copy verification failed" }
        } catch (error: Throwable) {
            // Any failure removes the part file and rethrows the error to the caller.
            part.delete()
            throw error
        }
        // After a successful move the part file no longer exists, so this delete normally finds
        // nothing.
        part.delete()
        return proof
    }
}
