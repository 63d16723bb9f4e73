/*
 * Enumerates the five outcome values a queue admission can carry.
 */
package com.bravavio.aiows.android.box.filesync

enum class OrderedQueueAdmissionStatus {
    ACCEPTED,
    EMPTY,
    BARRIER_BUSY,
    TIMEOUT,
    DISCONNECTED
}
