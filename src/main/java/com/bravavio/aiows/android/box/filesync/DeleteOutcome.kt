package com.bravavio.aiows.android.box.filesync

/**
 * Result of one delete-after-save request for a single device file.
 *
 * - [DELETED]: the device confirmed the file is gone; the batch may continue.
 * - [REJECTED]: the device did not delete the file; the batch stops.
 * - [OUTCOME_UNKNOWN]: it is not known whether the file was deleted; the batch stops.
 */
enum class DeleteOutcome {
    /** The file was deleted. */
    DELETED,

    /** The file was definitely not deleted. */
    REJECTED,

    /** Whether the file was deleted is not known. */
    OUTCOME_UNKNOWN,
    /**
     * The trailing semicolon ends the constant list so members can follow; new outcomes count as
     * batch-stopping unless the getter is changed.
     */
    ;

    /** True for [DeleteOutcome.REJECTED] and [DeleteOutcome.OUTCOME_UNKNOWN] - the caller MUST stop issuing further deletes in the same batch. */
    val stopsBatch: Boolean
        get() = this != DELETED
}
