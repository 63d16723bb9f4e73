/*
 * Abstracts reading and writing stored batch text per scope and selection; write receives an
 * expected previous value, may throw IOException, and returns a Boolean.
 */
package com.bravavio.aiows.android.box.filesync

import java.io.IOException

internal interface Mr20SyncBatchPersistence {
    fun read(scope: Mr20SyncBatchScope, selectionId: String): String?

    @Throws(IOException::class)
    fun write(
        scope: Mr20SyncBatchScope,
        selectionId: String,
        expected: String?,
        value: String,
        runtime: Mr20SyncBatchRuntime
    ): Boolean
}
