package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.gift.GiftClaimPreferences

/** Clears the owner-bound gift metadata and throws when it cannot be cleared. */
internal fun clearGiftMetadata(appContext: Context, previousUserId: String) {
    // A false result is turned into an exception so a failed clear is never ignored by the caller.
    if (!GiftClaimPreferences.clearOwner(appContext, previousUserId)) {
        throw IllegalStateException("gift metadata cleanup failed")
    }
}
