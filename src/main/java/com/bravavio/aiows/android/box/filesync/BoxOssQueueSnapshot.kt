/*
 * Read-only copy of the coordinator's state; `activeOssFileCount` is 1 while a task is active and
 * 0 otherwise.
 */
package com.bravavio.aiows.android.box.filesync

data class BoxOssQueueSnapshot(
    val queueGeneration: Long?,
    val activeIdentity: String?,
    val pendingIdentities: List<String>,
    val settledIdentities: Set<String>,
    val invalidated: Boolean
) {
    val activeOssFileCount: Int
        get() = if (activeIdentity != null) 1 else 0
}
