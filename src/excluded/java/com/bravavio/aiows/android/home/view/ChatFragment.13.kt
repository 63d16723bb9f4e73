package com.bravavio.aiows.android.home.view

import android.content.Intent
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.apapter.VerticalSpaceItemDecoration
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.ClarificationResponse
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.common.utils.dpToPx
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.adapter.ITaskAdapter
import com.bravavio.aiows.android.home.aichat.ChatSearchController
import com.bravavio.aiows.android.home.aichat.RelatedMeetingsSheet
import com.bravavio.aiows.android.home.aichat.regenerationQuestion
import com.bravavio.aiows.android.home.util.MessageCursorNormalizer
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import com.bravavio.aiows.android.subscription.view.SubscriptionActivity
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    private lateinit var viewModel: ChatViewModel

    private lateinit var adapter: ConversationAdapter

    private var searchController: ChatSearchController? = null

    private fun initViewUI() {
        mBinding.chatRecyclerView.layoutManager =
            LinearLayoutManager(requireContext()).apply {
                // reverseLayout with stackFromEnd keeps the newest message at the bottom and
                // anchors the list there as items are added.
                reverseLayout = true
                stackFromEnd = true
            }

        adapter = ConversationAdapter(
            messages,
            requireContext(),
            object : ITaskAdapter {
                override fun onTodoCardClick() {
                    navigateToTodoList()
                }
            }
        )
        adapter.setOnCitationClick { citation -> handleCitationClick(citation) }
        adapter.setOnRetrySend {
            // The callback can fire after the fragment is detached, when viewModel use would be
            // out of place.
            if (isAdded) {
                viewModel.retrySend()
            }
        }
        adapter.setOnMessagesMutated { snapshotMessagesFiltered() }
        adapter.setOnCitedPillClick { citations ->
            RelatedMeetingsSheet.newInstance(citations)
                .apply {
                    setOnItemClickListener { citation -> handleCitationClick(citation) }
                }
                .showSafe(parentFragmentManager, "RelatedMeetingsSheet")
        }
        adapter.setOnFeedbackClick { message, target ->
            handleFeedbackClick(message, target)
        }
        adapter.setOnShareClick { message ->
            shareAiReply(message)
        }
        adapter.setOnClarificationChoiceClick { message, choice, optionText ->
            val prompt = message.clarificationPrompt ?: return@setOnClarificationChoiceClick
            sendMessage(
                questionText = optionText,
                clarificationResponse = ClarificationResponse(
                    assistantMessageId = prompt.assistantMessageId,
                    clarificationId = prompt.clarificationId,
                    selectedChoiceId = choice.choiceId
                )
            )
        }
        adapter.setOnQuotaUpsellClick {
            startActivity(Intent(requireContext(), SubscriptionActivity::class.java))
        }
        adapter.setOnRegenerateClick { message ->
            // A turn is still running: show the "thinking" toast instead of regenerating.
            if (!isAdded || viewModel.turnInFlight) {
                if (isAdded) {
                    ToastHelper.showMessage(
                        requireContext(),
                        com.bravavio.aiows.android.R.string.ai_review_thinking
                    )
                }
                return@setOnRegenerateClick
            }
            // A null result means no question could be derived for this reply, so nothing is
            // resent.
            val question = regenerationQuestion(messages, message)
            if (question == null) {
                ToastHelper.showMessage(
                    requireContext(),
                    com.bravavio.aiows.android.R.string.chat_session_err_generic
                )
                return@setOnRegenerateClick
            }
            sendMessage(
                questionText = question,
                isRegenerate = true
            )
        }
        mBinding.chatRecyclerView.adapter = adapter
        // Disable change animations and move animations for in-place updates.
        (mBinding.chatRecyclerView.itemAnimator as? SimpleItemAnimator)?.apply {
            supportsChangeAnimations = false
            moveDuration = 0
        }
        mBinding.chatRecyclerView.addItemDecoration(
            VerticalSpaceItemDecoration(12.dpToPx(requireContext()))
        )

        // The empty-state panel is shown only while the first-send flag is unset or still true,
        // defaulting to true.
        if (SharedPreferencesUtil.getBoolean("is_first_send_chat", true)) {
            mBinding.chatEmptyPanel.visibility = View.VISIBLE
        }

        val controller =
            ChatSearchController(
                fragment = this,
                binding = mBinding,
                adapter = adapter,
                messages = messages,
                canSearchLoaded = {
                    ::viewModel.isInitialized && isCurrentInputModelVoice()
                },
                hasMoreHistory = { hasMoreHistory() },
                loadAllHistory = { loadAllHistoryForSearch() }
            )
        controller.setup()
        searchController = controller

        mPhoneRecorder.initPhoneRecorder()

        setupScrollListener()
    }

    // ================================  AI Todo Card  ================================
    private fun navigateToTodoList() {
        startActivity(HomeActivity.navIntent(requireContext(), destination = "note"))
    }

    private var chatScrollListener: RecyclerView.OnScrollListener? = null
    private var chatScrollHost: RecyclerView? = null
    private var noMoreDataScroll: Runnable? = null

    /**
     * Callbacks are removed from the RecyclerView they were attached to, which may differ from the
     * current binding's view after recreation.
     */
    private fun clearChatScrollCallbacks() {
        val scroll = noMoreDataScroll
        val h = chatScrollHost
        if (scroll != null && h != null) {
            h.removeCallbacks(scroll)
        }
        noMoreDataScroll = null
        val l = chatScrollListener
        if (l != null && h != null) {
            h.removeOnScrollListener(l)
        }
        chatScrollListener = null
        chatScrollHost = null
    }

    internal fun postNoMoreDataScroll(): Runnable? {
        // Returns null without posting when there is no view lifecycle or it is below STARTED, so
        // callers get a Runnable only when a post was queued.
        val owner = viewLifecycleOwnerLiveData.value ?: return null
        if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return null
        val b = mBinding
        val rv = b.chatRecyclerView
        val lifecycleAdapter = adapter
        // Values captured here let the posted task detect that the view, adapter or conversation
        // changed before it ran.
        val lifecycleConversationId = currentConversationId()
        noMoreDataScroll?.let { chatScrollHost?.removeCallbacks(it) }
        var scrollTask: Runnable? = null
        // The identity check against scrollTask makes every earlier post a no-op once a newer one
        // is scheduled or the pending one is cleared, so only the latest request can add the tail.
        val task = Runnable {
            // Ignore stale posts and posts whose view, adapter or conversation has changed.
            if (noMoreDataScroll !== scrollTask) return@Runnable
            noMoreDataScroll = null
            if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                return@Runnable
            }
            // A recreated view means b points at a detached binding, so the task must not touch
            // it.
            if (b.root != view) return@Runnable
            if (adapter !== lifecycleAdapter || rv.adapter !== lifecycleAdapter) {
                return@Runnable
            }
            if (currentConversationId() != lifecycleConversationId) return@Runnable
            // While searching, don't append the "no more data" tail.
            if (searchController?.isActive == true) return@Runnable
            // With the reversed layout the highest adapter position is the oldest message, so
            // messages.size - 1 scrolls to the top where the "no more data" header sits; an empty
            // list has no such position.
            if (viewModel.isNoMoreData && messages.isNotEmpty()) {
                lifecycleAdapter.addNoMoreDataItemHeaderView()
                rv.smoothScrollToPosition(messages.size - 1)
            }
        }
        scrollTask = task
        noMoreDataScroll = task
        rv.post(task)
        return task
    }

    private fun setupScrollListener() {
        // Clears any listener and pending post from an earlier view so that repeated setup never
        // stacks listeners on the list.
        clearChatScrollCallbacks()
        val owner = viewLifecycleOwner
        val b = mBinding
        chatScrollHost = b.chatRecyclerView
        val listener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Paging is checked only once scrolling settles, which avoids firing a load on
                // every scroll frame.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
                // The list is reversed, so the top edge holds the oldest messages.
                if (!b.chatRecyclerView.canScrollVertically(-1) && hasMoreHistory()) {
                    loadMoreHistoryMsg()
                }
            }
        }
        chatScrollListener = listener
        b.chatRecyclerView.addOnScrollListener(listener)
    }

    /**
     * Canonicalizes [cursor] for history paging (see [MessageCursorNormalizer]).
     */
    private fun normalizeCursorForRequest(cursor: String): String {
        return MessageCursorNormalizer.normalize(cursor)
    }

    private fun loadMoreHistoryMsg() {
        val owner = viewLifecycleOwner
        // The launch is bound to the view lifecycle, so a pending fetch is cancelled when the view
        // is destroyed.
        owner.lifecycleScope.launch {
            fetchMoreHistoryOnce(showSpinner = true)
        }
    }

    companion object {
        fun newInstance(): ChatFragment {
            return ChatFragment()
        }
    }

}
