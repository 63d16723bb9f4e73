/*
 * Purges local audio data. deleteLocalAudioAssets collects fixed recording, transcription and
 * loss-candidate roots, plus the same three subtrees under each qualifying owner directory. It
 * refuses any root that is or holds a symbolic link and throws if any root fails.
 * deleteOwnedDeviceDeletionCopies checks every proof path against the canonical layout before
 * deleting, so one bad proof aborts the batch before any file is removed.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.box.filesync.DeviceImportProof
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

/**
 * Deletes every local recording, transcription and loss-candidate root.
 *
 * Roots that are symbolic links, contain symbolic links or cannot be deleted
 * are counted as failures, and any failure makes the purge throw.
 */
internal fun deleteLocalAudioAssets(
    filesDir: File,
    externalAudioDir: File?,
    externalFilesDir: File?,
    noBackupDir: File? = null,
    deleteTree: (File) -> Boolean = File::deleteRecursively,
) {
    val transferRoot = File(filesDir, "device-transfer-local-test")
    val ownerScopes = (transferRoot.listFiles() ?: emptyArray())
        .filter {
            // Owner scopes are real directories named with 1 to 40 lowercase letters, digits or
            // hyphens, excluding the shared audio, card and ledger subtrees. For example, "a1b2"
            // qualifies and "Card" does not.
            it.isDirectory &&
                !Files.isSymbolicLink(it.toPath()) &&
                it.name.matches(Regex("[a-z0-9-]{1,40}")) &&
                it.name !in setOf("audio", "card", "ledger")
        }
    val flatRoots = listOfNotNull(
        externalAudioDir,
        externalFilesDir?.let { File(it, "recordings") },
        externalFilesDir?.let { File(it, "transcription") },
        externalFilesDir?.let { File(it, "audio") },
        File(filesDir, "device_import_recordings"),
        File(filesDir, "recording_sessions"),
        File(filesDir, "device-transfer-local-test/card/transcription"),
        File(filesDir, "device-transfer-local-test/audio"),
        File(filesDir, "device-transfer-local-test/loss-candidates"),
        noBackupDir?.let { File(it, "device-import-loss-candidates") },
    ) + ownerScopes.flatMap { scope ->
        listOf(
            File(scope, "audio"),
            File(scope, "card/transcription"),
            File(scope, "loss-candidates"),
        )
    }
    // A root lands in failedRoots when it is a symbolic link, contains one, or deleteTree returns
    // false.
    val failedRoots = flatRoots.filterNot { root ->
        if (Files.isSymbolicLink(root.toPath())) return@filterNot false
        // Files.walk does not follow links, so a link inside the tree is detected, not traversed.
        // A missing root skips the walk.
        val containsLink = root.exists() && Files.walk(root.toPath()).use { paths ->
            paths.anyMatch { Files.isSymbolicLink(it) }
        }
        !containsLink && deleteTree(root)
    }
    if (failedRoots.isNotEmpty()) throw IllegalStateException("local audio purge incomplete: ${failedRoots.size} root(s)")
}

/** Removes only deletion copies backed by a valid proof for one of [owners]. */
internal fun deleteOwnedDeviceDeletionCopies(
    filesDir: File,
    owners: Set<String>,
    proofs: List<DeviceImportProof>,
    deleteFile: (File) -> Boolean = File::delete,
) {
    if (owners.isEmpty()) return
    // Passes only when every owner is non-empty and exactly 16 lowercase hex characters. Any other
    // entry throws before anything is touched.
    if (owners.any { it !in owners.filter(String::isNotEmpty).toSet().filter { value -> value.matches(Regex("[a-f0-9]{16}")) }.toSet() }) {
        throw IllegalStateException("invalid deletion copy owner scope")
    }
    val root = File(filesDir, "device_deletion_copies")
    if (Files.isSymbolicLink(root.toPath())) throw IllegalStateException("deletion copy root is a symbolic link")
    val canonicalRoot = root.canonicalFile
    // The canonical root must sit directly inside the canonical filesDir, so deletion cannot be
    // redirected elsewhere.
    if (canonicalRoot.parentFile != filesDir.canonicalFile) throw IllegalStateException("deletion copy root escaped controlled directory")
    val copies = proofs
        .filter { it.ownerFingerprint in owners && it.sourceProofId != null }
        .map {
            // A proof counts only when it is valid, its id equals "deletion-copy-" plus its source
            // proof id, and that id uses safe filename characters.
            check(it.isValid() && it.id == "deletion-copy-${it.sourceProofId}" && it.id.matches(Regex("[A-Za-z0-9._-]+"))) {
                "invalid owned deletion copy proof"
            }
            val ownerRoot = File(canonicalRoot, it.ownerFingerprint)
            if (Files.isSymbolicLink(ownerRoot.toPath()) || ownerRoot.canonicalFile.parentFile != canonicalRoot) {
                throw IllegalStateException("deletion copy owner directory is not controlled")
            }
            val file = File(ownerRoot, "${it.id}.mp3")
            // The file must be a non-link direct child of the owner directory, and it must be the
            // file named by the proof's localPath.
            if (
                Files.isSymbolicLink(file.toPath()) ||
                file.canonicalFile.parentFile != ownerRoot.canonicalFile ||
                File(it.localPath).canonicalFile != file.canonicalFile
            ) throw IllegalStateException("deletion copy path is not controlled")
            if (file.exists() && !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                throw IllegalStateException("deletion copy is not a regular file")
            }
            file
        }.distinctBy { it.canonicalPath }
    // A file that is already gone counts as done. Only an existing file whose delete fails counts
    // as a failure.
    val failures = copies.filter { it.exists() && !deleteFile(it) }
    if (failures.isNotEmpty()) throw IllegalStateException("owned deletion copy cleanup incomplete")
}
