/*
 * Stores an import task payload and its quarantine record as two JSON files under root. Each
 * Persistence read, write and clear maps onto one of these files. Writes go to a .tmp sibling, are
 * synced, then moved over the target; where atomic moves are supported, a reader sees either the
 * old or the new full text.
 */
package com.bravavio.aiows.android.box.filesync

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class LocalDeviceTestImportTaskPersistence(private val root: File) : ImportTaskStore.Persistence {
    private fun file(name: String) = File(root, name)
    private fun read(name: String) = file(name).takeIf(File::isFile)?.readText()

    /**
     * Any exception, including failing to create root, turns into false.
     */
    private fun write(name: String, value: String): Boolean = runCatching {
        check(root.isDirectory || root.mkdirs())
        val target = file(name)
        val temporary = file("$name.tmp")
        FileOutputStream(temporary).use {
            it.write(value.toByteArray(Charsets.UTF_8))
            // Flushes bytes to disk before the rename.
            it.fd.sync()
        }
        try {
            Files.move(
                temporary.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // This replace is not atomic.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }.isSuccess

    /**
     * An absent file counts as cleared.
     */
    private fun clear(name: String) = !file(name).exists() || file(name).delete()

    override fun readPayload() = read("task.json")
    override fun writePayload(json: String) = write("task.json", json)
    override fun clearPayload() = clear("task.json")
    override fun readQuarantine() = read("quarantine.json")
    override fun writeQuarantine(json: String) = write("quarantine.json", json)
    override fun clearQuarantine() = clear("quarantine.json")
}
