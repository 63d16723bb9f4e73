/*
 * Keeps at most two partial-recording loss candidates per scope on disk, each as a copied audio
 * file plus a JSON metadata file, in directories named by SHA-256 hashes of the task identity and
 * scope. capture copies a short-read source file and syncs it to storage. It then hashes the copy
 * and publishes the metadata through a temporary file and a rename. validate re-reads the
 * metadata, inspects each audio file and picks the candidate with the least estimated missing
 * time. Throughout, the admission callback is checked, and a false result throws from check and
 * aborts the operation.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.extension
import kotlin.io.readText

internal class Mr20LossCandidateStore(
    private val root: File,
    private val controlledAudioRoot: File,
) {
    private val gson = Gson()

    fun capture(
        scope: Mr20LossCandidateScope,
        observationId: String,
        source: File,
        declared: Long,
        received: Long,
        seconds: Int,
        admission: () -> Boolean,
    ) {
        // Admission is checked before anything touches disk, so a refused call throws without side
        // effects.
        check(admission())
        // The id must be 1 to 128 letters, digits, underscores or hyphens.
        require(observationId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        // Only a short read qualifies: declared 1000 with received 600 passes, while received 0 or
        // received equal to declared fails.
        require(declared > received && received > 0L)
        // The source must resolve inside the controlled audio root, be a regular file and already
        // hold exactly the received byte count.
        require(source.canonicalFile.toPath().startsWith(controlledAudioRoot.canonicalFile.toPath()) &&
            source.isFile &&
            source.length() == received)
        val directory = directory(scope)
        // mkdirs returns false when the directory already exists, so isDirectory accepts that
        // case.
        check(directory.mkdirs() || directory.isDirectory)
        // Comparing canonical and absolute paths rejects a directory reached through a symbolic
        // link.
        check(directory.canonicalFile == directory.absoluteFile)
        val existing = candidates(scope)
        // Capturing an observation that is already stored returns quietly, so repeated calls have
        // no further effect.
        if (existing.any { candidate -> candidate.observationId == observationId }) {
            return
        }
        // A third distinct observation for the same scope throws instead of being stored.
        check(existing.size < 2)
        val target = audio(scope, observationId)
        // A leftover audio file with this hashed name makes capture fail rather than overwrite it.
        check(!target.exists())
        try {
            source.copyTo(target)
            // Opening in append mode writes nothing and only supplies a descriptor to flush the
            // copied bytes.
            FileOutputStream(target, true).use { output -> output.fd.sync() }
            check(admission() && target.length() == received)
            // The digest is taken from the copy, not the source, and sha256Hex receives an
            // admission check to run.
            val candidate = Mr20LossCandidate(
                scope = scope,
                observationId = observationId,
                declaredBytes = declared,
                receivedBytes = received,
                recordingSeconds = seconds,
                sha256 = sha256Hex(target) { check(admission()) },
            )
            val metadata = metadata(scope, observationId)
            // Metadata goes to a .tmp sibling that is synced and then renamed, so candidates,
            // which lists only .json files, never reads a half-written record.
            val temporary = File("${metadata.path}.tmp")
            FileOutputStream(temporary).use { output ->
                output.write(gson.toJson(candidate).toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            check(temporary.renameTo(metadata))
        } catch (cause: Throwable) {
            target.delete()
            throw cause
        }
    }

    fun best(scope: Mr20LossCandidateScope, admission: () -> Boolean): Mr20AcceptedLossCandidate? =
        validate(scope, admission).accepted

    fun validate(scope: Mr20LossCandidateScope, admission: () -> Boolean): ValidationReport {
        val rejections = mutableListOf<Mr20PlayableLossRejection>()
        // Any failure to read metadata (listing, parsing or the checks in candidates) becomes a
        // single CANDIDATE_UNAVAILABLE, unless admission has been withdrawn.
        val candidates = try {
            candidates(scope)
        } catch (_: Exception) {
            check(admission())
            return ValidationReport(null, listOf(Mr20PlayableLossRejection.CANDIDATE_UNAVAILABLE))
        }
        var accepted: Mr20AcceptedLossCandidate? = null
        for (candidate in candidates) {
            check(admission())
            if (
                accepted != null &&
                accepted.acceptance.sha256 == candidate.sha256 &&
                accepted.acceptance.declaredBytes == candidate.declaredBytes &&
                accepted.acceptance.receivedBytes == candidate.receivedBytes &&
                accepted.candidate.recordingSeconds == candidate.recordingSeconds
            ) {
                // Same metadata as the accepted candidate; inspecting it again cannot improve the result.
                continue
            }
            val file = audio(scope, candidate.observationId)
            val result = try {
                Mr20PlayableLossInspector.inspect(
                    file = file,
                    declared = candidate.declaredBytes,
                    received = candidate.receivedBytes,
                    recordingSeconds = candidate.recordingSeconds,
                    admission = admission,
                )
            } catch (cause: Exception) {
                // Cancellation/lifecycle is not data corruption and must not be
                // recorded as a per-candidate rejection (and must propagate).
                check(admission())
                // An inspection failure supplies its own reason, and any other exception counts as
                // INVALID_FILE.
                rejections += (cause as? Mr20PlayableLossInspectionFailure)?.reason
                    ?: Mr20PlayableLossRejection.INVALID_FILE
                continue
            }
            // A null result means policy rejection, and a digest unlike the stored one means the
            // file changed since capture. Otherwise the smaller estimatedMissingMilliseconds wins,
            // so 800 ms beats 1200 ms, and ties keep the earlier candidate because the comparison
            // is strict.
            if (result == null) {
                rejections += Mr20PlayableLossRejection.POLICY_REJECTED
            } else if (result.sha256 != candidate.sha256) {
                rejections += Mr20PlayableLossRejection.DIGEST_MISMATCH
            } else if (accepted == null || result.estimatedMissingMilliseconds < accepted.acceptance.estimatedMissingMilliseconds) {
                accepted = Mr20AcceptedLossCandidate(candidate, file, result)
            }
        }
        check(admission())
        // This is reached only when no candidates exist, since every inspected candidate otherwise
        // yields an acceptance or a rejection.
        if (accepted == null && rejections.isEmpty()) {
            rejections += Mr20PlayableLossRejection.CANDIDATE_UNAVAILABLE
        }
        return ValidationReport(accepted, rejections)
    }

    fun removeResolved(scope: Mr20LossCandidateScope) {
        val directory = directory(scope)
        // Deletion is refused when the path resolves elsewhere, and a missing directory counts as
        // success.
        check(directory.canonicalFile == directory.absoluteFile)
        check(!directory.exists() || directory.deleteRecursively())
    }

    fun removeTask(identity: ImportTaskIdentity) {
        val directory = taskDirectory(identity)
        check(directory.canonicalFile == directory.absoluteFile)
        check(!directory.exists() || directory.deleteRecursively())
    }

    /**
     * For a task of the same attempt that is in [ImportTaskPhase.STOP_RECONCILING], lets the sink
     * discard its unfinished task and then removes the task's loss candidates.
     */
    suspend fun discardStoppedTaskAssets(
        identity: ImportTaskIdentity,
        task: ImportTask,
        sink: RecordingSink,
    ): Boolean {
        // The task must be stop-reconciling and, rebuilt under the same account epoch, must still
        // be the same attempt.
        val current = task.phase == ImportTaskPhase.STOP_RECONCILING &&
            identity.sameAttempt(ImportTaskIdentity.of(identity.accountEpoch, task))
        // The sink is asked only for a current task, and candidates are removed only after the
        // sink discards. A failed removal returns false instead of throwing.
        return current && sink.discardUnfinishedTask(identity, task) && runCatching { removeTask(identity) }.isSuccess
    }

    private fun candidates(scope: Mr20LossCandidateScope): List<Mr20LossCandidate> {
        val directory = directory(scope)
        if (!directory.exists()) {
            return emptyList()
        }
        check(directory.canonicalFile == directory.absoluteFile)
        // requireNotNull throws when the directory cannot be listed, and only .json files are
        // read.
        val files = requireNotNull(directory.listFiles()).filter { it.extension == "json" }
        check(files.size <= 2)
        return files.map { file ->
            val requested = gson.fromJson(file.readText(), Mr20LossCandidate::class.java)
            // Each record must carry this scope and a valid id, be a short read, and sit under the
            // name derived from its own id, so a record copied from another scope is rejected.
            check(
                requested.scope == scope &&
                    requested.observationId.matches(Regex("[A-Za-z0-9_-]{1,128}")) &&
                    requested.declaredBytes > requested.receivedBytes &&
                    requested.receivedBytes > 0L &&
                    metadata(scope, requested.observationId) == file &&
                    file.canonicalFile == file.absoluteFile &&
                    audio(scope, requested.observationId).canonicalFile ==
                        audio(scope, requested.observationId).absoluteFile
            )
            requested
        }
    }

    /**
     * The name hashes attemptId, a "|" separator and fileKey, nested under the task directory.
     */
    private fun directory(scope: Mr20LossCandidateScope): File =
        File(taskDirectory(scope.identity), "${("${scope.identity.attemptId}|" + scope.fileKey).sha256()}")

    /**
     * The MAC is uppercased, so one task maps to the same directory across MAC casing; the
     * identity holds no session epoch, so a reconnect keeps the same directory too.
     */
    private fun taskDirectory(identity: ImportTaskIdentity): File =
        File(
            root.canonicalFile,
            identity.copy(deviceMac = identity.deviceMac.uppercase(Locale.ROOT)).toString().sha256(),
        )

    /**
     * Audio and metadata files share the hashed id and differ only by extension.
     */
    private fun audio(scope: Mr20LossCandidateScope, id: String): File =
        File(directory(scope), "${id.sha256()}.mp3")

    private fun metadata(scope: Mr20LossCandidateScope, id: String): File =
        File(directory(scope), "${id.sha256()}.json")

    /**
     * The result is the lowercase hexadecimal digest, 64 characters long.
     */
    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8)).joinToString("") { value -> "%02x".format(value) }

    /**
     * accepted may be null while rejections holds one reason per failed candidate.
     */
    data class ValidationReport(
        val accepted: Mr20AcceptedLossCandidate?,
        val rejections: List<Mr20PlayableLossRejection>,
    )

    companion object {
        /**
         * A test root takes precedence when one is given, and otherwise storage sits under the
         * no-backup directory.
         */
        fun storageRoot(noBackupDir: File, localTestRoot: File?): File =
            localTestRoot?.let { File(it, "loss-candidates") }
                ?: File(noBackupDir, "device-import-loss-candidates")
    }
}
