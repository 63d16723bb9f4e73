package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.trans.RecordingAudioSource

// Clears the card's quota wall; skipped (returns 0) when the expected account is no longer the current source.
private suspend fun HomeFragment.clearCardQuotaWallIfCurrent(
    expectedAccount: AccountEpochToken?,
    cardId: String
): Int {
    // A null token skips the account check, so the wall is cleared for whichever account is
    // current.
    if (expectedAccount != null &&
        !RecordingAudioSource.isCurrent(requireContext().applicationContext, expectedAccount)
    ) return 0
    val d = HeraLedgerDatabase.getInstance(requireContext().applicationContext)
    // Returns the DAO's count, so callers can tell an actual clear from the skipped path's 0.
    return d.cardFileInfoEntityDao().clearQuotaWallForCard(cardId)
}
