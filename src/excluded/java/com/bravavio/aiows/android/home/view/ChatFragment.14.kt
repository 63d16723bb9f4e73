package com.bravavio.aiows.android.home.view

import android.util.Log
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.util.ChatMessageMapper
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    lateinit var viewModel: ChatViewModel
    lateinit var adapter: ConversationAdapter

    private var historyWindowGeneration = 0L
    private var anchoredCardId: String? = null

    /**
     * Single history-page fetch attempt at the current cursor.
     *
     * Sets [ChatViewModel.isLoadingMore] to `true` on entry (after the
     * [ChatViewModel.isLoadingHistory] guard) and clears it in `finally` while the read is still
     * current. A failed page fetch is retried on the same cursor after a fixed delay, and a
     * response without success is treated as a retryable failure.
     */
    private suspend fun fetchMoreHistoryOnce(showSpinner: Boolean): Boolean {
        if (viewModel.isLoadingMore) return false
        if (viewModel.isLoadingHistory) return false
        if (viewModel.isNoMoreData) return false

        val cursorToUse = normalizeCursorForRequest(viewModel.currentCursor) ?: return false
        val currentChannelId = ensureChannelId()?.takeIf { it.isNotEmpty() } ?: return false
        val cardIdFilter = anchoredCardId // anchor-card filter
        val currentScope = historyReadScope()
        // The generation is captured here, so a later window change makes this read stale at every
        // check.
        val generation = historyWindowGeneration

        viewModel.isLoadingMore = true
        if (showSpinner) adapter.showLoadingMore()

        var attempt = 0
        try {
            while (true) {
                // This is checked again before each attempt, including after a retry delay.
                if (!isHistoryReadCurrent(currentScope, generation, this)) return false
                val (response, cardDetails) = try {
                    withContext(Dispatchers.IO) {
                        val pageResponse = viewModel.getHistoryMessageSuspend(
                            cursor = cursorToUse,
                            channelId = currentChannelId,
                            cardId = cardIdFilter
                        )
                        // The IllegalStateException from check is caught below, so a response
                        // without success uses the same retry budget as a thrown fetch.
                        check(pageResponse.success) { "History continuation unavailable" }
                        pageResponse to queryReadCardDetails(pageResponse.data)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the generic catch, so a cancelled read is
                    // never counted as a failed attempt or retried.
                    throw e
                } catch (e: Throwable) {
                    if (!isHistoryReadCurrent(currentScope, generation, this)) return false
                    // The budget of 3 allows up to 4 fetches on the same cursor, with 1000 ms
                    // between them, so about 3 s of waiting before the failure row shows.
                    if (attempt < TRANSIENT_RECONNECT_STILL_DOWN_BUDGET) {
                        attempt += 1
                        delay(SNAPSHOT_TRANSIENT_RETRY_INTERVAL_MS)
                        continue
                    }
                    if (showSpinner) {
                        adapter.showHistoryPageFailure {
                            // The retry tap can come much later, so it only reloads if this window
                            // is still current.
                            if (isHistoryReadCurrent(currentScope, generation, this@ChatFragment)) {
                                loadMoreHistoryMsg()
                            }
                        }
                    }
                    e.printStackTrace()
                    return false
                }

                if (!isHistoryReadCurrent(currentScope, generation, this)) return false

                // Skip the writeback while a full history load is in progress.
                if (viewModel.isLoadingHistory) return false

                adapter.hideLoadingMore()
                val nextCursor = response.next_cursor
                viewModel.currentCursor = nextCursor

                val returnedCount = response.data?.size ?: 0
                Log.i(TAG, "load_more_history_success count=$returnedCount hasMore=${response.has_more}")

                if (response.has_more) {
                    // A page that claims more data but returns an empty cursor is treated as the
                    // end, because the next call would stop at the null cursor check anyway.
                    viewModel.isNoMoreData = viewModel.currentCursor.isNullOrEmpty()
                } else {
                    viewModel.isNoMoreData = true
                }

                val newMessages = ChatMessageMapper.processMessages(response.data, cardDetails)
                // The size is taken before addAll so the inserted range starts at the old end.
                // With 20 messages and 10 new ones, positions 20 to 29 are notified.
                val startPosition = messages.size
                messages.addAll(newMessages)
                snapshotMessagesFiltered()
                adapter.notifyItemRangeInserted(startPosition, newMessages.size)

                response.data?.let { viewModel.saveToCache(it, currentChannelId) }
                return true
            }
        } finally {
            // Only restore the loading state if this read is still current.
            if (isHistoryReadCurrent(currentScope, generation, this)) {
                viewModel.isLoadingMore = false
                // The spinner stays hidden when the failure row is showing, so that row stays
                // visible.
                if (showSpinner && !adapter.hasHistoryPageFailure) adapter.hideLoadingMore()
            }
        }
    }

    companion object {
        private const val TAG = "ChatFragment"
        private const val TRANSIENT_RECONNECT_STILL_DOWN_BUDGET = 3
        private const val SNAPSHOT_TRANSIENT_RETRY_INTERVAL_MS = 1000L
    }
}
