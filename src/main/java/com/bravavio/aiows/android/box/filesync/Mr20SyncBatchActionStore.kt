/*
 * Stores pending sync-batch actions as JSON documents, one file per action, plus one cursor file
 * per scope, all under app-private storage in a directory tree named by SHA-256 digests of the
 * scope owner and target. Each action's file name is the SHA-256 of a normalized "authority" JSON
 * in which timestamps count only by presence. Every mutating call checks that the runtime is
 * current for the scope both before and inside the shared lock. The final rename or delete then
 * runs inside runtime.commit.commit with another currency check. Reads check key sets, version,
 * id, scope and action rules, and wrap any failure in IOException.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.UUID

internal class Mr20SyncBatchActionStore(context: Context) {
    /**
     * The base is canonicalized so that the later canonical-versus-absolute checks on
     * subdirectories do not fail just because filesDir itself sits behind a symlink.
     */
    private val root = File(context.applicationContext.filesDir.canonicalFile, "mr20_sync_batch_actions")

    /**
     * Returns false if the runtime is not current. A stored action with the same authority is not
     * rewritten. A stored action with a different authority under the same id throws
     * IllegalStateException.
     */
    fun remember(action: Mr20SyncBatchPendingAction, runtime: Mr20SyncBatchRuntime): Boolean {
        if (!current(action.scope, runtime)) return false
        validate(action)
        val authority = normalized(action)
        val id = actionId(authority)
        val raw = gson.toJson(Document(VERSION, id, authority))
        val bytes = bytes(raw)
        return synchronized(lock) {
            // Checked again under the lock because the runtime may stop being current while this
            // thread waits for it.
            if (!current(action.scope, runtime)) return false
            val file = file(action.scope, id)
            val existing = readDocument(action.scope, id, file)
            if (existing != null) {
                // Authorities are compared, not raw text, so a re-record that differs only in
                // timestamp values passes, and the stored file keeps its original timestamps.
                check(authority(existing.second) == authority(authority)) { "Recording action authority conflict" }
                // In this branch the result reports only whether the runtime is still current,
                // since nothing is written.
                current(action.scope, runtime)
            } else {
                write(file, raw, bytes, action.scope, runtime)
            }
        }
    }

    /**
     * Ids whose main file is gone but whose .bak remains are still listed. distinct merges
     * "x.json" with "x.json.bak", and "actions.cursor" and ".json.new" files are excluded because
     * they do not end in .json once .bak is stripped.
     */
    fun list(scope: Mr20SyncBatchScope): List<String> = synchronized(lock) {
        val directory = directory(scope)
        if (!directory.exists()) return emptyList()
        val files = directory.listFiles() ?: throw IOException("Recording action directory unreadable")
        files.map { it.name.removeSuffix(".bak") }
            .filter { it.endsWith(".json") }
            .map { it.removeSuffix(".json") }
            .distinct()
            .sorted()
    }

    /**
     * Returns null when neither the file nor its backup exists, and throws IOException when the
     * content fails validation.
     */
    fun read(scope: Mr20SyncBatchScope, id: String): Mr20SyncBatchPendingAction? = synchronized(lock) {
        readDocument(scope, id, file(scope, id))?.second
    }

    /**
     * Stricter than remember: the stored text must equal a fresh serialization exactly, so a copy
     * with other timestamp values is not removed and the call returns false.
     */
    fun removeIfEqual(action: Mr20SyncBatchPendingAction, runtime: Mr20SyncBatchRuntime): Boolean {
        if (!current(action.scope, runtime)) return false
        validate(action)
        val authority = normalized(action)
        val id = actionId(authority)
        val raw = gson.toJson(Document(VERSION, id, authority))
        return synchronized(lock) {
            if (!current(action.scope, runtime)) return false
            val file = file(action.scope, id)
            val existing = readDocument(action.scope, id, file) ?: return false
            if (existing.first != raw || existing.second != authority) return false
            var removed = false
            // True only when the commit ran the block and afterwards neither the base file nor its
            // .bak exists.
            runtime.commit.commit({ current(action.scope, runtime) }) {
                file.delete()
                removed = !exists(file)
            } && removed
        }
    }

    /**
     * Returns null both when there is no cursor file and when the saved id was null.
     */
    fun cursor(scope: Mr20SyncBatchScope): String? = synchronized(lock) {
        val raw = readRaw(cursorFile(scope)) ?: return null
        try {
            val progress = gson.fromJson(raw, Progress::class.java)
                ?: throw IOException("Unreadable recording action cursor")
            // The scope is stored inside the cursor and must match the requested one, not just the
            // directory it was found in.
            require(progress.version == VERSION && progress.scope == scope)
            progress.id?.let { require(progressId(it)) }
            progress.id
        } catch (error: Exception) {
            throw IOException("Unreadable recording action cursor", error)
        }
    }

    /**
     * A null id is allowed and is written as a cursor with no position.
     */
    fun saveCursor(scope: Mr20SyncBatchScope, id: String?, runtime: Mr20SyncBatchRuntime): Boolean {
        if (!current(scope, runtime)) return false
        id?.let { require(progressId(it)) }
        val raw = gson.toJson(Progress(VERSION, scope, id))
        val bytes = bytes(raw)
        return synchronized(lock) {
            if (!current(scope, runtime)) return false
            write(cursorFile(scope), raw, bytes, scope, runtime)
        }
    }

    /**
     * Removes only the target directory and everything below it, leaving the owner and root
     * directories. Unlike the other writes, it is not gated on the runtime.
     */
    fun clearScope(scope: Mr20SyncBatchScope) = synchronized(lock) {
        val directory = directory(scope)
        if (directory.exists()) {
            Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.delete(file)
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                    // Errors from listing the directory are rethrown before the directory itself
                    // is deleted.
                    if (exc != null) throw exc
                    Files.delete(dir)
                    return FileVisitResult.CONTINUE
                }
            })
        }
    }

    /**
     * Returns the raw text as stored together with the decoded action, or null when no file
     * exists.
     */
    private fun readDocument(
        scope: Mr20SyncBatchScope,
        id: String,
        atomic: AtomicFile
    ): Pair<String, Mr20SyncBatchPendingAction>? {
        val raw = readRaw(atomic) ?: return null
        return try {
            val json = JsonParser.parseString(raw).asJsonObject
            // Exact key sets are checked before Gson runs, because Gson would ignore unknown
            // fields and leave missing ones null.
            require(json.keySet() == setOf("version", "id", "action"))
            // Action keys only need to be a subset, because optional fields may be omitted.
            json.getAsJsonObject("action").keySet().forEach { require(it in actionFields) }
            require(json.getAsJsonObject("action").getAsJsonObject("scope").keySet() == setOf("owner", "target"))
            json.getAsJsonObject("action").get("proof")
                ?.takeUnless { it.isJsonNull }
                ?.asJsonObject
                ?.also { proof ->
                    proof.keySet().forEach { require(it in proofFields) }
                    require(proof.getAsJsonObject("scope").keySet() == setOf("owner", "target"))
                }
            val document = gson.fromJson(json, Document::class.java) ?: throw IOException("Unreadable recording action")
            require(document.version == VERSION && document.id == id && document.action.scope == scope)
            validate(document.action)
            // The id is recomputed from the decoded action, so a renamed file or an edited action
            // no longer matches and is rejected.
            require(actionId(document.action) == id)
            raw to document.action
        } catch (error: Exception) {
            throw IOException("Unreadable recording action", error)
        }
    }

    /**
     * Writes to the AtomicFile's pending stream and fsyncs it, then finishes the write inside the
     * commit. If the commit reports not ready, the new data is discarded and false is returned.
     */
    private fun write(
        atomic: AtomicFile,
        raw: String,
        bytes: ByteArray,
        scope: Mr20SyncBatchScope,
        runtime: Mr20SyncBatchRuntime
    ): Boolean {
        if (!current(scope, runtime)) return false
        atomic.baseFile.parentFile!!.mkdirs()
        val stream = atomic.startWrite()
        var committed = false
        try {
            stream.write(bytes)
            // Synced before the commit so the data is on disk before the rename can make it
            // visible.
            stream.fd.sync()
            val ready = runtime.commit.commit({ current(scope, runtime) }) {
                atomic.finishWrite(stream)
                committed = true
            }
            if (!ready) {
                atomic.failWrite(stream)
                return false
            }
            // A commit that returns true without running the block is also treated as a failure,
            // and the catch discards the pending write.
            if (!committed || readRaw(atomic) != raw) throw IOException("Recording action readback differs")
            return true
        } catch (error: Throwable) {
            // failWrite is only valid before finishWrite, which has already closed the stream.
            if (!committed) atomic.failWrite(stream)
            throw error
        }
    }

    private fun file(scope: Mr20SyncBatchScope, id: String): AtomicFile {
        // Ids must be 64 lowercase hex characters, the shape of a digest, so they cannot contain
        // path separators or dots.
        require(idPattern.matches(id))
        return atomic(File(directory(scope), "$id.json"))
    }

    private fun cursorFile(scope: Mr20SyncBatchScope): AtomicFile {
        return atomic(File(directory(scope), "actions.cursor"))
    }

    private fun atomic(file: File): AtomicFile {
        // The base, .bak and .new paths are refused if they exist and resolve elsewhere, such as
        // through a symlink.
        listOf(file, File("${file.path}.bak"), File("${file.path}.new")).forEach { candidate ->
            if (candidate.exists() && candidate.canonicalFile != candidate.absoluteFile) {
                throw IOException("Recording action path invalid")
            }
        }
        return AtomicFile(file)
    }

    /**
     * Path is root/sha256(owner)/sha256(target). Any owner string, even "../x", becomes 64 hex
     * characters, so it cannot escape root.
     */
    private fun directory(scope: Mr20SyncBatchScope): File {
        require(scope.owner.isNotBlank() && scope.target.isNotBlank())
        val owner = File(root, digest(scope.owner))
        val target = File(owner, digest(scope.target))
        listOf(root, owner, target).forEach { directory ->
            if (directory.exists() && (!directory.isDirectory || directory.canonicalFile != directory.absoluteFile)) {
                throw IOException("Recording action namespace invalid")
            }
        }
        return target
    }

    private fun readRaw(atomic: AtomicFile): String? {
        if (!exists(atomic)) return null
        // Both sizes are checked because openRead may read from the backup. The require throws
        // IllegalArgumentException, which readDocument and cursor wrap.
        require(maxOf(atomic.baseFile.length(), File("${atomic.baseFile.path}.bak").length()) <= MAX_BYTES)
        return atomic.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * A file counts as present if either the base file or its backup exists.
     */
    private fun exists(atomic: AtomicFile): Boolean = atomic.baseFile.exists() || File("${atomic.baseFile.path}.bak").exists()

    private data class Document(
        val version: Int,
        val id: String,
        val action: Mr20SyncBatchPendingAction
    )

    private data class Progress(
        val version: Int,
        val scope: Mr20SyncBatchScope,
        val id: String?
    )

    companion object {
        private const val VERSION = 1
        // The limit applies both when serializing in bytes and when reading in readRaw.
        private const val MAX_BYTES = 2_000_000
        // Held in the companion, so all instances in the process share one lock and one set of
        // files.
        private val lock = Any()
        private val gson = Gson()
        private val idPattern = Regex("[0-9a-f]{64}")
        private val batchHashPattern = Regex("gson-batch-v1:[0-9a-f]{64}")
        private val memberHashPattern = Regex("gson-session-v1:[0-9a-f]{64}")
        private val actionFields = setOf(
            "scope", "selectionId", "batchId", "batchRequestFingerprint", "kind", "memberFingerprints",
            "sessionKeys", "proof", "sessionKey", "requestFingerprint", "rejectionAtMs", "code"
        )
        private val proofFields = setOf(
            "scope", "selectionId", "batchId", "batchRequestFingerprint", "sessionKey", "requestFingerprint",
            "deviceFileKey", "objectKey", "adoptedCardId", "adoptedAtMs", "occupancyRejectionAtMs",
            "occupancyRejectionCode", "adoptionRoute", "perFileRouteFinalizedAtMs"
        )

        // Validates first, so an invalid action never receives an id.
        fun actionId(action: Mr20SyncBatchPendingAction): String {
            validate(action)
            return digest(authority(action))
        }

        // Timestamps only count by their presence, not by their value.
        private fun authority(action: Mr20SyncBatchPendingAction): String {
            // adoptedAtMs is always replaced by 1, so two otherwise equal piece actions adopted at
            // 1000 and at 2000 produce the same authority and id.
            return gson.toJson(
                normalized(action).copy(
                    proof = normalized(action).proof?.copy(
                        adoptedAtMs = 1L,
                        occupancyRejectionAtMs = if (normalized(action).proof?.occupancyRejectionAtMs != null) 1L else null,
                        perFileRouteFinalizedAtMs = if (normalized(action).proof?.perFileRouteFinalizedAtMs != null) 1L else null
                    ),
                    rejectionAtMs = if (normalized(action).rejectionAtMs != null) 1L else null
                )
            )
        }

        // Sorting makes the JSON independent of insertion order. For example, member maps {b, a}
        // and {a, b} serialize identically and so get the same id.
        private fun normalized(action: Mr20SyncBatchPendingAction): Mr20SyncBatchPendingAction {
            return action.copy(
                memberFingerprints = action.memberFingerprints.toSortedMap(),
                sessionKeys = action.sessionKeys.toSortedSet()
            )
        }

        // Throws IllegalArgumentException on any broken rule. Each kind has its own allowed set of
        // fields.
        private fun validate(action: Mr20SyncBatchPendingAction) {
            require(action.scope.owner.isNotBlank() && action.scope.target.isNotBlank() && action.selectionId.isNotBlank())
            // Round-tripping through UUID requires the canonical lowercase form, so an uppercase
            // batch id is rejected.
            require(action.batchId == UUID.fromString(action.batchId).toString())
            require(batchHashPattern.matches(action.batchRequestFingerprint))
            require(action.memberFingerprints.size in 1..2000)
            action.memberFingerprints.forEach { (key, fingerprint) ->
                require(sessionKey(key) && memberHashPattern.matches(fingerprint))
            }
            val singlePayloadFields = listOf(
                action.sessionKey,
                action.requestFingerprint,
                action.rejectionAtMs,
                action.code
            )
            // True when none of the rejection-only fields is set.
            val singlePayloadAbsent = singlePayloadFields.all { it == null }
            when (action.kind) {
                "piece" -> {
                    val expected = requireNotNull(action.proof)
                    // A piece covers exactly one member, and that member must be the proof's
                    // session key.
                    require(action.sessionKeys.isEmpty() && singlePayloadAbsent && action.memberFingerprints.keys == setOf(expected.sessionKey))
                    require(expected.scope == action.scope && expected.selectionId == action.selectionId && expected.batchId == action.batchId)
                    require(expected.batchRequestFingerprint == action.batchRequestFingerprint)
                    require(expected.requestFingerprint == action.memberFingerprints.getValue(expected.sessionKey) && expected.adoptedAtMs > 0L)
                    require(!expected.adoptedCardId.isNullOrBlank() && (expected.objectKey == null || expected.objectKey.isNotBlank()))
                    expected.adoptionRoute?.let { require(Mr20SyncBatchRouteGuard.isProductionAdoptionRoute(it)) }
                    expected.perFileRouteFinalizedAtMs?.let { require(it > 0L) }
                    // The occupancy fields are either both absent, or both present with a positive
                    // time and the code "segment_already_imported".
                    require((expected.occupancyRejectionAtMs == null && expected.occupancyRejectionCode == null) ||
                        ((expected.occupancyRejectionAtMs ?: 0L) > 0L && expected.occupancyRejectionCode == "segment_already_imported"))
                    // deviceFileKey must have three slash-separated parts. The first is six
                    // colon-separated hex pairs in any case. The second is the first 10 characters
                    // of the session key. The third is a file name that parses back to the same
                    // session key.
                    val parts = expected.deviceFileKey.split('/')
                    require(parts.size == 3 && parts[0].matches(Regex("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) &&
                        parts[1] == expected.sessionKey.take(10) && Mr20SessionFile.parse(parts[2])?.sessionKey == expected.sessionKey)
                }

                "rejection" -> {
                    // A rejection names one session key, which must be the only member and carry
                    // the member's fingerprint.
                    require(action.sessionKeys.isEmpty() && action.proof == null && action.sessionKey != null)
                    require(action.memberFingerprints.keys == setOf(action.sessionKey))
                    require(action.requestFingerprint == action.memberFingerprints[action.sessionKey])
                    require((action.rejectionAtMs ?: 0L) > 0L && action.code == "segment_already_imported")
                }

                "discard", "legacy" -> {
                    // Discard and legacy list their keys twice, and the two sets must match
                    // exactly.
                    require(action.sessionKeys.isNotEmpty() && action.sessionKeys == action.memberFingerprints.keys)
                    require(action.proof == null && singlePayloadAbsent)
                }

                else -> throw IllegalArgumentException("Unknown recording action kind")
            }
        }

        // A key is accepted if it parses to itself either as written or with "00" appended.
        private fun sessionKey(key: String): Boolean = Mr20SessionFile.parse(key)?.sessionKey == key ||
            Mr20SessionFile.parse("${key}00")?.sessionKey == key

        private fun current(scope: Mr20SyncBatchScope, runtime: Mr20SyncBatchRuntime): Boolean =
            runtime.scope == scope && runtime.isCurrent()

        // Rejects ids that could act as path parts: ".", "..", separators, NUL, or more than 512
        // characters.
        private fun progressId(id: String): Boolean {
            return id.isNotBlank() && id.length <= 512 && id !in setOf(".", "..") &&
                '/' !in id && '\\' !in id && '\u0000' !in id
        }

        private fun bytes(raw: String): ByteArray {
            val bytes = raw.toByteArray(Charsets.UTF_8)
            require(bytes.size <= MAX_BYTES)
            return bytes
        }

        private fun digest(raw: String): String {
            // Each byte is formatted as two lowercase hex digits, giving 64 characters.
            return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }
}
