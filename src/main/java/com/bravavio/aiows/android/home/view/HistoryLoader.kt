package com.bravavio.aiows.android.home.view

import android.util.Log
import android.view.View
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.home.util.ChatMessageMapper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Body of ChatFragment.loadHistoryMsg.
 *
 * Loads the history page on the IO dispatcher, retrying up to three times
 * one second apart, then applies the result to the fragment. Stops as soon
 * as [isCurrent] reports the request is no longer the current one.
 * Coroutine cancellation is re-thrown, every other failure is retried.
 */
internal class HistoryLoader(
    private val isCurrent: () -> Boolean,
    private val fragment: ChatFragment,
    private val channelId: String,
    private val cardId: String?,
) {

    suspend operator fun invoke() {
        if (!isCurrent()) return
        // Counts retries after the first attempt, so up to four loads run in total before giving
        // up.
        var maxRetryCount = 3
        var lastThrowable: Throwable? = null
        var historyMessages = try {
            withContext(Dispatchers.IO) {
                fragment.loadHistoryPage(channelId, cardId)
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate so the coroutine actually stops; swallowing it would
            // turn a cancel into a retry.
            throw e
        } catch (e: Throwable) {
            lastThrowable = e
            null
        }
        while (historyMessages == null) {
            // Checked on every pass so a superseded request never touches the fragment's views or
            // state.
            if (!isCurrent()) return
            if (maxRetryCount <= 0) {
                // All load attempts (initial + retries) failed. Stop the spinner and show the head error bar.
                lastThrowable?.printStackTrace()
                fragment.mBinding.loadingStateView.hide()
                if (fragment.messages.isEmpty()) {
                    fragment.addEmptyState()
                }
                fragment.viewModel.setLoadingHistory(false)
                fragment.showHistoryHeadFailure(channelId)
                return
            }
            maxRetryCount--
            delay(1000)
            // The request may have been replaced during the one-second wait, so it is checked
            // again before loading.
            if (!isCurrent()) return
            historyMessages = try {
                withContext(Dispatchers.IO) {
                    fragment.loadHistoryPage(channelId, cardId)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                lastThrowable = e
                null
            }
        }
        if (!isCurrent()) return

        // The loop only exits with a non-null result, so this never throws here.
        val (responseBody, customContents) = checkNotNull(historyMessages)
        fragment.mBinding.loadingStateView.hide()
        // While an SSE stream is active this history page is not applied.
        if (fragment.viewModel.isSseActive) {
            fragment.viewModel.setLoadingHistory(false)
            return
        }
        Log.i(
            "ChatFragment",
            "loadHistoryMsg ok: success=${responseBody.success}, count=${responseBody.data?.size}, has_more=${responseBody.has_more}"
        )
        // With no messages shown, the empty state replaces the error bar; otherwise existing
        // messages stay and the head error bar appears.
        if (!responseBody.success) {
            fragment.viewModel.setLoadingHistory(false)
            if (fragment.messages.isEmpty()) {
                fragment.addEmptyState()
            } else {
                fragment.showHistoryHeadFailure(channelId)
            }
            return
        }

        // Pagination state is reset before the new cursor is stored, so older pages restart from
        // this page.
        fragment.retireHistoryPagination()
        fragment.viewModel.setCurrentCursor(responseBody.next_cursor)
        // A missing or empty cursor also counts as no more data, even if has_more is true.
        val noMore = !responseBody.has_more || fragment.viewModel.getCurrentCursor().isNullOrEmpty()
        fragment.viewModel.setNoMoreData(noMore)
        fragment.viewModel.setHasUserTriggeredPaging(false)

        val data = responseBody.data
        if (!data.isNullOrEmpty()) {
            SharedPreferencesUtil.putBoolean("is_first_send_chat", false)
            val processMessages = ChatMessageMapper.processMessages(data, customContents)
            fragment.applyMessagesDiff(processMessages, data)
            // Position zero is scrolled to after the diff is applied to the messages.
            fragment.mBinding.chatRecyclerView.scrollToPosition(0)

            fragment.viewModel.clearAndSaveToCache(data, channelId)
            fragment.viewModel.setLoadingHistory(false)
            fragment.consumePendingInChatSearch()
        } else {
            // No history: clear the cache and show the empty panel.
            fragment.viewModel.clearCache(channelId)
            // The panel visibility is read after the diff, so it reflects the list left behind.
            fragment.applyMessagesDiff(emptyList())
            fragment.mBinding.chatEmptyPanel.visibility =
                if (fragment.messages.isEmpty()) View.VISIBLE else View.GONE
            fragment.viewModel.setLoadingHistory(false)
        }
    }
}
