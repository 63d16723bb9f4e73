/*
 * String constants naming the global search groups; RECORDINGS and AI_CHATS match the JSON keys in
 * GlobalSearchData.
 */
package com.bravavio.aiows.android.common.network.bean

object GlobalSearchGroup {
    const val ALL = "all"
    const val RECORDINGS = "recordings"
    const val AI_CHATS = "ai_chats"
}
