/*
 * Picks a notice's localized title from its action alone; the reason, file key and identity do not
 * change the text.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.R

/** Localizes notice titles from string resources. */
object TransferRecoveryNoticeText {
    /**
     * The when covers every Action without an else branch, so a new action will not compile until
     * it is given a string here.
     */
    fun title(context: Context, notice: TransferRecoveryNotice): String = context.getString(
        when (notice.action) {
            TransferRecoveryNotice.Action.PREPARING_RETRY -> R.string.recovery_preparing
            TransferRecoveryNotice.Action.CHECKING -> R.string.recovery_checking
            TransferRecoveryNotice.Action.RESUMING -> R.string.recovery_resuming
            TransferRecoveryNotice.Action.RESTARTING -> R.string.recovery_restarting
            TransferRecoveryNotice.Action.RECONNECTING -> R.string.recovery_reconnecting
        }
    )
}
