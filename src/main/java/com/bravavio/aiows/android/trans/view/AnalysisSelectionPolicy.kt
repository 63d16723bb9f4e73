package com.bravavio.aiows.android.trans.view

// Selects available keys that are pending and not yet generated, keeping their order.
object AnalysisSelectionPolicy {
    /**
     * A key must be available, pending and not generated; the result keeps availableKeys order and
     * drops duplicates.
     */
    fun initialSelectedKeys(
        availableKeys: List<String>,
        generatedKeys: Set<String>,
        pendingKeys: Set<String>,
    ): Set<String> = availableKeys
        .filterTo(linkedSetOf()) { it in pendingKeys && it !in generatedKeys }
}
