/*
 * Declares the lookups recovery needs for each batch scope: listing selection files, mapping a
 * file name to a selection id, and reading or saving the cursor.
 */
package com.bravavio.aiows.android.box.filesync

internal interface Mr20SyncBatchRecoveryIndex {
    fun selectionFiles(scope: Mr20SyncBatchScope): List<String>
    fun selectionId(scope: Mr20SyncBatchScope, name: String): String?
    fun cursor(scope: Mr20SyncBatchScope): Mr20SyncBatchStore.Cursor?
    fun saveCursor(
        scope: Mr20SyncBatchScope,
        cursor: Mr20SyncBatchStore.Cursor,
        runtime: Mr20SyncBatchRuntime
    ): Boolean
}
