/*
 * Implements the recovery index by passing every call straight to a Mr20SyncBatchStore with the
 * same arguments. It adds no checks or caching, so all results and failures come from the store
 * itself.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20SyncBatchRecoveryStoreIndex(
    private val store: Mr20SyncBatchStore
) : Mr20SyncBatchRecoveryIndex {
    override fun selectionFiles(scope: Mr20SyncBatchScope): List<String> = store.selectionFiles(scope)
    override fun selectionId(scope: Mr20SyncBatchScope, name: String): String? = store.selectionId(scope, name)
    override fun cursor(scope: Mr20SyncBatchScope): Mr20SyncBatchStore.Cursor? = store.cursor(scope)
    override fun saveCursor(
        scope: Mr20SyncBatchScope,
        cursor: Mr20SyncBatchStore.Cursor,
        runtime: Mr20SyncBatchRuntime
    ): Boolean = store.saveCursor(scope, cursor, runtime)
}
