package com.bravavio.aiows.android.home.view

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.bean.Citation
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.aichat.AiShareController
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.network.bean.FactBean
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    private lateinit var viewModel: ChatViewModel
    private var aiShareController: AiShareController? = null
    private var factCitationDialog: FigDialog? = null
    private var factCitationJob: Job? = null

    private fun shareConversation() {
        val channelId = ensureChannelId()
        if (channelId.isNullOrBlank()) {
            ToastHelper.showMessage(
                requireContext(),
                getString(R.string.ai_share_nothing_to_share)
            )
            return
        }
        // Copied before launching so the shared list matches what was on screen at the tap, even
        // if messages change before the title lookup finishes.
        val snapshot = messages.toList()
        viewLifecycleOwner.lifecycleScope.launch {
            val title = viewModel.conversations?.findByChannelId(channelId)?.title
                ?.takeIf { it.isNotBlank() }
                ?: getString(R.string.ai_share_default_conversation_title)
            aiShareController?.shareConversation(channelId, title, snapshot)
        }
    }

    private fun confirmDeleteConversation() {
        if (!allowConversationNavigation()) return
        val channelId = ensureChannelId()
        // With no channel to delete, the screen still switches to a blank conversation.
        if (channelId.isNullOrBlank()) {
            ToastHelper.showMessage(requireContext(), R.string.chat_empty_nothing_to_delete)
            switchToConversation(null)
            return
        }

        FigDialog.Builder(requireContext())
            .setTitle(R.string.fig_recents_delete_confirm_title)
            .setMessage(R.string.fig_recents_delete_confirm_message)
            .setSecondaryAction(android.R.string.cancel)
            .setPrimaryAction(
                R.string.ai_review_move_to_trash,
                FigDialog.ActionTone.DESTRUCTIVE
            ) {
                viewLifecycleOwner.lifecycleScope.launch {
                    deleteConversation(channelId)
                }
            }
            .show()
    }

    private fun handleCitationClick(citation: Citation?) {
        val context = requireContext()
        val cardId = citation?.cardId?.takeIf { it.isNotBlank() }
        if (citation == null || cardId == null) {
            ToastHelper.showMessage(context, getString(R.string.ai_chat_citation_unavailable))
            return
        }

        // Card types are compared in lowercase; unknown types are only logged and the tap does
        // nothing.
        when (citation.cardType?.lowercase(Locale.ROOT)) {
            "transcript", "card_transcript" -> openCitationMeeting(cardId)
            "note", "card_note" -> startActivity(
                NoteDetailActivity.newInstance(context, cardId, citation.title)
            )

            "fact" -> openFactCitation(cardId)
            else -> Log.w(
                "ChatFragment",
                "unhandled citation cardType=${citation.cardType} id=$cardId"
            )
        }
    }

    private fun openCitationMeeting(cardId: String) {
        val context = requireContext()
        startActivity(
            RecordingDetailV3Activity.newInstance(
                context,
                HeraApp.getInstance().userId, null, cardId,
                1,
                "cross_meeting_link"
            )
        )
    }

    private fun openFactCitation(cardId: String) {
        val context = requireContext()
        // With no signed-in account or no captured epoch token the tap is ignored without
        // feedback.
        val accountId = HybridAuthManager.getInstance(context).currentUserId
            ?.takeIf { it.isNotBlank() }
            ?: return
        val accountGate = AccountEpochGates.get(context)
        val accountToken = accountGate.capture(AccountEpochGates.fingerprintFor(accountId))
            ?: return

        // Only one fact lookup runs at a time; a new tap replaces any open citation dialog and its
        // pending fetch.
        factCitationDialog?.dismiss()
        factCitationJob?.cancel()
        val loadingDialog = FigDialog.Builder(context)
            .setTitle(R.string.ai_chat_reference)
            .setMessage(R.string.loading)
            .setPrimaryAction(R.string.cancel)
            .build()
        factCitationDialog = loadingDialog
        loadingDialog.setOnDismissListener {
            // The identity check lets only the current loading dialog cancel the job; a dialog
            // dismissed by a newer citation tap must not cancel that tap's fetch.
            if (factCitationDialog === loadingDialog) {
                factCitationDialog = null
                factCitationJob?.cancel()
            }
        }
        loadingDialog.show()

        factCitationJob = viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { fetchFactResult(cardId, accountToken) }
            // A newer citation tap or a user dismissal replaces or clears factCitationDialog, so a
            // stale result is dropped instead of closing the newer dialog or reopening a closed
            // one.
            if (factCitationDialog !== loadingDialog || !loadingDialog.isShowing) {
                return@launch
            }
            // Cleared before dismiss() so the dismiss listener sees a different dialog and does
            // not cancel this running job.
            factCitationDialog = null
            loadingDialog.dismiss()
            // The account may have changed while the fetch ran; the token captured before loading
            // keeps one account's fact from showing under another.
            if (!accountGate.isTokenValid(accountToken)) return@launch

            val factSuccess = result as? MemoryResult.Success<*>
            val fact = (factSuccess?.data as? FactBean)
                ?.takeIf { it.factId == cardId }
            val factText = fact?.fact?.takeIf(String::isNotBlank)
            val sourceCardId = fact?.sourceMeeting?.cardId?.takeIf(String::isNotBlank)
            val builder = FigDialog.Builder(context)
                .setTitle(R.string.ai_chat_reference)
                .setSecondaryAction(R.string.ok)
                .setStackedActions(true)
            if (factText != null && sourceCardId != null) {
                builder.setPrimaryAction(R.string.ai_chat_open_source_meeting) {
                    // Checked again at tap time because the account can change while the result
                    // dialog stays open.
                    if (accountGate.isTokenValid(accountToken)) {
                        openCitationMeeting(sourceCardId)
                    }
                }
            }
            if (factText != null) {
                builder.setMessage(factText)
            } else {
                builder.setMessage(R.string.ai_chat_citation_unavailable)
            }
            factCitationDialog = builder.show()
        }
    }

    private fun applyComposerTextBudget(imeVisible: Boolean) {
        val input = mBinding.inputText
        val metrics = resources.displayMetrics
        val largeFont = resources.configuration.fontScale >= 1.3f
        // At a font scale of 1.3 or more the input keeps at least 44 dp of height; otherwise no
        // minimum is set.
        val desiredMinHeight = if (largeFont) (44 * metrics.density).toInt() else 0
        // Setters run only on change to avoid needless relayouts when this is called repeatedly.
        if (input.minimumHeight != desiredMinHeight) {
            input.minimumHeight = desiredMinHeight
        }
        // With a large font and text present, height is capped in pixels; otherwise maxLines is
        // used because no line height can be measured yet.
        if (largeFont && !input.text.isNullOrEmpty()) {
            val paint = input.paint.fontMetricsInt
            val lineHeight = input.layout?.takeIf { it.lineCount > 0 }?.getLineBottom(0) ?: 0
            // Uses the largest of the view's line height, the laid-out first line and the font's
            // top-to-bottom extent, so tall glyphs at large scales are not clipped.
            val fontLineHeight = max(
                input.lineHeight,
                max(lineHeight, paint.bottom - paint.top)
            )
            // With a large font, allow one line while the keyboard is up and three otherwise.
            val largeFontLimit = if (imeVisible) 1 else 3
            // Never below the minimum height; for example with padding 24, a line of 60 and the
            // keyboard hidden, the cap is 24 + 60 * 3 = 204 px.
            val desiredMaxHeight = max(
                desiredMinHeight,
                input.compoundPaddingTop +
                    input.compoundPaddingBottom +
                    fontLineHeight * largeFontLimit
            )
            if (input.maxHeight != desiredMaxHeight) {
                input.maxHeight = desiredMaxHeight
            }
        } else {
            val desiredMaxLines = when {
                largeFont && !imeVisible -> 3
                largeFont -> 1
                else -> 5
            }
            if (input.maxLines != desiredMaxLines) {
                input.maxLines = desiredMaxLines
            }
        }
    }

    companion object {
        fun newInstance(): ChatFragment {
            return ChatFragment()
        }
    }
}
