/*
 * Gives the result of a deletion change: the tasks that were applied, a TooLate outcome, or a
 * rejection with a reason.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface DeviceDeletionChange {

    data class Applied(val tasks: List<DeviceDeletionTask>) : DeviceDeletionChange

    data object TooLate : DeviceDeletionChange

    data class Rejected(val reason: String) : DeviceDeletionChange
}
