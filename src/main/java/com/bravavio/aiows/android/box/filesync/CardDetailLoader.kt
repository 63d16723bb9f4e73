/*
 * Defines a suspending lookup from a conversation id to a card that may be null; the cached
 * factory sends each call to CardDetailCache.load with the given context.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.trans.CardDetailCache

internal fun interface CardDetailLoader {
    suspend operator fun invoke(conversationId: String): CardVo?

    companion object {
        fun cached(context: Context): CardDetailLoader = CardDetailLoader { conversationId ->
            CardDetailCache.load(context, conversationId)
        }
    }
}
