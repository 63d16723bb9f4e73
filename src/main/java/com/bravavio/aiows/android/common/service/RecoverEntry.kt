package com.bravavio.aiows.android.common.service

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochToken

/** Recovers one journal entry under the given epoch. */
private suspend fun recoverEntry(
    context: Context,
    epoch: AccountEpochToken,
    entry: PendingPhoneCard,
): Boolean = PendingPhoneCards.recoverOne(context, epoch, entry)
