package com.bravavio.aiows.android.auth

import android.content.Context

import com.bravavio.aiows.android.box.device.prodemo.ProLiveClient
import com.bravavio.aiows.android.box.device.prodemo.ProPrepareJournalPrefs

/** Clears the owner-bound card-Pro prepare journal and throws when its state cannot be cleared. */
internal fun clearProPrepareMetadata(appContext: Context, previousUserId: String) {
    // The journal is looked up by the current endpoint base together with the owner id, so
    // clearing uses both.
    if (!ProPrepareJournalPrefs.clearOwner(appContext, ProLiveClient.endpointBase(), previousUserId)) {
        // A false result becomes an exception, so a failed clear stops the caller instead of
        // passing silently.
        throw IllegalStateException("Card Pro prepare metadata cleanup failed")
    }
}
