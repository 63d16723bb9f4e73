/*
 * Wraps another comparator and breaks its ties by ascending createdAtMillis, so among tasks it
 * ranks equal, the oldest sorts first.
 */
package com.bravavio.aiows.android.box.filesync

private class DeviceDeletionRunnerCreatedAtOrder(
    private val previous: Comparator<DeviceDeletionTask>,
) : Comparator<DeviceDeletionTask> {
    override fun compare(
        left: DeviceDeletionTask,
        right: DeviceDeletionTask,
    ): Int {
        val byState = previous.compare(left, right)
        return if (byState != 0) byState else compareValues(left.createdAtMillis, right.createdAtMillis)
    }
}
