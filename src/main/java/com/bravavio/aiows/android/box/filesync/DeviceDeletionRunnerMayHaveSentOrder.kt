/*
 * Puts tasks whose phase mayHaveSent first, because false sorts before true.
 */
package com.bravavio.aiows.android.box.filesync

private class DeviceDeletionRunnerMayHaveSentOrder : Comparator<DeviceDeletionTask> {
    override fun compare(
        left: DeviceDeletionTask,
        right: DeviceDeletionTask,
    ): Int = compareValues(!left.phase.mayHaveSent, !right.phase.mayHaveSent)
}
