package com.bravavio.aiows.android.box.filesync

/**
 * Decides what happens to the deferred file check once a per-file transfer has finished.
 */
object PostSyncFileCheckPlanner {

    enum class Action {
        HANDLED_BY_SYNC_FINISH,
        RUN_NOW,
        DROP,
    }

    /**
     * Runs the check now only when no sync is running, the registration claim succeeded and the
     * sync completed; drops it when the sync did not complete, and otherwise leaves it to the sync.
     */
    fun decide(
        syncingAfterRegistration: Boolean,
        registrationClaimedAfterSync: Boolean,
        syncCompleted: Boolean,
    ): Action = when {
        // A sync that is still running will handle the check when it finishes.
        syncingAfterRegistration -> Action.HANDLED_BY_SYNC_FINISH
        // Without a successful registration claim the check is left to the sync.
        !registrationClaimedAfterSync -> Action.HANDLED_BY_SYNC_FINISH
        // A completed sync runs the check now; an incomplete one drops it.
        syncCompleted -> Action.RUN_NOW
        else -> Action.DROP
    }
}
