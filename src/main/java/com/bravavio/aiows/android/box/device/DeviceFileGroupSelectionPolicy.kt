/*
 * Pure selection rules for one group: state summarises how a selected set covers the group's
 * candidates, and apply returns the new set after an action, or null when the candidates are
 * incomplete.
 */
package com.bravavio.aiows.android.box.device

object DeviceFileGroupSelectionPolicy {
    fun state(
        candidates: Set<String>,
        selected: Set<String>,
        complete: Boolean,
        unresolvedSelected: Boolean = false,
    ): DeviceFileGroupSelectionState {
        // Selected entries outside this group are ignored.
        val matchingSelected = candidates.intersect(selected)
        return when {
            // An unresolved selection keeps the group PARTIAL even when no candidate matches.
            matchingSelected.isEmpty() && !unresolvedSelected -> DeviceFileGroupSelectionState.NONE
            // Example: candidates {a,b}, selected {a,b,c}, complete gives ALL.
            complete && !unresolvedSelected && matchingSelected == candidates ->
                DeviceFileGroupSelectionState.ALL

            else -> DeviceFileGroupSelectionState.PARTIAL
        }
    }

    fun apply(
        action: DeviceFileGroupSelectionAction,
        candidates: Set<String>,
        selected: Set<String>,
        complete: Boolean,
    ): Set<String>? {
        // Null means no action was applied.
        if (!complete) return null
        return when (action) {
            DeviceFileGroupSelectionAction.CLEAR -> selected - candidates
            DeviceFileGroupSelectionAction.TOGGLE -> {
                // An empty group never counts as fully selected, so it takes the add branch and
                // returns the set unchanged.
                if (candidates.isNotEmpty() && selected.containsAll(candidates)) {
                    selected - candidates
                } else {
                    selected + candidates
                }
            }

            // Example: selected {a,c}, candidates {a,b} gives {c,b}.
            DeviceFileGroupSelectionAction.INVERT ->
                (selected - candidates) + (candidates - selected)
        }
    }
}
