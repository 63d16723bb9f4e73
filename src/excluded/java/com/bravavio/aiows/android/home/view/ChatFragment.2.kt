package com.bravavio.aiows.android.home.view

import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.aichat.ChatSearchController
import com.bravavio.aiows.android.home.cache.ChatChannelStore
import com.bravavio.aiows.android.home.cache.ChatConversationRepository
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import com.bravavio.aiows.android.auth.HybridAuthManager
import kotlinx.coroutines.launch

/**
 * Chat screen fragment bound to [FragmentChatBinding].
 */
class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    private var conversationGeneration: Long = 0L

    private var anchoredCardId: String? = null
    private var awaitingVoiceRecordingResult = false
    private var pendingInChatSearch: String? = null
    private var conversationDraftDialog: FigDialog? = null

    internal lateinit var viewModel: ChatViewModel
    internal var searchController: ChatSearchController? = null

    /**
     * Starts the async result timeout for [channelId].
     */
    internal fun startAsyncTimeout(channelId: String) {
        viewModel.startAsyncTimeout(60_000L) {
            // Release the active turn before recovering the UI.
            viewModel.turnInFlight = false
            viewModel.settleTurnOnTypewriterIdle = false
            // Fire a graceful recovery message on timeout so the UI doesn't
            // spin forever.
            if (isAdded && view != null) {
                handleKeepAliveInterrupted(channelId, R.string.async_result_timeout)
            }
        }
    }

    private fun handleKeepAliveInterrupted(channelId: String, hintResId: Int) {
        if (!isAdded || view == null) return
        // Only the channel still being waited on is recovered; a timeout for a channel the user
        // has left is ignored.
        val activeWait = viewModel.subscribedChannelId == channelId
        if (!activeWait) return
        hideWaitMessage()
        viewModel.mCurrentTaskState = false
        hideLoadingAnimationView()
        cancelStreamingState()
        ToastHelper.showMessage(requireContext(), hintResId)
        reconcileLatestMessages()
        settleTurnAndDrain()
    }

    /** Returns the ensured channelId, or mints and persists a fresh one. */
    private fun getOrCreateChannelId(): String {
        // A blank stored id counts as missing, and the new id is persisted at once so later calls
        // reuse it.
        return ensureChannelId()?.takeIf { it.isNotBlank() } ?: ChatConversationRepository.newChannelId().also {
            persistChannelId(it)
        }
    }

    fun requestNewSession() {
        if (!allowConversationNavigation()) return
        confirmDraftBeforeConversationNavigation(newSession = true) { startNewSession() }
    }

    fun requestHistoryConversation(channelId: String) {
        if (!allowConversationNavigation() || channelId == getCurrentChannelId()) return
        val cardId = anchoredCardId
        if (cardId == null) {
            confirmDraftBeforeConversationNavigation(newSession = false) {
                switchToConversation(channelId)
            }
            return
        }
        // When a card is anchored, the target conversation must belong to that card and not be
        // deleted before switching.
        val gate = com.bravavio.aiows.android.auth.AccountEpochGates.get(requireContext())
        val owner = gate.snapshot().ownerFingerprint ?: return
        val token = gate.capture(owner) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val repository = viewModel.conversations ?: return@launch
            // The cached lookup is tried first; the active list for the card is loaded only when
            // it misses.
            val target = repository.findByChannelId(channelId)
                ?: repository.loadActive(cardId = cardId).items.firstOrNull { it.channelId == channelId }
            // The lookup suspends, so the account token, the anchored card and the target's card
            // and deletion state are all re-checked afterwards; if any changed while loading, the
            // switch is dropped.
            if (!gate.isTokenValid(token) || anchoredCardId != cardId || target == null || target.cardId != cardId || target.deletedAt != null) return@launch
            if (allowConversationNavigation()) {
                confirmDraftBeforeConversationNavigation(newSession = false) { switchToConversation(channelId) }
            }
        }
    }

    fun allowConversationNavigation(): Boolean {
        if (view == null || !isAdded || !this::viewModel.isInitialized) return false
        val recordingBlocked = isRecordingInProgress()
        // Navigation is refused while recording, voice recognition, history loading or a turn is
        // in flight; the toast text for recording differs from the general busy text.
        val blocked = recordingBlocked || awaitingVoiceRecordingResult || viewModel.pendingVoiceInput.recognizing || viewModel.isLoadingHistory || viewModel.turnInFlight
        if (!blocked) return true
        ToastHelper.showMessage(requireContext(), if (recordingBlocked) R.string.fig_recents_blocked_recording else R.string.entry_chat_busy)
        return false
    }

    private fun confirmDraftBeforeConversationNavigation(newSession: Boolean, navigate: () -> Unit) {
        // At most one draft dialog at a time; a second request while it is showing is ignored.
        if (view == null || !isAdded || conversationDraftDialog?.isShowing == true) return
        val draft = mBinding.inputText.text?.toString().orEmpty()
        // An empty or whitespace-only draft has nothing to lose, so navigation proceeds without
        // asking.
        if (draft.isBlank()) {
            navigate()
            return
        }
        val gate = com.bravavio.aiows.android.auth.AccountEpochGates.get(requireContext())
        val owner = HybridAuthManager.getInstance(requireContext()).currentUserId
            ?.takeIf { it.isNotBlank() }
            ?.let(com.bravavio.aiows.android.auth.AccountEpochGates::fingerprintFor)
            ?: return
        val token = gate.capture(owner) ?: return
        val originalChannelId = getCurrentChannelId()
        lateinit var dialog: FigDialog
        dialog = FigDialog.Builder(requireContext())
            .setTitle(if (newSession) R.string.new_session_confirm_title else R.string.chat_switch_conversation_title)
            .setMessage(if (newSession) R.string.new_session_confirm_message else R.string.chat_switch_conversation_draft_message)
            .setPrimaryAction(
                if (newSession) R.string.chat_discard_draft_and_start else R.string.chat_discard_draft_and_switch,
                FigDialog.ActionTone.DESTRUCTIVE,
                FigDialog.DismissPolicy.BEFORE_ACTION,
            ) {
                // The dialog can stay open while the account, the channel or the fragment's view
                // changes, so the action re-checks all three and does nothing if any moved on.
                if (view == null || !isAdded || !gate.isTokenValid(token) || getCurrentChannelId() != originalChannelId) return@setPrimaryAction
                val currentDraft = mBinding.inputText.text?.toString().orEmpty()
                // If the draft was edited while the dialog was open, it asks again about the new
                // text instead of discarding something the user never confirmed.
                if (currentDraft == draft) navigate() else confirmDraftBeforeConversationNavigation(newSession, navigate)
            }
            .setSecondaryAction(R.string.cancel)
            .setStackedActions(true)
            .build()
        // The identity check keeps a late dismiss of an older dialog from clearing the reference
        // to a newer one, which would let a second dialog stack up.
        dialog.setOnDismissListener { if (conversationDraftDialog === dialog) conversationDraftDialog = null }
        conversationDraftDialog = dialog
        dialog.show()
    }

    /** Resets the chat to a new conversation. */
    fun startNewSession() {
        switchToConversation(null)
        Toast.makeText(requireContext(), R.string.new_session_started, Toast.LENGTH_SHORT).show()
    }

    /** Currently bound conversation channel, or null before the view model is ready. */
    fun currentConversationId(): String? =
        if (this::viewModel.isInitialized) getCurrentChannelId() else null

    private fun applyHostSearchIntents() {
        val activity = activity as? ChatHostActivity ?: return
        // The host's initial channel applies only before a channel has been resolved, so it never
        // overrides one the fragment already chose.
        if (!viewModel.channelResolved) {
            activity.getInitialChannelId()?.takeIf { it.isNotBlank() }?.let { channelId ->
                presetConversation(channelId)
            }
        }
        if (activity.consumeInitialSearchOpen()) {
            // An empty pending query means search opens with no text.
            pendingInChatSearch = ""
        }
        activity.getInitialSearchQuery()?.takeIf { it.isNotBlank() }?.let(::requestInChatSearch)
        activity.getPrefillText()?.takeIf { it.isNotBlank() }?.let { text ->
            if (mBinding.inputText.text.isNullOrEmpty()) prefillInput(text)
        }
    }

    private fun presetConversation(channelId: String) {
        if (!this::viewModel.isInitialized || channelId.isBlank()) return
        // Bumping the generation marks work started for the previous conversation as outdated.
        conversationGeneration++
        setCurrentChannelId(channelId)
        viewModel.channelResolved = true
        // The channel is stored only when no card is anchored.
        if (anchoredCardId == null) ChatChannelStore.put(channelId)
        restoreConversationCardId(channelId)
    }

    private fun requestInChatSearch(query: String) {
        if (query.isBlank()) return
        pendingInChatSearch = query.trim()
    }

    private fun prefillInput(text: String) {
        if (view == null || !isAdded || text.isBlank()) return
        mBinding.inputText.setText(text)
        mBinding.inputText.setSelection(text.length)
        // Focus and the soft keyboard are requested after a post, and only if the view still
        // exists then.
        mBinding.inputText.post {
            if (view == null || !isAdded) return@post
            mBinding.inputText.requestFocus()
            context?.getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(mBinding.inputText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    internal fun consumePendingInChatSearch() {
        val query = pendingInChatSearch ?: return
        if (view == null || !isAdded) return
        val controller = searchController ?: return
        if (!controller.isSearchAvailable) return
        // The pending query is cleared only once the controller can take it, so it survives until
        // search becomes available.
        pendingInChatSearch = null
        controller.enter(query)
    }

    companion object {
        fun newInstance(): ChatFragment = ChatFragment()
    }
}
