package com.bravavio.aiows.android.trash

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.CardTrashErrorCodes

/**
 * Maps a trash op failure to the dedicated `trash_err_*` copy; the caller resolves the returned
 * string resource via `getString`.
 *
 * Codes:
 *  - `device-deletion/pending`                               -> card_source_purge_blocked
 *  - `cards/restore-conflict` / `restore-conflict`           -> restore_conflict
 *  - card not-found codes    / `chat/session-not-found`      -> not_found
 *  - `cards/trash-expired`   / `chat/session-expired`        -> expired
 *  - card not-trashed codes  / `chat/session-not-trashed`    -> not_trashed
 *  - card not-restorable codes                               -> not_restorable
 *  - offline (transport)                                     -> offline
 *  - anything else                                           -> generic
 */
object TrashErrorText {
    fun of(failure: TrashRepository.OpResult.Failure): Int {
        // Offline is checked before the code, so a transport failure always shows the offline copy
        // whatever code it carries.
        if (failure.offline) return R.string.trash_err_offline
        val code = failure.code
        return when {
            // This pending-deletion case maps to a card-source string rather than a `trash_err_*`
            // one.
            code == "device-deletion/pending" -> R.string.card_source_purge_blocked
            code == "cards/restore-conflict" ||
                code == "restore-conflict" -> R.string.trash_err_restore_conflict
            // The card code checks are tried in the order of this `when`; a code matched by more
            // than one branch takes the first, so reordering changes the shown copy.
            CardTrashErrorCodes.isNotFound(code) ||
                code == "chat/session-not-found" -> R.string.trash_err_not_found
            code == "cards/trash-expired" ||
                code == "chat/session-expired" -> R.string.trash_err_expired
            CardTrashErrorCodes.isNotTrashed(code) ||
                code == "chat/session-not-trashed" -> R.string.trash_err_not_trashed
            CardTrashErrorCodes.isNotRestorable(code) -> R.string.trash_err_not_restorable
            else -> R.string.trash_err_generic
        }
    }
}
