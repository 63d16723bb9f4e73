package com.bravavio.aiows.android.common.network.bean

/**
 * Batch-trash body `action` values. Per-action id caps: restore <= 50, purge <= 10.
 */
object CardTrashAction {
    const val RESTORE = "restore"
    const val PURGE = "purge"
    const val MAX_RESTORE = 50
    const val MAX_PURGE = 10

    /**
     * Any action other than PURGE gets the restore cap of 50, e.g. "purge" gives 10.
     */
    fun limitOf(action: String): Int = if (action == PURGE) MAX_PURGE else MAX_RESTORE
}
