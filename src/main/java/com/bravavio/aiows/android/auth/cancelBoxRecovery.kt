package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.box.filesync.BoxRecoveryWorker

/** Cancels the Box file-recovery worker for an account switch. */
internal suspend fun cancelBoxRecovery(appContext: Context) {
    // This suspends until the cancel call returns and is meant for account switches.
    BoxRecoveryWorker.cancelForAccountSwitch(appContext)
}
