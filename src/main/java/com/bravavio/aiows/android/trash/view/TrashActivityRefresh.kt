/*
 * Reloads the chat or audio tab without a cursor and, if accepts still approves the result,
 * replaces that tab's items, cursor and total on success while keeping the old items on failure.
 * When that tab is showing it prunes the selection and re-renders; either way it then refreshes
 * the other tab's count.
 */
package com.bravavio.aiows.android.trash.view

import com.bravavio.aiows.android.auth.AccountEpochToken

internal suspend fun TrashActivity.refreshTab(
    chat: Boolean,
    epoch: AccountEpochToken,
    state: TrashActivity.TabState,
    generation: Long,
) {
    if (chat) {
        val page = repo.loadChat(accountEpoch = epoch)
        if (!accepts(epoch, state, generation)) return
        if (!page.failed) {
            state.items.clear(); state.items.addAll(page.sessions.map { toUiItem(it) }.distinctBy { it.id })
            state.pager.accept(page.next)
            state.total = page.total          // total reported with the page, not the loaded count
        }
        state.failed = page.failed
    } else {
        val page = repo.loadAudio(accountEpoch = epoch)
        if (!accepts(epoch, state, generation)) return
        if (!page.failed) {
            state.items.clear(); state.items.addAll(page.items.map { toUiItem(it) }.distinctBy { it.id })
            state.pager.accept(page.next)
            state.total = page.total
        }
        state.failed = page.failed
    }
    state.refreshing = false; state.loaded = true
    if (chat == isChatTab) {
        val fresh = cloudSnapshot
        if (fresh != null) {
            // Keep only ids that are part of the cloud selection snapshot.
            selectedIds.retainAll(fresh.items.map { it.id }.toSet())
        } else if (!selectionMode) selectedIds.retainAll(state.items.map { it.id }.toSet())
        render()
    }
    refreshOtherTabCount(chat, epoch, generation)
}
