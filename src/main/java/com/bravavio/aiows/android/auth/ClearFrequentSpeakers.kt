/*
 * Clears the frequent speakers store; legacy data is also deleted only when the cleanup profile is
 * ACCOUNT_DELETION.
 */
package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.trans.edit.FrequentSpeakersStore

suspend fun clearFrequentSpeakers(appContext: Context, profile: AccountCleanupSteps.Profile) {
    FrequentSpeakersStore.clear(
        appContext,
        deleteLegacy = (profile == AccountCleanupSteps.Profile.ACCOUNT_DELETION),
    )
}
