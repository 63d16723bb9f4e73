package com.bravavio.aiows.android.common.utils

import android.content.Context

/**
 * Keeps the per-card "deleting" markers: a card is marked before its local data is cleared and the
 * marker is removed only once the cleanup finished, so a cleanup cut short leaves the marker.
 */
class DirectoryDataImporter(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Marks [cardId] as being deleted; throws when the marker could not be written. */
    @Synchronized
    fun markDeletingChecked(cardId: String) {
        val marked = prefs.getStringSet(KEY_DELETING, emptySet()).orEmpty()
        check(prefs.edit().putStringSet(KEY_DELETING, marked + cardId).commit())
    }

    /** Removes the deleting marker of [cardId]; throws when the change could not be written. */
    @Synchronized
    fun clearDeletingMarkerChecked(cardId: String) {
        val marked = prefs.getStringSet(KEY_DELETING, emptySet()).orEmpty()
        check(prefs.edit().putStringSet(KEY_DELETING, marked - cardId).commit())
    }

    private companion object {
        const val PREFS = "card_deleting_markers"
        const val KEY_DELETING = "deleting_card_ids"
    }
}
