/*
 * Waits until reads has no unfinished jobs, pruning completed ones and looping so jobs added while
 * joining are awaited too.
 */
@file:JvmName("DeviceFileGroupSelectionPolicyKt")

package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

suspend fun awaitCancelledDeviceFileGroupReads(reads: MutableSet<Job>) {
    while (true) {
        reads.removeAll(Job::isCompleted)
        if (reads.isEmpty()) return
        reads.toList().joinAll()
    }
}
