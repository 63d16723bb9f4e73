package com.bravavio.aiows.android.common.log

import java.util.concurrent.atomic.AtomicLong

/** Numbers transfer log entries in the order they are built, from 1. */
class TransferSequence {
    private val counter = AtomicLong()

    fun next(): Long = counter.incrementAndGet()
}
