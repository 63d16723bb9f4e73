package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

/**
 * Pure function of phase, evaluated on cold start against the persisted state.
 *
 *  - RUNNING → INTERRUPTED
 *  - RECONCILING → restored[preReconcilePhase] (null restores to INTERRUPTED, never RUNNING)
 *  - STOP_RECONCILING → STOP_RECONCILING (preserved)
 *  - PAUSED_USER / PAUSED_RECORDING / PAUSED_AWAITING_USER / PAUSED_EXHAUSTED /
 *    PARTIAL_DONE / NEEDS_REVIEW / INTERRUPTED / SETTINGS_REQUIRED / COMPLETED → unchanged
 */
object ImportTaskRelaunchPolicy {
    fun landingFor(phase: ImportTaskPhase, preReconcilePhase: ImportTaskPhase?): ImportTaskPhase =
        when (phase) {
            ImportTaskPhase.RUNNING -> ImportTaskPhase.INTERRUPTED
            ImportTaskPhase.RECONCILING -> restoredPhaseOf(preReconcilePhase)
            // Stop-reconciling survives a relaunch so the stop can still finish and release its
            // owner.
            ImportTaskPhase.STOP_RECONCILING -> ImportTaskPhase.STOP_RECONCILING
            ImportTaskPhase.PAUSED_USER,
            ImportTaskPhase.PAUSED_RECORDING,
            ImportTaskPhase.PAUSED_AWAITING_USER,
            ImportTaskPhase.PAUSED_EXHAUSTED,
            ImportTaskPhase.PARTIAL_DONE,
            ImportTaskPhase.NEEDS_REVIEW,
            ImportTaskPhase.INTERRUPTED,
            ImportTaskPhase.SETTINGS_REQUIRED,
            ImportTaskPhase.COMPLETED -> phase
        }

    /**
     * True only where a cold start would rewrite the stored phase, e.g. RUNNING or RECONCILING
     * with a paused prior phase.
     */
    fun changesOnRelaunch(phase: ImportTaskPhase, preReconcilePhase: ImportTaskPhase?): Boolean =
        landingFor(phase, preReconcilePhase) != phase

    /**
     * A task caught mid-reconcile never resumes as RUNNING: a missing, running or nested
     * reconciling prior phase all land on INTERRUPTED.
     */
    private fun restoredPhaseOf(preReconcilePhase: ImportTaskPhase?): ImportTaskPhase =
        when (preReconcilePhase) {
            null,
            ImportTaskPhase.RUNNING,
            ImportTaskPhase.RECONCILING -> ImportTaskPhase.INTERRUPTED
            else -> preReconcilePhase
        }

    /**
     * Keyed by (deviceType, phase): HERA_CLIP and MR20 release a stopped owner only while
     * stop-reconciling.
     */
    internal fun releasesStoppedOwner(deviceType: DeviceType, phase: ImportTaskPhase): Boolean =
        deviceType in setOf(DeviceType.HERA_CLIP, DeviceType.MR20) &&
            phase == ImportTaskPhase.STOP_RECONCILING
}
