/*
 * Reloads the newest history page, using a null cursor, together with read-card details on the IO
 * dispatcher. Back on the caller's context, it resets the pagination state and merges the messages
 * into the list by diff. isCurrent is checked after the fetch and in the error path, so results
 * for a channel no longer shown are discarded.
 */
package com.bravavio.aiows.android.home.view

import android.util.Log
import com.bravavio.aiows.android.home.util.ChatMessageMapper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 刷新当前会话的最新一页消息，以 diff 方式应用，不 clearAndSetData
 */
internal class ChatFragmentSoftRefreshLatestPage(
    private val fragment: ChatFragment,
    private val isCurrent: () -> Boolean,
    private val channelId: String,
    private val cardId: String?
) {
    suspend fun softRefreshLatestPage() {
        try {
            val (refreshed, cardDetails) = withContext(Dispatchers.IO) {
                val response = fragment.viewModel.getHistoryMessageSuspend(
                    cursor = null,
                    channelId = channelId,
                    cardId = cardId
                )
                val cardDetails = fragment.queryReadCardDetails(response.data)
                response to cardDetails
            }

            // Returns before touching shared state if the channel changed during the fetch.
            if (!isCurrent()) return
            fragment.viewModel.isLoadingHistory = false
            if (!refreshed.success) return

            val fresh = refreshed.data
            if (fresh.isNullOrEmpty()) return

            // SSE 进行中时不刷新
            if (fragment.viewModel.isSseActive) return

            // Older pagination is retired before the cursor is overwritten below.
            fragment.retireHistoryPagination()

            fragment.viewModel.currentCursor = refreshed.next_cursor
            // For example, has_more true with cursor "a" gives false; has_more true with an empty
            // cursor gives true.
            fragment.viewModel.isNoMoreData = !(refreshed.has_more && !fragment.viewModel.currentCursor.isNullOrEmpty())

            val processed = ChatMessageMapper.processMessages(fresh, cardDetails)
            fragment.applyMessagesDiff(processed, fresh)
            fragment.mBinding.chatRecyclerView.scrollToPosition(0)

            // 更新缓存
            refreshed.data?.let { fragment.viewModel.clearAndSaveToCache(it, channelId) }
        } catch (ce: CancellationException) {
            // Rethrown so that the Throwable catch below does not swallow coroutine cancellation.
            throw ce
        } catch (e: Throwable) {
            if (!isCurrent()) return
            fragment.viewModel.isLoadingHistory = false
            Log.w("ChatFragment", "softRefreshLatestPage failed: $e")
        }
    }

}
