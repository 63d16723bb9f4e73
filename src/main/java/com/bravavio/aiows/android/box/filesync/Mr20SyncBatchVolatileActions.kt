/*
 * Holds admitted batch actions in memory, keyed by action id, each paired with the runtime that
 * admitted it. Entries whose runtime is no longer current are dropped lazily by admit, pending and
 * prune.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.ConcurrentHashMap

internal class Mr20SyncBatchVolatileActions {
    private val entries = ConcurrentHashMap<String, Retained>()

    data class Retained(
        val action: Mr20SyncBatchPendingAction,
        val runtime: Mr20SyncBatchRuntime,
    )

    fun admit(action: Mr20SyncBatchPendingAction, runtime: Mr20SyncBatchRuntime): Boolean {
        if (runtime.scope != action.scope || !runtime.isCurrent()) return false

        val id = Mr20SyncBatchActionStore.actionId(action)
        // The two-argument remove drops the stale entry only if it is still mapped to that same
        // value, so the putIfAbsent below can take the id.
        entries[id]?.let { current ->
            if (!current.runtime.isCurrent()) {
                entries.remove(id, current)
            }
        }

        var admitted = false
        val committed = runtime.commit.commit(
            admit = { runtime.scope == action.scope && runtime.isCurrent() },
        ) {
            entries.putIfAbsent(id, Retained(action, runtime))
            admitted = true
        }
        // True only when commit succeeded and ran its block.
        return committed && admitted
    }

    fun pending(scope: Mr20SyncBatchScope): List<Pair<String, Retained>> {
        prune()
        return entries
            .filterValues { it.action.scope == scope }
            .map { (key, value) -> key to value }
    }

    fun remove(id: String, retained: Retained): Boolean = entries.remove(id, retained)

    fun prune() {
        entries.forEach { (id, retained) ->
            if (!retained.runtime.isCurrent()) {
                // Removing by value skips an entry replaced since iteration read it.
                entries.remove(id, retained)
            }
        }
    }

    fun clearScope(scope: Mr20SyncBatchScope) {
        entries.entries.removeAll { it.value.action.scope == scope }
    }
}
