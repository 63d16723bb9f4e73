package com.bravavio.aiows.android.home.view

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.aichat.ChatSearchController
import com.bravavio.aiows.android.home.cache.ChatChannelStore
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import kotlinx.coroutines.launch

/**
 * AI 对话页（Fragment）。
 */
class ChatFragment : BaseFragment<FragmentChatBinding>(),
    IRecorderResult {

    // 当前录音状态的查询方法
    fun isRecordingInProgress(): Boolean {
        // Returns false when the fragment is detached or the recorder query throws, so callers
        // never see an exception from this check.
        return if (isAdded) runCatching { mPhoneRecorder.isRecording() }.getOrDefault(false) else false
    }

    private lateinit var viewModel: ChatViewModel

    private lateinit var adapter: ConversationAdapter
    private var pendingInChatSearch: String? = null

    // Transient global-search refresh override. See [contextCardId].
    private var anchoredCardId: String? = null

    // Conversation card id loaded asynchronously when the user picks a history
    // channel from the drawer. Distinct from [anchoredCardId].
    private var switchedConversationCardId: String? = null

    // Bumped every time we switch conversations.
    private var conversationGeneration = 0L
    private var searchController: ChatSearchController? = null

    companion object {
        fun newInstance() = ChatFragment()
    }

    /** Picks the card_id the chat is scoped to. Precedence order:
     *    1. [anchoredCardId]          — global-search explicit anchor
     *    2. [switchedConversationCardId] — async-resolved card_id for the
     *       conversation the user just opened
     *  Each gate is `null`-aware so the next tier may answer for us. */
    private fun contextCardId(): String? = anchoredCardId ?: switchedConversationCardId

    /** User picked a history channel from the drawer — load its messages. */
    fun switchToConversation(channelId: String?) {
        // Every step below touches the binding or adapter, so a call with no view is ignored.
        if (view == null || !isAdded) {
            return
        }
        // Re-selecting the channel already shown is a no-op, so its messages are not cleared and
        // reloaded; a null id always proceeds and resets to a new chat.
        if (channelId != null && channelId == currentChannelId) {
            return
        }
        // Bumped first so any in-flight work tagged with the previous generation can recognise
        // itself as stale once the channel changes.
        conversationGeneration += 1
        adapter.hideLoadingMore()
        searchController?.exit()
        pendingInChatSearch = null
        cancelStreamingState()
        viewModel.clearPendingSends()
        viewModel.resetCiteStripper()
        currentChannelId = channelId
        // The stored channel is only touched when no global-search anchor is active, so an
        // anchored view never replaces the remembered channel.
        if (channelId != null && anchoredCardId == null) {
            ChatChannelStore.put(channelId)
        } else if (channelId == null && anchoredCardId == null) {
            ChatChannelStore.clear()
        }
        viewModel.currentCursor = null
        viewModel.noMoreData = false
        viewModel.hasUserTriggeredPaging = false
        viewModel.loadingHistory = false
        viewModel.loadingMore = false

        // Messages are cleared and the adapter notified before history loads, so old rows never
        // show under the new channel.
        messages.clear()
        snapshotMessagesFiltered()
        adapter.notifyDataSetChanged()
        getMBinding().inputText.text?.clear()
        getMBinding().chatEmptyPanel.visibility = View.VISIBLE

        if (channelId != null) {
            restoreConversationCardId(channelId)
            loadChatHistoryOnEnter()
        } else {
            // A new chat has no card, so the card scope is dropped synchronously and the category
            // picker returns to Product questions.
            switchedConversationCardId = null
            renderComposerLeadingAction()
            showsProductQuestions = true
        }
        renderEmptyGuideSuggestions()
    }

    /** Resolve [channelId]'s card_id via the conversation repository.
     *  Updates [switchedConversationCardId] when the resolution lands
     *  AND the user hasn't switched to a different channel in between (stale
     *  cancellation by channel match), then rebuilds the empty-guide
     *  suggestions so the card-vs-global panel follows the resolved card. */
    private fun restoreConversationCardId(channelId: String) {
        // Cleared before the async lookup so the old channel's card id never scopes the new
        // channel while the resolution is pending.
        switchedConversationCardId = null
        if (view == null || !isAdded) return
        viewLifecycleOwner.lifecycleScope.launch {
            val resolved = viewModel.conversations?.findByChannelId(channelId)?.cardId
            // Stale-result guard: if the user switched channel while the lookup was suspended,
            // this result belongs to a channel no longer shown and must not overwrite the card id.
            if (currentChannelId != channelId) return@launch
            switchedConversationCardId = resolved?.takeIf { it.isNotEmpty() }
            renderComposerLeadingAction()
            // Re-render so the product-vs-recordings category panel + empty
            // subtitle flip when cardId arrives for a card-scoped channel.
            renderEmptyGuideSuggestions()
        }
    }

    // --- 空状态引导问题 -----------------------------------------------------------
    // 点问题填入输入框，不自动发送。
    /** Categories: true = Product questions, false = Recordings. */
    private var showsProductQuestions = true

    private val globalSuggestionPool: List<Int> = listOf(
        com.bravavio.aiows.android.R.string.aichat_suggest_global_known_customers,
        com.bravavio.aiows.android.R.string.aichat_suggest_global_todays_meetings,
        com.bravavio.aiows.android.R.string.aichat_suggest_global_weekly_report,
        com.bravavio.aiows.android.R.string.aichat_suggest_global_meetings_without_recording,
        com.bravavio.aiows.android.R.string.aichat_suggest_global_products_mentioned_often,
        com.bravavio.aiows.android.R.string.aichat_suggest_global_todays_highlights,
        com.bravavio.aiows.android.R.string.aichat_suggest_global_key_next_steps,
        com.bravavio.aiows.android.R.string.aichat_suggest_global_to_follow_up,
        com.bravavio.aiows.android.R.string.aichat_suggest_global_stuck_prospects,
        com.bravavio.aiows.android.R.string.aichat_suggest_global_compare_qianli,
    )

    private val productSuggestionPool: List<Int> = listOf(
        com.bravavio.aiows.android.R.string.aichat_suggest_product_h4_max,
        com.bravavio.aiows.android.R.string.aichat_suggest_product_h3_pro,
        com.bravavio.aiows.android.R.string.aichat_suggest_product_h3_max,
        com.bravavio.aiows.android.R.string.aichat_suggest_product_scan_pro,
        com.bravavio.aiows.android.R.string.aichat_suggest_product_om,
    )

    private val meetingSuggestionPool: List<Int> = listOf(
        com.bravavio.aiows.android.R.string.aichat_suggest_global_key_takeaways,
        com.bravavio.aiows.android.R.string.aichat_suggest_global_important_dates,
        com.bravavio.aiows.android.R.string.aichat_suggest_global_main_customer_questions,
        com.bravavio.aiows.android.R.string.aichat_suggest_card_next_steps,
    )

    /** Slot icons, cycled per row. */
    private val slotIcons: List<Int> = listOf(
        com.bravavio.aiows.android.R.drawable.ic_aichat_sug_slot1,
        com.bravavio.aiows.android.R.drawable.ic_aichat_sug_slot4,
        com.bravavio.aiows.android.R.drawable.ic_aichat_sug_slot2,
        com.bravavio.aiows.android.R.drawable.ic_aichat_sug_slot5,
        com.bravavio.aiows.android.R.drawable.ic_aichat_sug_slot3,
    )

    /**
     * 渲染空状态引导：
     *
     *  1. 无卡片上下文（全局对话）时显示分类按钮（Product questions + Recordings）
     *  2. 问题列表：全局对话下 Product questions 展示整个产品问题池，
     *     Recordings 从全局池随机取 3 条；有卡片上下文时从会议问题池随机取 3 条。
     */
    private fun renderEmptyGuideSuggestions() {
        val b = getMBinding()
        val container = b.chatEmptySugList
        container.removeAllViews()

        val inflater = LayoutInflater.from(requireContext())
        // Effective card-id the on-screen chat operates on — a non-blank host
        // recording id takes precedence over [contextCardId].
        val effectiveCardId: String? = ((activity as? ChatHostActivity)?.recordingId)
            ?.takeIf { it.isNotBlank() }
            ?: contextCardId()
        val isGlobal = effectiveCardId == null

        // Card presence routes both the category-panel visibility and the
        // empty subtitle text — global chat shows the Product/Recordings
        // category picker, card-scoped chat hides it.
        b.chatSuggestionCategories.visibility =
            if (isGlobal) View.VISIBLE else View.GONE
        b.chatEmptySubtitle.setText(
            if (isGlobal) com.bravavio.aiows.android.R.string.chat_support_subtitle
            else com.bravavio.aiows.android.R.string.fig_ai_chat_empty_subtitle,
        )

        // Sync the category-button selected state and wire the
        // tap-to-switch listeners. Switching the category just re-renders
        // the question list below.
        b.chatSuggestionsProduct.isSelected = showsProductQuestions
        b.chatSuggestionsRecordings.isSelected = !showsProductQuestions
        b.chatSuggestionsProduct.setOnClickListener {
            showsProductQuestions = true
            renderEmptyGuideSuggestions()
        }
        b.chatSuggestionsRecordings.setOnClickListener {
            showsProductQuestions = false
            renderEmptyGuideSuggestions()
        }
        // Decide horizontal ↔ vertical categories at the next layout pass
        // (needs the measured container width). Guarded with view != null && isAdded.
        val cats = b.chatSuggestionCategories
        if (cats.isLaidOut && !cats.isLayoutRequested) {
            if (view != null && isAdded) adaptSuggestionCategories()
        } else {
            // The listener removes itself on the first layout so repeated renders do not stack up
            // adapters; the fragment check covers a layout that arrives after the view was
            // destroyed.
            cats.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, l: Int, t: Int, r: Int, bb: Int,
                    ol: Int, ot: Int, orr: Int, ob: Int,
                ) {
                    v.removeOnLayoutChangeListener(this)
                    if (view != null && isAdded) adaptSuggestionCategories()
                }
            })
        }

        // Product questions shows the whole product pool; Recordings and
        // card-scoped chat show 3 random questions from their pool.
        val toDisplay: List<Int> = when {
            isGlobal && showsProductQuestions -> productSuggestionPool
            // Recordings and card-scoped chat reshuffle on every render, so switching category or
            // re-entering shows a different three; with fewer than three entries take returns them
            // all.
            isGlobal -> globalSuggestionPool.shuffled().take(3)
            else -> meetingSuggestionPool.shuffled().take(3)
        }

        var row = 0
        for (id in toDisplay) {
            // Icons repeat every five rows: row 5 reuses slot 0's icon.
            val slot = row % slotIcons.size
            val view = inflater.inflate(
                com.bravavio.aiows.android.R.layout.item_fig_aichat_suggestion,
                container,
                false,
            )
            (view.findViewById<View>(com.bravavio.aiows.android.R.id.aichatSugIcon) as ImageView)
                .setImageResource(slotIcons[slot])
            (view.findViewById<View>(com.bravavio.aiows.android.R.id.aichatSugText) as TextView)
                .setText(id)
            view.setOnClickListener {
                val text = getString(id)
                val current = getMBinding().inputText.text?.toString().orEmpty()
                // A non-blank draft that differs from the tapped question is kept, and the
                // reminder is shown instead of overwriting; an empty draft or the same text is
                // replaced.
                if (current.isNotBlank() && current != text) {
                    // Keep the user's draft; show the reminder and scroll it into view.
                    (getMBinding().chatSuggestionDraftStatus).visibility = View.VISIBLE
                    val btn = getMBinding().chatSuggestionDraftStatus
                    // The reminder was just made visible, so it may have no size yet; scrolling
                    // waits for the next layout so the rectangle uses real width and height.
                    if (!btn.isLaidOut || btn.isLayoutRequested) {
                        btn.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View, l: Int, t: Int, r: Int, bb: Int,
                                ol: Int, ot: Int, orr: Int, ob: Int,
                            ) {
                                v.removeOnLayoutChangeListener(this)
                                v.requestRectangleOnScreen(
                                    Rect(0, 0, v.width, v.height), true,
                                )
                            }
                        })
                    } else {
                        btn.requestRectangleOnScreen(
                            Rect(0, 0, btn.width, btn.height), true,
                        )
                    }
                } else {
                    getMBinding().chatSuggestionDraftStatus.visibility = View.GONE
                    getMBinding().inputText.setText(text)
                    getMBinding().inputText.setSelection(text.length)
                    getMBinding().inputText.requestFocus()
                }
            }
            val lp = view.layoutParams as LinearLayout.LayoutParams
            // Only rows after the first get a gap: at density 2.0 that is 20 px.
            if (row > 0) lp.topMargin = (10 * resources.displayMetrics.density).toInt()
            container.addView(view)
            row++
        }
    }

    /**
     * Decide whether the two category buttons lay out side by side
     * (horizontal) or stack top-bottom: each label's measured width plus its
     * compound padding is compared against half of the container's inner
     * width; if any label doesn't fit, the buttons are stacked.
     */
    private fun adaptSuggestionCategories() {
        val b = getMBinding()
        val container = b.chatSuggestionCategories
        val btns = listOf(
            b.chatSuggestionsProduct,
            b.chatSuggestionsRecordings,
        )

        // Container width minus its horizontal padding, halved = the budget
        // each button gets when the buttons lie side by side.
        val containerW = container.width - container.paddingLeft - container.paddingRight
        // Integer halving: a 301 px inner width gives each button a 150 px budget.
        val halfW = containerW / 2

        // When one button's measured text exceeds its half, switch to vertical.
        val vertical = btns.any { btn ->
            btn.paint.measureText(btn.text.toString()) +
                btn.compoundPaddingLeft + btn.compoundPaddingRight > halfW
        }
        container.orientation =
            if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        btns.forEach { btn ->
            val lp = btn.layoutParams as LinearLayout.LayoutParams
            // Horizontal uses width 0 with weight 1 so the two buttons split the row equally;
            // vertical makes each full width with no weight.
            lp.width = if (vertical) ViewGroup.LayoutParams.MATCH_PARENT else 0
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.weight = if (vertical) 0f else 1f
            val gap = (4 * resources.displayMetrics.density).toInt()
            // The 4 dp gap sits between the buttons only: the first gets it at the end and the
            // last at the start, 8 dp total when side by side.
            lp.marginStart = if (vertical) 0 else (if (btn == btns.last()) gap else 0)
            lp.marginEnd = if (vertical) 0 else (if (btn == btns.first()) gap else 0)
            // Stacked layout puts twice the gap above the second button instead of between them
            // horizontally.
            lp.topMargin = if (vertical && btn == btns.last()) gap * 2 else 0
            btn.layoutParams = lp
        }
    }

    /** 列表有消息时隐藏 empty panel。 */
    private fun updateEmptyPanelVisibility() {
        if (view == null || !isAdded) return
        if (messages.isNotEmpty()) {
            val b = getMBinding()
            if (b.chatEmptyPanel.visibility == View.VISIBLE) {
                b.chatEmptyPanel.visibility = View.GONE
            }
        }
    }

}
