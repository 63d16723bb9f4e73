/*
 * Fixed defaults for a short-read injection hook: a one-mebibyte minimum, and drop and disconnect
 * checks that always answer false.
 */
package com.bravavio.aiows.android.common.testing

import android.content.Context

object Mr20ShortReadInjection {
    fun minimumBytes(context: Context): Long = 1024L * 1024L

    fun shouldDrop(
        context: Context,
        receivedBytes: Long = Long.MAX_VALUE,
        minimumBytes: Long = 1024L * 1024L
    ): Boolean =
        false

    fun disconnectAfterLocalStop(context: Context): Boolean = false
}
