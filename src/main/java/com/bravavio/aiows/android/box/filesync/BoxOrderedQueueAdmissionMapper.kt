/*
 * Maps each ordered-queue admission status to a worker outcome: accepted and empty count as
 * success, while a busy barrier, timeout or disconnect ask for a retry. With no else branch, any
 * added status needs its own branch here.
 */
package com.bravavio.aiows.android.box.filesync

object BoxOrderedQueueAdmissionMapper {

    fun toWorkerOutcome(status: OrderedQueueAdmissionStatus): WorkerAdmissionOutcome =
        when (status) {
            OrderedQueueAdmissionStatus.ACCEPTED -> WorkerAdmissionOutcome.SUCCESS
            OrderedQueueAdmissionStatus.EMPTY -> WorkerAdmissionOutcome.SUCCESS
            OrderedQueueAdmissionStatus.BARRIER_BUSY -> WorkerAdmissionOutcome.RETRY
            OrderedQueueAdmissionStatus.TIMEOUT -> WorkerAdmissionOutcome.RETRY
            OrderedQueueAdmissionStatus.DISCONNECTED -> WorkerAdmissionOutcome.RETRY
        }
}
