/*
 * Fetches the chat or audio page at the given cursor and, if accepts still approves the result,
 * clears the loading flag, records failure, and on success appends unseen items and hands the next
 * cursor to the pager.
 */
package com.bravavio.aiows.android.trash.view

import com.bravavio.aiows.android.auth.AccountEpochToken

internal suspend fun TrashActivity.loadMorePage(
    chat: Boolean,
    cursor: String,
    epoch: AccountEpochToken,
    state: TrashActivity.TabState,
    generation: Long,
) {
    val (incoming, next, failed) = if (chat) {
        val page = repo.loadChat(cursor, epoch)
        Triple(page.sessions.map { toUiItem(it) }, page.next, page.failed)
    } else {
        val page = repo.loadAudio(cursor, epoch)
        Triple(page.items.map { toUiItem(it) }, page.next, page.failed)
    }
    if (!accepts(epoch, state, generation)) return
    state.loadingMore = false
    state.paginationFailed = failed
    if (!failed) {
        // Append only ids this visible list has not already seen.
        val already = state.items.map { it.id }.toSet()
        // Repeats inside the page are dropped too: with items a,b and a page of b,c,c, only c is
        // appended.
        incoming.distinctBy { it.id }.filter { it.id !in already }.let(state.items::addAll)
        state.pager.accept(next)
    }
    if (chat == isChatTab) render()
}
