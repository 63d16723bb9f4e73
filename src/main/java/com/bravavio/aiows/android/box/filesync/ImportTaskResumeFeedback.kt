package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.R

/**
 * Maps a reconciliation result to the string resource that tells the user why resume didn't
 * start, or `null` when nothing should be shown.
 */
object ImportTaskResumeFeedback {

    /**
     * Only Blocked and NotStarted produce a message; every resumed, running or not-required result
     * stays silent.
     */
    fun messageRes(result: ImportTaskOrchestrator.ReconcileResult): Int? = when (result) {
        is ImportTaskOrchestrator.ReconcileResult.Blocked ->
            if (result.startFailure == AutomaticImportStartFailure.LOW_BATTERY) {
                // A low-battery block gets its own message instead of the generic blocked text.
                R.string.device_import_battery_low
            } else {
                R.string.import_task_reconcile_blocked
            }
        is ImportTaskOrchestrator.ReconcileResult.NotStarted -> R.string.import_task_reconcile_blocked
        is ImportTaskOrchestrator.ReconcileResult.AlreadyRunning,
        is ImportTaskOrchestrator.ReconcileResult.NotRequired,
        is ImportTaskOrchestrator.ReconcileResult.PausedForConfirmation,
        is ImportTaskOrchestrator.ReconcileResult.ResumedDegraded,
        is ImportTaskOrchestrator.ReconcileResult.ResumedReconciled,
        is ImportTaskOrchestrator.ReconcileResult.NoTask,
        is ImportTaskOrchestrator.ReconcileResult.Settled,
        is ImportTaskOrchestrator.ReconcileResult.Resume -> null
    }

    /**
     * Whether [action] must recheck the battery before it starts its import.
     *
     * Exhaustive `when` — a new [ImportTaskScreenSpec.Action] must classify itself here too.
     */
    fun prechecksBattery(action: ImportTaskScreenSpec.Action): Boolean = when (action) {
        // Only the actions that start or continue an import return true here.
        ImportTaskScreenSpec.Action.RECONCILE_CONTINUE -> true
        ImportTaskScreenSpec.Action.RETRY_UNFINISHED -> true
        // Retrying over BLE restarts the import, so it rechecks the battery too.
        ImportTaskScreenSpec.Action.RETRY_OVER_BLE -> true
        ImportTaskScreenSpec.Action.CONTINUE_OTHERS -> true
        ImportTaskScreenSpec.Action.WIFI_BOOST -> false
        ImportTaskScreenSpec.Action.PAUSE -> false
        ImportTaskScreenSpec.Action.STOP -> false
        ImportTaskScreenSpec.Action.RETRY_STOP -> false
        ImportTaskScreenSpec.Action.LATER -> false
        ImportTaskScreenSpec.Action.FINISH -> false
        ImportTaskScreenSpec.Action.RECONNECT -> false
        ImportTaskScreenSpec.Action.OPEN_SETTINGS -> false
        ImportTaskScreenSpec.Action.RECONCILING_BUSY -> false
        ImportTaskScreenSpec.Action.REFRESH_AND_REVIEW -> false
    }
}
