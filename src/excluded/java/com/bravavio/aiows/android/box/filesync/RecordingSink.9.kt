/*
 * Stages a recording into a part file next to its resolved final path, and keeps a SHA-256 digest
 * of the part's contents plus two offsets that say how much of it is durable and how much is
 * trusted. A caller opens one Session per request. observeDeclaration must record a declared size
 * before installAcceptedCandidate accepts anything. Each mutating method first checks
 * identityCurrent and that the final file did not already exist, and rebuilds the digest from the
 * whole part file after rewriting it.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.box.device.DeviceType
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Inputs for one session; partRootForTest, when set, replaces activeRoot only when locating the
 * part file.
 */
data class RecordingSinkRequest(
    val identity: RecordingIdentity,
    val activeLeaf: String,
    val stableRelativePath: String,
    val activeRoot: File,
    val partRootForTest: File? = null
)

data class RecordingCommitResult(
    val committed: Boolean,
    val path: File? = null,
    val diskFull: Boolean = false,
    val acceptedLoss: Mr20PlayableLossAcceptance? = null
)

class RecordingSink(private val appContext: Context) {
    fun open(request: RecordingSinkRequest): Session = Session(request)

    inner class Session internal constructor(private val request: RecordingSinkRequest) {
        // A null here means the relative path could not be resolved, which makes the partFile
        // initializer below throw.
        private var finalFile: File? = store(request.activeRoot).finalFile(request.stableRelativePath)?.file
        // A final file that already exists marks the session as committed, so every mutating
        // method returns false.
        private var committedFinal = finalFile?.isFile == true
        private val partFile = finalFile?.let { store(request.partRootForTest ?: request.activeRoot).partFile(it) }
            ?: throw IllegalStateException("MR20 final path is invalid.")
        private var authoritativeSizeBytes: Long? = null
        private val prefixDigest = finalFile?.let { MessageDigest.getInstance("SHA-256") }
        // Resuming starts from what the part file already holds, so both offsets begin at its
        // current length.
        private var durableOffsetBytes = partFile.length(); private var trustedOffsetBytes = durableOffsetBytes
        private var acceptedLossForMetadata: Mr20PlayableLossAcceptance? = null

        // Copies a verified MR20 candidate into the still empty part file once its declared size matches.
        suspend fun installAcceptedCandidate(source: File, acceptance: Mr20PlayableLossAcceptance): Boolean {
            if (!identityCurrent() || committedFinal || request.identity.deviceType != DeviceType.MR20 || !acceptance.valid) return false
            // Without a size from observeDeclaration the install is refused, so observeDeclaration
            // must run first.
            val declared = acceptance.declaredBytes; val authoritative = authoritativeSizeBytes ?: return false
            if (declared != authoritative || partFile.length() != 0L || !source.isFile || source.length() != acceptance.receivedBytes || source.sha256Hex() != acceptance.sha256) return false
            return try {
                source.inputStream().use { input -> partFile.outputStream().use { input.copyTo(it); it.fd.sync() } }
                if (!identityCurrent() || partFile.sha256Hex() != acceptance.sha256) return false
                // The copied file is hashed in full into the prefix digest, while both offsets
                // drop back to zero.
                requireNotNull(prefixDigest).reset(); updateDigest(prefixDigest, partFile, partFile.length()); durableOffsetBytes = 0L; trustedOffsetBytes = 0L
                acceptedLossForMetadata = acceptance
                true
            } catch (e: Exception) { false }
        }

        suspend fun observeDeclaration(declared: Long): Boolean {
            if (!identityCurrent() || committedFinal || declared < 0L) return false
            // A later declaration overwrites an earlier one, and the result comes from
            // checkpointForRecovery.
            authoritativeSizeBytes = declared
            return checkpointForRecovery()
        }

        // Truncates the part file at requestOffset and writes the overlap bytes there.
        suspend fun finishIncompleteOverlap(requestOffset: Long, currentOverlap: ByteArray): Boolean {
            if (!identityCurrent() || committedFinal || partFile == finalFile ||
                requestOffset < 0L || requestOffset > partFile.length()) return false
            return try {
                RandomAccessFile(partFile, "rw").use { file ->
                    file.setLength(requestOffset); file.seek(requestOffset); file.write(currentOverlap); file.fd.sync()
                }
                prefixDigest?.apply { reset(); updateDigest(this, partFile, partFile.length()) }
                // Example: with both offsets at 1000, requestOffset 800 and a 300 byte overlap,
                // the file grows to 1100 bytes, the durable offset stays 1000 and the trusted
                // offset falls to 800.
                durableOffsetBytes = minOf(durableOffsetBytes, partFile.length())
                trustedOffsetBytes = minOf(trustedOffsetBytes, requestOffset)
                checkpointForRecovery()
            } catch (e: Exception) { false }
        }
    }
}
