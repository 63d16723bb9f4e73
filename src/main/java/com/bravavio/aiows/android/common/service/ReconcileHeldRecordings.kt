/*
 * Delegates reconciling uploaded held recordings for the given epoch straight to
 * PendingPhoneCards.
 */
package com.bravavio.aiows.android.common.service

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochToken

private suspend fun reconcileHeldRecordings(context: Context, epoch: AccountEpochToken) =
    PendingPhoneCards.reconcileUploadedHeldRecordings(context, epoch)
