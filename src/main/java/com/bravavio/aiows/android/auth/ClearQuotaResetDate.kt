/*
 * Clears the stored quota reset date for the given context on account switch.
 */
package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.common.quota.QuotaResetDate

suspend fun clearQuotaResetDate(appContext: Context) {
    QuotaResetDate.clearForAccountSwitch(appContext)
}
