/*
 * Stores sync batch JSON documents and a recovery cursor on disk, one directory per owner and
 * target, with every file name and directory level derived from SHA-256 hex digests. Writes are
 * compare-and-set: the stored text must equal the caller's expected value, and the runtime must
 * match the scope and still be current. Each write goes through AtomicFile, is synced, and is
 * finished only through the runtime's commit hook. All public methods lock one companion-object
 * monitor, so every instance in the process is serialized.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.security.MessageDigest

internal class Mr20SyncBatchStore(context: Context) : Mr20SyncBatchPersistence {
    private val root = File(context.applicationContext.filesDir.canonicalFile, "mr20_sync_batches")
    internal data class Cursor(val file: String?, val batchId: String?)

    /**
     * Returns null only when neither the base file nor its ".bak" backup exists; otherwise the
     * text is read, and AtomicFile may recover it from the backup.
     */
    override fun read(scope: Mr20SyncBatchScope, selectionId: String): String? = synchronized(LOCK) {
        val file = file(scope, selectionId)
        // AtomicFile may hold only its backup after an interrupted write.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return@synchronized null
        read(file)
    }

    @Throws(IOException::class)
    override fun write(
        scope: Mr20SyncBatchScope,
        selectionId: String,
        expected: String?,
        value: String,
        runtime: Mr20SyncBatchRuntime
    ): Boolean = synchronized(LOCK) {
        // An absent document reads as null, so an expected value of null means "create only if
        // missing". Any other mismatch returns false without touching the disk.
        if (runtime.scope != scope || !runtime.isCurrent() || read(scope, selectionId) != expected) return@synchronized false
        val file = file(scope, selectionId)
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The size check runs before startWrite, so an oversized value throws without leaving a
        // pending temporary write.
        require(bytes.size <= MAX_DOCUMENT_BYTES)
        file.baseFile.parentFile!!.mkdirs()
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            // The bytes are forced to disk before finishWrite, so the committed file is durable.
            stream.fd.sync()
            // finishWrite runs only inside runtime.commit. A false result abandons the new bytes,
            // and the previous document stays in place.
            if (!runtime.commit.commit(runtime.isCurrent) { file.finishWrite(stream) }) {
                file.failWrite(stream)
                return@synchronized false
            }
            // The committed file is read back to confirm it holds exactly the value that was
            // written.
            if (read(file) != value) throw IOException("Recording batch journal readback differs")
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
        true
    }

    /**
     * A document that survives only as "x.json.bak" is listed as "x.json". When both files exist
     * they collapse into one entry. The recovery.cursor file is excluded because it lacks the
     * .json suffix.
     */
    fun selectionFiles(scope: Mr20SyncBatchScope): List<String> = synchronized(LOCK) {
        val directory = directory(scope)
        if (!directory.exists()) return@synchronized emptyList()
        val files = (directory.listFiles() ?: throw IOException("Recording batch directory unreadable"))
            .filter { it.isFile && (it.name.endsWith(".json") || it.name.endsWith(".json.bak")) }
        files.map { it.name.removeSuffix(".bak") }.distinct().sorted()
    }

    /**
     * Any failed check throws, including a bad name, a version other than 1, a foreign scope, a
     * digest mismatch or an empty records array. Parse errors throw too.
     */
    fun selectionId(scope: Mr20SyncBatchScope, name: String): String = synchronized(LOCK) {
        require(name.matches(Regex("[0-9a-f]{64}\\.json")))
        val document = JsonParser.parseString(read(AtomicFile(File(directory(scope), name))))
            .asJsonObject
        require(document["version"].asInt == 1)
        val owner = document.getAsJsonObject("scope")
        require(owner["owner"].asString == scope.owner && owner["target"].asString == scope.target)
        val selection = document["selectionId"].asString
        require(name == "${digest(selection)}.json" && document.getAsJsonArray("records").size() > 0)
        selection
    }

    /**
     * Each file is checked under its own lock, not one lock for the whole loop. checkCurrent runs
     * before every file, so a caller can stop the scan by throwing.
     */
    fun selectionIds(scope: Mr20SyncBatchScope, checkCurrent: () -> Unit = {}): List<String> =
        selectionFiles(scope).map {
            checkCurrent()
            selectionId(scope, it)
        }.distinct().sorted()

    /**
     * A missing or JSON-null field becomes null. A file name must be a bare name ending in ".json"
     * with no separators or NUL characters.
     */
    fun cursor(scope: Mr20SyncBatchScope): Cursor? = synchronized(LOCK) {
        val file = AtomicFile(File(directory(scope), "recovery.cursor"))
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return@synchronized null
        val document = JsonParser.parseString(read(file)).asJsonObject
        require(document["owner"].asString == scope.owner && document["target"].asString == scope.target)
        val selected = document["file"]?.takeUnless { it.isJsonNull }?.asString
        val batch = document["batchId"]?.takeUnless { it.isJsonNull }?.asString
        selected?.let {
            require(File(it).name == it && it.endsWith(".json") && '/' !in it && '\\' !in it && '\u0000' !in it)
        }
        Cursor(selected, batch)
    }

    /**
     * Uses the same scope, currency and commit gating as write, but with no expected-value
     * comparison and no readback.
     */
    fun saveCursor(scope: Mr20SyncBatchScope, cursor: Cursor, runtime: Mr20SyncBatchRuntime): Boolean =
        synchronized(LOCK) {
            if (runtime.scope != scope || !runtime.isCurrent()) return@synchronized false
            val file = AtomicFile(File(directory(scope), "recovery.cursor"))
            file.baseFile.parentFile!!.mkdirs()
            val json = Gson().toJson(
                mapOf(
                    "owner" to scope.owner,
                    "target" to scope.target,
                    "file" to cursor.file,
                    "batchId" to cursor.batchId
                )
            )
            val bytes = json.toByteArray(Charsets.UTF_8)
            val stream = file.startWrite()
            try {
                stream.write(bytes)
                stream.fd.sync()
                if (!runtime.commit.commit(runtime.isCurrent) { file.finishWrite(stream) }) {
                    file.failWrite(stream)
                    return@synchronized false
                }
            } catch (error: Throwable) {
                file.failWrite(stream)
                throw error
            }
            true
        }

    /**
     * Removes only this target's directory; the hashed owner directory is kept. A directory that
     * is already missing counts as success, while a failed delete throws IllegalStateException.
     */
    fun clearScope(scope: Mr20SyncBatchScope): Unit = synchronized(LOCK) {
        val directory = directory(scope)
        check(!directory.exists() || directory.deleteRecursively()) {
            "Recording batch scope cleanup failed"
        }
    }

    private fun read(file: AtomicFile): String {
        // The larger of the base and backup lengths is checked, because openRead may restore the
        // backup. A missing file counts as length 0.
        val length = maxOf(file.baseFile.length(), File(file.baseFile.path + ".bak").length())
        require(length <= MAX_DOCUMENT_BYTES)
        return InputStreamReader(file.openRead(), Charsets.UTF_8).use { it.readText() }
    }

    private fun directory(scope: Mr20SyncBatchScope): File {
        require(scope.owner.isNotBlank() && scope.target.isNotBlank())
        val owner = File(root, digest(scope.owner))
        val target = File(owner, digest(scope.target))
        // Reject files or symlinks standing in for any level of the namespace.
        for (directory in listOf(root, owner, target)) {
            // root is already canonical, so a canonical path that differs from the absolute path
            // means a symlink somewhere along the path.
            if (directory.exists() && (!directory.isDirectory || directory.canonicalFile != directory.absoluteFile)) {
                throw IOException("Recording batch namespace invalid")
            }
        }
        return target
    }

    private fun file(scope: Mr20SyncBatchScope, selectionId: String): AtomicFile {
        require(selectionId.isNotBlank())
        return AtomicFile(File(directory(scope), "${digest(selectionId)}.json"))
    }

    /**
     * Produces 64 lowercase hex characters, the form that selectionId's name pattern expects.
     */
    private fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * The byte limit is enforced both when writing and when reading.
         */
        const val MAX_DOCUMENT_BYTES = 16_000_000
        /**
         * Because this lock lives in the companion object, separate store instances still exclude
         * each other.
         */
        val LOCK = Any()
    }
}
