/*
 * Picks the cancel confirmation body text, using the resumable wording only when
 * ResumeTransferGate is enabled.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.R

object SyncCancelCopy {
    fun bodyRes(): Int = if (ResumeTransferGate.isEnabled()) {
        R.string.sync_cancel_confirm_body_resumable
    } else {
        R.string.wifi_boost_cancel_confirm_body
    }
}
