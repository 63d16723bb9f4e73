package com.bravavio.aiows.android.common.utils

import android.content.Context
import com.bravavio.aiows.android.trans.CardDetailCache

/** The card's cached copies kept on the phone. */
object FileCache {
    /** Drops the card's cached detail snapshot (and its translation checkpoints). */
    suspend fun removeCardSnapshot(context: Context, cardId: String) {
        CardDetailCache.delete(context, cardId)
    }
}
