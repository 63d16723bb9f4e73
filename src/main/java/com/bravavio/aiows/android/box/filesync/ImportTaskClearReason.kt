package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

/** Task-clearing reasons; each allows a fixed set of source phases, or any phase when null. */
enum class ImportTaskClearReason(private val allowedFrom: Set<ImportTaskPhase>?) {
    DEVICE_UNBIND(null),
    ACCOUNT_CLEANUP(null),
    /**
     * A user stop clears the task only after stop reconciliation, not straight from running.
     */
    USER_STOP_CONFIRMED(setOf(ImportTaskPhase.STOP_RECONCILING)),
    TRANSPORT_NOT_STARTED(setOf(ImportTaskPhase.RUNNING)),
    USER_FINISHED(setOf(
        ImportTaskPhase.PAUSED_EXHAUSTED,
        ImportTaskPhase.PARTIAL_DONE,
        ImportTaskPhase.NEEDS_REVIEW,
    )),
    COMPLETED_EXPIRED(setOf(ImportTaskPhase.COMPLETED)),
    ;

    /**
     * A null set allows any phase, so unbind and account cleanup can clear a task in any state.
     */
    fun allows(phase: ImportTaskPhase): Boolean =
        allowedFrom == null || phase in allowedFrom

    /** Phase alone is not enough: MR20 tasks are never cleared by USER_FINISHED. */
    fun allows(task: ImportTask): Boolean =
        allows(task.phase) && !(
            this == USER_FINISHED &&
                task.deviceType == DeviceType.MR20
        )
}
