/*
 * Holds the rules for which import task phase may follow which, as a fixed map from each phase to
 * its allowed next phases. Both allows and successors look up that one map, and a phase missing
 * from it is treated as having no successors. allowsNewAttempt is a separate fixed list of phases
 * and does not read the map.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * The allowed phase-change graph. A phase change is permitted only if
 * [allows] finds the edge in this map.
 */
object ImportTaskPhaseGraph {
    /**
     * Every phase is a key. STOP_RECONCILING and COMPLETED map to empty sets, so nothing can
     * follow them. COMPLETED can be reached only from RUNNING or RECONCILING.
     */
    private val edges: Map<ImportTaskPhase, Set<ImportTaskPhase>> = mapOf(
        ImportTaskPhase.RUNNING to setOf(
            ImportTaskPhase.COMPLETED,
            ImportTaskPhase.PARTIAL_DONE,
            ImportTaskPhase.PAUSED_EXHAUSTED,
            ImportTaskPhase.PAUSED_USER,
            ImportTaskPhase.PAUSED_AWAITING_USER,
            ImportTaskPhase.PAUSED_RECORDING,
            ImportTaskPhase.INTERRUPTED,
            ImportTaskPhase.STOP_RECONCILING,
            ImportTaskPhase.SETTINGS_REQUIRED,
        ),
        ImportTaskPhase.PAUSED_USER to setOf(
            ImportTaskPhase.RECONCILING,
            ImportTaskPhase.STOP_RECONCILING,
        ),
        ImportTaskPhase.PAUSED_RECORDING to setOf(
            ImportTaskPhase.RECONCILING,
            ImportTaskPhase.PAUSED_AWAITING_USER,
            ImportTaskPhase.STOP_RECONCILING,
        ),
        ImportTaskPhase.PAUSED_AWAITING_USER to setOf(
            ImportTaskPhase.RECONCILING,
            ImportTaskPhase.STOP_RECONCILING,
        ),
        ImportTaskPhase.PAUSED_EXHAUSTED to setOf(ImportTaskPhase.STOP_RECONCILING),
        ImportTaskPhase.PARTIAL_DONE to setOf(ImportTaskPhase.STOP_RECONCILING),
        ImportTaskPhase.RECONCILING to setOf(
            ImportTaskPhase.PAUSED_AWAITING_USER,
            ImportTaskPhase.NEEDS_REVIEW,
            ImportTaskPhase.INTERRUPTED,
            ImportTaskPhase.COMPLETED,
        ),
        ImportTaskPhase.NEEDS_REVIEW to setOf(
            ImportTaskPhase.RECONCILING,
            ImportTaskPhase.STOP_RECONCILING,
        ),
        ImportTaskPhase.STOP_RECONCILING to emptySet(),
        ImportTaskPhase.INTERRUPTED to setOf(
            ImportTaskPhase.RECONCILING,
            ImportTaskPhase.STOP_RECONCILING,
        ),
        ImportTaskPhase.SETTINGS_REQUIRED to setOf(
            ImportTaskPhase.RECONCILING,
            ImportTaskPhase.STOP_RECONCILING,
        ),
        ImportTaskPhase.COMPLETED to emptySet(),
    )

    /**
     * No set contains its own key, so moving to the same phase is always rejected. For example,
     * allows(PAUSED_EXHAUSTED, RECONCILING) is false because that phase's set holds only
     * STOP_RECONCILING.
     */
    fun allows(from: ImportTaskPhase, to: ImportTaskPhase): Boolean = to in (edges[from] ?: emptySet())

    /**
     * Returns the stored set for listed phases and an empty set for any other.
     */
    fun successors(from: ImportTaskPhase): Set<ImportTaskPhase> = edges[from] ?: emptySet()

    /** Whether a new attempt may start from the given phase. */
    fun allowsNewAttempt(from: ImportTaskPhase): Boolean = from == ImportTaskPhase.PAUSED_EXHAUSTED ||
        from == ImportTaskPhase.PARTIAL_DONE ||
        from == ImportTaskPhase.RECONCILING ||
        from == ImportTaskPhase.NEEDS_REVIEW
}
