/*
 * Stores journal text per owner as UUID-named JSON files in app storage, each owner in a directory
 * named by SHA-256 hashes of its apiOrigin and fingerprint. Every operation holds one lock shared
 * by all instances, so a write's compare-against-expected check, durable write and commit run as
 * one step. Writes go through AtomicFile, so a leftover .bak copy still counts as an existing
 * entry.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

class HomeDeleteJournalStore(context: Context) : HomeDeleteJournalPersistence {
    private val root = File(context.applicationContext.filesDir.canonicalFile, "home_delete_requests_v1")
    override fun ids(owner: HomeDeleteOwner): List<String> {
        synchronized(lock) {
            val dir = directory(owner)
            if (!dir.exists()) return emptyList()
            // Ids come from both .json and .bak names and are deduplicated. Any name that is not a
            // canonical UUID string makes the call throw IllegalArgumentException.
            return (dir.listFiles() ?: throw IOException("delete journal directory unreadable"))
                .filter { it.isFile && (it.name.endsWith(".json") || it.name.endsWith(".json.bak")) }
                .map { it.name.removeSuffix(".bak").removeSuffix(".json") }
                .distinct()
                .onEach { require(UUID.fromString(it).toString() == it) { "delete journal filename is invalid" } }
        }
    }
    override fun read(owner: HomeDeleteOwner, id: String): String? = synchronized(lock) {
        // Returns null only when neither the file nor its backup exists. Parsing the id through
        // UUID rejects non-UUID ids before any path is built.
        AtomicFile(File(directory(owner), "${UUID.fromString(id)}.json"))
            .takeIf { it.baseFile.exists() || File(it.baseFile.path + ".bak").exists() }
            ?.readAtomic()
    }
    override fun write(
        owner: HomeDeleteOwner,
        id: String,
        expected: String?,
        value: String,
        runtime: HomeDeleteJournalRuntime,
    ): Boolean = synchronized(lock) {
        // Compare-and-set: a different owner, a runtime that is no longer current, or stored text
        // that differs from expected (null meaning absent) returns false with nothing written.
        if (owner != runtime.owner || !runtime.isCurrent() || read(owner, id) != expected) return false
        val bytes = value.toByteArray()
        require(bytes.size <= 16 * 1024 * 1024) { "delete intent metadata too large" }
        val file = AtomicFile(File(directory(owner), "${UUID.fromString(id)}.json"))
        file.baseFile.parentFile!!.mkdirs().also { check(it || file.baseFile.parentFile!!.isDirectory) }
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            // The bytes are flushed to disk before control passes to the commit callback.
            stream.fd.sync()
            // The callback runs finishWrite only while the owner is still current. If the callback
            // returns false, the pending write is abandoned and false is reported.
            if (!runtime.commit {
                if (!runtime.isCurrent()) throw IOException("delete owner changed")
                file.finishWrite(stream)
            }) {
                file.failWrite(stream)
                return false
            }
            // Reads the committed file back and throws if the text differs from value.
            if (file.readAtomic() != value) throw IOException("delete journal readback differs")
            true
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
    }
    override fun clearOwner(owner: HomeDeleteOwner): Unit = synchronized(lock) {
        directory(owner).takeIf { it.exists() }?.deleteRecursively()?.let {
            check(it) { "delete journal owner cleanup failed" }
        }
    }
    private fun directory(owner: HomeDeleteOwner): File {
        owner.validated()
        // Hashing keeps arbitrary origin and fingerprint text out of path names. The canonical
        // check rejects a directory that resolves elsewhere, for example through a symlink.
        return File(File(root, owner.apiOrigin.digest()), owner.fingerprint.digest()).also {
            check(it.canonicalFile == it.absoluteFile) { "delete journal namespace escaped" }
        }
    }
    private fun AtomicFile.readAtomic(): String =
        openRead().bufferedReader().use { it.readText() }
    private fun String.digest(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * The lock lives in the companion object, so separate store instances serialize against each
     * other.
     */
    companion object { private val lock = Any() }
}
