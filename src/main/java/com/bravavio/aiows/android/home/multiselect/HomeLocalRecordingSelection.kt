/*
 * Tracks which local recordings are picked, in a map keyed by selectionId whose insertion order
 * sets the order that ids() and entries() return.
 */
package com.bravavio.aiows.android.home.multiselect

class HomeLocalRecordingSelection {
    private val selected = LinkedHashMap<String, HomeLocalRecordingIdentity>()

    fun ids(): List<String> =
        selected.keys.toList()

    fun entries(): List<HomeLocalRecordingIdentity> =
        selected.values.toList()

    fun clear() {
        selected.clear()
    }

    fun toggle(source: HomeLocalRecordingIdentity) {
        // A null from remove means the recording wasn't picked, so it is added instead.
        if (selected.remove(source.selectionId) == null) {
            selected[source.selectionId] = source
        }
    }

    fun selectAll(
        sources: List<HomeLocalRecordingIdentity>,
        selected: Boolean,
    ) {
        clear()
        if (selected) {
            // The parameter shadows the map, hence this.selected; passing false leaves everything
            // cleared.
            sources.forEach { this.selected[it.selectionId] = it }
        }
    }

    fun drop(ids: Collection<String>) {
        ids.forEach(selected::remove)
    }
}
