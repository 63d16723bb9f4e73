/*
 * Drives history paging and keyboard hiding from the chat list's scroll state. A drag marks that
 * the user has started paging and closes an open keyboard. When scrolling settles, the listener
 * either posts the no-more-data scroll or asks checkAndLoadMore to load the next history page.
 * Nothing runs while the owner is below STARTED or the fragment's view is not this binding's root,
 * so a listener left on an old view stays inert.
 */
package com.bravavio.aiows.android.home.view

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.databinding.FragmentChatBinding

internal class ChatFragmentScrollListener(
    private val owner: LifecycleOwner,
    private val fragment: ChatFragment,
    private val binding: FragmentChatBinding
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (fragment.view != binding.root) return

        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            // Set before any load check, because checkAndLoadMore refuses to page until a drag has
            // happened.
            fragment.viewModel.hasUserTriggeredPaging = true

            // 滚动聊天记录时收起软键盘
            if (fragment.lastKeyboardHeight > 0) {
                fragment.hideKeyboard(binding.inputText)
            }
        }

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // The cast assumes a LinearLayoutManager and throws for any other layout manager.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

            // Paging stays off while the is_first_send_chat preference is true, or missing, since
            // the default is true.
            if (!SharedPreferencesUtil.getBoolean("is_first_send_chat", true)) {
                if (fragment.searchController?.isActive == true) return
                // Fires only when the final adapter item is visible, e.g. position 19 with 20
                // items.
                if (fragment.viewModel.isNoMoreData &&
                    lastVisibleItemPosition == fragment.adapter.itemCount - 1
                ) {
                    fragment.postNoMoreDataScroll()
                    return
                }
                checkAndLoadMore(true)
            }
        }
    }

    private fun checkAndLoadMore(isJiShi: Boolean = false) {
        if (SharedPreferencesUtil.getBoolean("is_first_send_chat", true)) return

        if (!fragment.viewModel.hasUserTriggeredPaging) {
            return
        }

        val now = System.currentTimeMillis()
        // Loads when over 500 ms have passed since lastLoadTime, or when isJiShi is true. For
        // example, with a last load at 1000, a call at 1300 is skipped unless isJiShi is set.
        if (now - fragment.lastLoadTime > 500 || isJiShi) {
            // A load needs no load in flight, no failed history page and a non-null cursor to
            // request.
            if (!fragment.viewModel.isLoadingMore &&
                !fragment.adapter.hasHistoryPageFailure &&
                fragment.viewModel.currentCursor != null
            ) {
                fragment.loadMoreHistoryMsg()
                // The timestamp moves only when a load actually starts.
                fragment.lastLoadTime = now
            }
        }
    }
}
