/*
 * Wraps the service's taskIdentity as a function from a FileSyncTask to a string.
 */
package com.bravavio.aiows.android.box.filesync

private class TaskIdentityRef(
    private val receiver: FileSyncService
) : Function1<FileSyncTask, String> {
    override fun invoke(task: FileSyncTask): String = receiver.taskIdentity(task)
}
