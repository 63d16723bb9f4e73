/*
 * Reason codes that a Rejected reduce result carries, saying why a proposed change to the import
 * task was refused.
 */
package com.bravavio.aiows.android.box.filesync

enum class ImportTaskRejectReason {
    UNSUPPORTED_DEVICE_TYPE,
    EPOCH_MISMATCH,
    QUARANTINED,
    ACTIVE_TASK_EXISTS,
    OWNER_CONFLICT,
    NO_ACTIVE_TASK,
    STALE_IDENTITY,
    UNKNOWN_FILE,
    INVALID_FILE_COMMIT,
    ILLEGAL_TRANSITION,
    ILLEGAL_CLEAR_REASON,
    EMPTY_FILE_SET,
    NOT_RECONCILING,
    PHASE_UNCHANGED
}
