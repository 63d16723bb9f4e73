/*
 * Groups variant codes so callers test a category rather than each literal; every check compares
 * by equality, so a null code matches none.
 */
package com.bravavio.aiows.android.common.network.bean

/**
 * Error codes returned by card trash, restore and purge requests.
 */
object CardTrashErrorCodes {
    const val NOT_FOUND = "card/not-found"
    const val NOT_FOUND_PLURAL = "cards/not-found"

    const val NOT_TRASHED = "cards/not-trashed"

    const val NOT_RESTORABLE = "cards/not-restorable"
    const val PURGE_NOT_TRASHED = "purge/card-not-trashed"
    const val PURGE_NOT_PURGEABLE = "purge/card-not-purgeable"
    const val PURGE_NOT_FOUND = "purge/card-not-found"

    const val TRASH_EXPIRED = "cards/trash-expired"

    const val BATCH_INVALID = "cards/batch-invalid"

    /**
     * A not-found code may arrive in card, cards or purge form, and all three count.
     */
    fun isNotFound(code: String?) =
        code == NOT_FOUND || code == NOT_FOUND_PLURAL || code == PURGE_NOT_FOUND

    fun isNotTrashed(code: String?) = code == NOT_TRASHED || code == PURGE_NOT_TRASHED

    /**
     * Purge's not-purgeable code falls in the same category as not-restorable.
     */
    fun isNotRestorable(code: String?) = code == NOT_RESTORABLE || code == PURGE_NOT_PURGEABLE
}
