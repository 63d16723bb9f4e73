package com.bravavio.aiows.android.home.view

import android.content.Intent
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.common.telemetry.PurchaseFlow
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.aichat.ChatTerminationReason
import com.bravavio.aiows.android.home.cache.ChatChannelStore
import com.bravavio.aiows.android.home.util.ChatMessageMapper
import com.bravavio.aiows.android.home.view.sse.MessageListMerger
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import com.bravavio.aiows.android.subscription.QuotaUpsellLoader
import com.bravavio.aiows.android.subscription.QuotaUpsellPolicy
import com.bravavio.aiows.android.subscription.view.SubscriptionActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.launch

// The AI quota upsell and guide handling, the empty state, and the loading of chat history.
// Members used here but declared elsewhere in this class:
//   fun getMessages(): MutableList<Message>
//   private fun getQuotaFixture(): QuotaFixture?
//   private fun snapshotMessagesFiltered()
//   private fun getCurrentChannelId(): String?
//   private fun setCurrentChannelId(value: String?)
//   private fun ensureChannelId(): String?
//   private fun historyReadScope(): () -> Boolean
//   private suspend fun resolveInitialChannelId(): String?
//   private fun applyMessagesDiff(messages: List<Message>, ...)
class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    lateinit var viewModel: ChatViewModel
    private lateinit var adapter: ConversationAdapter
    private var aiQuotaExhausted: Boolean = false
    private var quotaUpsellAction: QuotaUpsellPolicy.Action = QuotaUpsellPolicy.Action.HIDDEN
    private var quotaUpsellActionResolved: Boolean = false
    private val quotaDisposables = CompositeDisposable()

    /** Card the chat is anchored to; null for a plain open. */
    private var anchoredCardId: String? = null

    private fun setAiQuotaExhausted(exhausted: Boolean) {
        val wasExhausted = aiQuotaExhausted
        aiQuotaExhausted = exhausted
        // Telemetry fires only on the transition into exhausted, not on each repeated true.
        if (exhausted && !wasExhausted) {
            TelemetryReporter.track(
                "quota_exceeded_shown",
                mapOf("quota_type" to "ai", "entry_point" to "ai_chat"),
                PurchaseFlow.start("quota_exceeded")
            )
        }
        if (exhausted) {
            ensureQuotaUpsellAction()
        }
        renderAiQuotaGuide()
    }

    /** Resolves the quota-exhausted guide's action, at most once. */
    private fun ensureQuotaUpsellAction() {
        if (quotaUpsellActionResolved) return
        // Set before the load starts, so a second call during the request doesn't start another.
        quotaUpsellActionResolved = true
        quotaDisposables.add(
            QuotaUpsellLoader.load().observeOn(AndroidSchedulers.mainThread()).subscribe { resolution ->
                if (!isAdded || view == null) return@subscribe
                applyQuotaUpsellAction(resolution.action)
            }
        )
    }

    /** Kicks the resolver when the loaded messages already contain a quota-exhausted reply. */
    private fun ensureQuotaUpsellForHistory() {
        // Once resolved, there is no need to scan the message list.
        if (quotaUpsellActionResolved) return
        if (getMessages().any { message ->
                (message as? Message.TextMessage)?.terminationReason ==
                    ChatTerminationReason.QUOTA_EXHAUSTED
            }) {
            ensureQuotaUpsellAction()
        }
    }

    private fun applyQuotaUpsellAction(action: QuotaUpsellPolicy.Action) {
        quotaUpsellAction = action
        renderAiQuotaGuide()
        adapter.setQuotaUpsellAction(action)
        // A full refresh, since the action can affect any quota-exhausted reply row.
        adapter.notifyDataSetChanged()
    }

    /**
     * Shows the quota-exhausted guide while the AI quota is exhausted, unless the chat search bar
     * is visible, and sets up its action button.
     */
    private fun renderAiQuotaGuide() {
        // Called from async callbacks, so the view may already be gone.
        if (view == null) return
        val searchBarVisible = getMBinding().chatSearchBar.root.isVisible
        // The search bar takes priority; the guide stays hidden while it is visible even if quota
        // is exhausted.
        val shouldShow = aiQuotaExhausted && !searchBarVisible
        getMBinding().chatQuotaGuide.isVisible = shouldShow
        if (shouldShow) {
            getMBinding().chatQuotaGuideText.text =
                QuotaResetDate.aiChatExhausted(requireContext())
        }
        val ctaLabelRes = when (quotaUpsellAction) {
            QuotaUpsellPolicy.Action.UPGRADE -> R.string.quota_upsell_upgrade
            QuotaUpsellPolicy.Action.CONSULT -> R.string.quota_upsell_consult
            QuotaUpsellPolicy.Action.MANAGE -> R.string.quota_upsell_manage
            QuotaUpsellPolicy.Action.HIDDEN -> null
        }
        // HIDDEN also clears the click listener, so a hidden button keeps no stale handler.
        if (ctaLabelRes == null) {
            getMBinding().chatQuotaGuideAction.isGone = true
            getMBinding().chatQuotaGuideAction.setOnClickListener(null)
        } else {
            getMBinding().chatQuotaGuideAction.setText(ctaLabelRes)
            getMBinding().chatQuotaGuideAction.isVisible = true
            getMBinding().chatQuotaGuideAction.setOnClickListener {
                startActivity(Intent(requireContext(), SubscriptionActivity::class.java))
            }
        }
    }

    /** Clears the list and shows the empty panel when nothing is pending and this is not the first chat. */
    fun addEmptyState() {
        val failedSends = viewModel.failedSends
        // A channel with pending failed sends keeps its list; nothing clears while sends are
        // unsettled.
        if (failedSends.pending(getCurrentChannelId(), viewModel::isSendSettled).isEmpty() &&
            !SharedPreferencesUtil.getBoolean("is_first_send_chat", true)
        ) {
            getMessages().clear()
            snapshotMessagesFiltered()
            adapter.notifyDataSetChanged()
            getMBinding().chatEmptyPanel.isVisible = true
        }
    }

    private fun loadChatHistoryOnEnter() {
        val quotaFixture = getQuotaFixture()
        // Skips the whole history load while the quota fixture marks chat as exhausted.
        if (quotaFixture != null && quotaFixture.chatExhausted) return
        // The flag guards against a second concurrent load; every exit path below clears it or
        // hands off to a path that does.
        if (viewModel.isLoadingHistory) return
        viewModel.isLoadingHistory = true
        // Captured before the coroutine starts, so results from a read that has since been
        // superseded can be dropped.
        val isCurrent = historyReadScope()
        viewLifecycleOwner.lifecycleScope.launch {
            val channelId: String?
            if (viewModel.channelResolved) {
                channelId = getCurrentChannelId()
            } else {
                channelId = resolveInitialChannelId()
                // Drop the result if this read is no longer the current one.
                if (!isCurrent()) return@launch
                // Marked resolved only after the read is confirmed current, so a stale read can't
                // leave a channel resolved without one being set.
                viewModel.channelResolved = true
                setCurrentChannelId(channelId)
            }
            if (view == null || !isAdded) return@launch
            if (!channelId.isNullOrEmpty()) {
                if (anchoredCardId == null) {
                    // Only a plain open records the channel in the store; an anchored chat leaves
                    // it untouched.
                    ChatChannelStore.put(channelId)
                }
                // Returns without clearing the loading flag; loadCacheThenServer clears it once
                // the cache is shown.
                loadCacheThenServer(channelId)
                return@launch
            }
            // No channel means there is no history to fetch, so the loading state ends here and
            // the empty state takes over.
            viewModel.isLoadingHistory = false
            getMBinding().loadingStateView.hide()
            addEmptyState()
        }
    }

    /** Shows cached messages first, then loads history from the server. */
    private fun loadCacheThenServer(channelId: String) {
        val isCurrent = historyReadScope()
        viewModel.getCachedMessages(channelId) { cachedMessages ->
            activity?.runOnUiThread {
                if (isViewAlive() && isCurrent()) {
                    if (cachedMessages.isNotEmpty()) {
                        val processed = ChatMessageMapper.processMessages(cachedMessages)
                        // Cached messages are merged with whatever the list already holds rather
                        // than replacing it, so rows added before the cache answered survive.
                        applyMessagesDiff(MessageListMerger.merge(processed, getMessages().toList()))
                        // Position 0 is where this code jumps to show the newest cached message.
                        getMBinding().chatRecyclerView.scrollToPosition(0)
                    } else {
                        getMBinding().loadingStateView.setLoadingText(R.string.loading_data)
                        getMBinding().loadingStateView.show()
                    }
                    // Cleared right before loadHistoryMsg because that method returns early while
                    // the flag is set.
                    viewModel.isLoadingHistory = false
                    loadHistoryMsg()
                }
            }
        }
    }

    /** Shows a retryable failure row when the history page for [channelId] could not be loaded. */
    fun showHistoryHeadFailure(channelId: String) {
        if (view == null || !isAdded) return
        // Ignored while a stream is active or once the user has moved to another channel.
        if (viewModel.isSseActive || ensureChannelId() != channelId) return
        // Only when the list holds at least one real message.
        val hasContent = getMessages().any { message ->
            message !is Message.LoadingMore && message !is Message.WaitState &&
                message !is Message.NoMoreDataMessage
        }
        // With no real messages there is nothing to anchor the failure row to.
        if (!hasContent) return
        adapter.showHistoryPageFailure(R.string.fig_note_list_failed) {
            // The retry re-checks view and channel because it can fire long after the failure.
            if (view != null && isAdded && ensureChannelId() == channelId) {
                loadHistoryMsg()
            }
        }
    }

    private fun loadHistoryMsg() {
        // While a load is running this call is dropped, not queued.
        if (viewModel.isLoadingHistory) return
        val isCurrent = historyReadScope()
        val channelId = ensureChannelId()
        if (!channelId.isNullOrEmpty()) {
            // During an active stream history isn't fetched; only the loading indicator is hidden.
            if (viewModel.isSseActive) {
                postIfViewAlive(getMBinding().root) {
                    if (isCurrent()) {
                        getMBinding().loadingStateView.hide()
                    }
                }
                return
            }
            // Copied to a local so the coroutine loads with the card current at launch, even if
            // the field changes later.
            val anchoredCardId = anchoredCardId
            viewModel.isLoadingHistory = true
            viewLifecycleOwner.lifecycleScope.launch {
                viewModel.loadHistory(channelId, anchoredCardId, isCurrent)
            }
            return
        }
        postIfViewAlive(getMBinding().root) {
            if (!isCurrent()) return@postIfViewAlive
            getMBinding().loadingStateView.hide()
            addEmptyState()
        }
    }
}
