/*
 * Pairs an admission status with an optional queue generation number.
 */
package com.bravavio.aiows.android.box.filesync

data class OrderedQueueAdmission(
    val status: OrderedQueueAdmissionStatus,
    val queueGeneration: Long? = null
)
