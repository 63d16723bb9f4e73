/*
 * Remembers one claiming task and one failed task, compared via sameTask; claim succeeds once per
 * task until reset, and never after markFailed. A claim by a different task overwrites the stored
 * claimant, and reset clears only the slots that match the given task.
 */
package com.bravavio.aiows.android.box.filesync

/** 按任务记录热点延迟窗口是否已被占用或已失败；同一任务只放行一次。 */
class TaskHotspotDeferral {
    @Volatile
    private var usedBy: ImportTaskIdentity? = null

    @Volatile
    private var failedTask: ImportTaskIdentity? = null

    @Synchronized
    fun claim(identity: ImportTaskIdentity): Boolean {
        if (usedBy?.sameTask(identity) == true || failed(identity)) return false
        usedBy = identity
        return true
    }

    /** 标记该任务的热点延迟已失败，之后 [claim] 不再放行。 */
    @Synchronized
    fun markFailed(identity: ImportTaskIdentity) {
        failedTask = identity
    }

    fun failed(identity: ImportTaskIdentity): Boolean =
        failedTask?.sameTask(identity) == true

    @Synchronized
    fun reset(identity: ImportTaskIdentity) {
        if (usedBy?.sameTask(identity) == true) usedBy = null
        if (failedTask?.sameTask(identity) == true) failedTask = null
    }
}
