/*
 * Page sizes per list as compile-time constants; cards and messages use 10, the other lists 20.
 */
package com.bravavio.aiows.android.common.network.paging

/** Default page sizes per list. */
object PagingDefaults {
    const val CARDS = 10
    const val TRASHED_CARDS = 20
    const val CHAT_SESSIONS = 20
    const val CHAT_SESSION_SEARCH = 20
    const val MESSAGES = 10
}
