package com.bravavio.aiows.android.home.view

import android.content.Context

import com.bravavio.aiows.android.common.service.PendingPhoneCards

/** Recovers the pending phone cards of the current account with the default options. */
internal suspend fun recoverPendingPhoneCards(context: Context) {
    // Delegates entirely; whichever account is current when this runs is the one recovered.
    PendingPhoneCards.recoverCurrent(context)
}
