/*
 * Keeps the latest complete file listing and its observation time per directory within one scope;
 * a new scope discards everything.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * Keeps a directory-scoped MR20 catalog.
 *
 * A directory's files are replaced only by a complete read observed no earlier than the one kept.
 */
class Mr20SessionCatalogEvidence {
    private var scope: String? = null
    private val directories = mutableMapOf<String, List<DeviceCatalogFile>>()
    private val observedAtByDirectory = mutableMapOf<String, Long>()

    fun clear() {
        scope = null
        directories.clear()
        observedAtByDirectory.clear()
    }

    fun observedAfter(dirs: Set<String>, stoppedAt: Long): Boolean {
        if (dirs.isEmpty()) return true
        // A directory never observed counts as not observed after.
        return dirs.all { dir -> observedAtByDirectory[dir]?.let { it >= stoppedAt } == true }
    }

    fun merge(
        scope: String,
        completeDirectories: Set<String>,
        files: List<DeviceCatalogFile>,
        observedAt: Long
    ): List<DeviceCatalogFile>? {
        // Files outside the complete set, or duplicate directory and name pairs, reject the whole
        // read with null and change nothing.
        if (files.any { it.directory !in completeDirectories }) return null
        if (files.map { it.directory to it.name }.distinct().size != files.size) return null
        if (this.scope != scope) clear()
        this.scope = scope
        val byDirectory = files.groupBy { it.directory }
        completeDirectories.forEach { dir ->
            if (observedAt >= (observedAtByDirectory[dir] ?: Long.MIN_VALUE)) {
                directories[dir] = byDirectory[dir].orEmpty()
                observedAtByDirectory[dir] = observedAt
            }
        }
        return directories.values.flatten()
    }
}
