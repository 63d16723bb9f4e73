package com.bravavio.aiows.android.home.view

import android.Manifest
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.PermissionChecker
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.MessageFinalize
import com.bravavio.aiows.android.common.network.SseEventTicket
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.aichat.ChatTerminationReason
import com.bravavio.aiows.android.home.search.GlobalSearchActivity
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    companion object {
        fun newInstance(): ChatFragment {
            return ChatFragment()
        }
    }

    private lateinit var viewModel: ChatViewModel
    private lateinit var adapter: ConversationAdapter
    private lateinit var mRootView: View

    /** Finds the streaming bubble that matches both the turn and the execution ticket. */
    private fun findStreamingBubbleIndex(
        turn: Int?,
        ticket: SseEventTicket? = null
    ): Int {
        // Scans from index 0, where the newest item sits, toward older items. A bubble counts only
        // when it is streaming, has the same turn, and sameStreamExecution accepts the pair of
        // tickets. A null turn only matches bubbles whose turn is also null.
        for (i in messages.indices) {
            val msg = messages[i] as? Message.TextMessage ?: continue
            if (msg.isStreaming && msg.turn == turn) {
                if (viewModel.sameStreamExecution(msg.executionTicket, ticket)) {
                    return i
                }
            }
            // Stop scanning into an older finalized turn unless we have a ticket to match.
            if (!msg.isStreaming && ticket == null) {
                return -1
            }
        }
        return -1
    }

    private fun finalizeStreamingBubbleIfAny(turn: Int?, ticket: SseEventTicket? = null) {
        val i = findStreamingBubbleIndex(turn, ticket)
        if (i >= 0) {
            val msg = messages[i] as? Message.TextMessage
            if (msg != null) {
                msg.isStreaming = false
                adapter.notifyItemChanged(i)
            }
        }
    }

    private fun applyMessageFinalize(fin: MessageFinalize) {
        // Caching happens before any bubble lookup. It therefore runs whether the finalize updates
        // a bubble, is skipped as a duplicate, or inserts a new message.
        cacheAssistantTurnOrSkip(fin, "message")
        val aggregateFinal = displayTextForFinal(fin.finalText)
        val streamingIdx = findStreamingBubbleIndex(fin.turn, fin.executionTicket)
        if (streamingIdx >= 0) {
            val msg = messages[streamingIdx] as? Message.TextMessage
            if (msg != null) {
                msg.text = aggregateFinal
                msg.citations = fin.citations
                msg.webSources = fin.webSources
                msg.isStreaming = false
                msg.executionTicket = fin.executionTicket
                msg.messageId = fin.messageId
                // Every finalize field is copied onto the streaming bubble. The only exception is
                // that the stored text is the display-processed aggregate rather than the raw
                // finalText.
                msg.terminationReason = ChatTerminationReason.fromWire(fin.reasonCode)
                msg.recordTaskStatus = fin.recordTaskStatus
                msg.taskStatus = fin.chatTaskStatus
                msg.clarificationPrompt = fin.clarificationPrompt
                adapter.notifyItemChanged(streamingIdx)
                onTerminationReason(msg.terminationReason)
                maybeForceScrollLatestToBottom()
                viewModel.resetCiteStripper()
                return
            }
        }
        // There was no streaming bubble, so this checks whether the same final message is already
        // shown, for example after a repeated finalize event. A messageId, when present, is the
        // only identity key. Without one, a match needs the same execution, the same non-null
        // turn, and identical display text. Both task statuses must also match in either case. On
        // a match nothing is inserted.
        val final = messages.indexOfFirst {
            it is Message.TextMessage && !it.isStreaming && (
                if (fin.messageId != null) it.messageId == fin.messageId
                else (viewModel.sameStreamExecution(it.executionTicket, fin.executionTicket) && it.turn != null && it.turn == fin.turn && it.text == aggregateFinal)
                ) && it.recordTaskStatus == fin.recordTaskStatus &&
                it.taskStatus == fin.chatTaskStatus
        }
        // A duplicate still resets the cite stripper, so the next stream starts with fresh state,
        // just as on the other exit paths.
        if (final >= 0) {
            viewModel.resetCiteStripper()
            return
        }
        // Index 0 is the newest position, the one scrollToPositionWithOffset(0, 0) targets, so the
        // final message goes in as the latest item.
        messages.add(
            0,
            Message.TextMessage(
                null,
                aggregateFinal,
                false,
                executionTicket = fin.executionTicket,
                turn = fin.turn,
                webSources = fin.webSources,
                citations = fin.citations,
                messageId = fin.messageId,
                terminationReason = ChatTerminationReason.fromWire(fin.reasonCode),
                recordTaskStatus = fin.recordTaskStatus,
                taskStatus = fin.chatTaskStatus,
                clarificationPrompt = fin.clarificationPrompt,
            ),
        )
        // The snapshot is refreshed only when a new item is inserted. Updating a bubble in place,
        // as the branch above does, does not refresh it.
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        onTerminationReason(ChatTerminationReason.fromWire(fin.reasonCode))
        maybeForceScrollLatestToBottom()
        viewModel.resetCiteStripper()
    }

    private fun maybeScrollToStreamingBubble() {
        if (!shouldAutoFollowLatest()) return
        val lm = mBinding.chatRecyclerView.layoutManager as? LinearLayoutManager ?: return
        // The latest content sits at adapter position 0.
        lm.scrollToPositionWithOffset(0, 0)
    }

    private fun initListeners() {
        mBinding.inputLayout.setOnClickListener {
            mBinding.inputText.requestFocus()
            mBinding.inputText.setSelection(mBinding.inputText.text?.length ?: 0)
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(mBinding.inputText, InputMethodManager.SHOW_IMPLICIT)
        }
        mBinding.inputText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                changeStatus(s?.toString())
            }
            override fun afterTextChanged(s: Editable?) {
                // The draft-status chip is only hidden here, when the input is empty or blank.
                // Nothing in this watcher shows it again.
                if (s.isNullOrBlank()) {
                    mBinding.chatSuggestionDraftStatus.visibility = View.GONE
                }
                // Re-apply the composer text budget after layout, depending on IME visibility.
                mBinding.inputText.post {
                    if (view != null && isAdded) {
                        val imeVisible =
                            ViewCompat.getRootWindowInsets(mRootView)?.isVisible(WindowInsetsCompat.Type.ime()) == true
                        applyComposerTextBudget(imeVisible)
                    }
                }
            }
        })
        ClickEffectUtils.playClickEffect90(mBinding.leftButton)
        mBinding.leftButton.setOnClickListener {
            requireActivity().finish()
        }
        // 搜索按钮：打开 GlobalSearchActivity
        ClickEffectUtils.playClickEffect90(mBinding.chatGlobalSearchButton)
        mBinding.chatGlobalSearchButton.setOnClickListener {
            val ctx = requireContext()
            startActivity(GlobalSearchActivity.intent(ctx))
        }
        // rightButton：仅在未关联录音（recordingId 为空）时可见，点击打开会话列表页
        run {
            // A null host activity or a missing recording id both count as blank, so in those
            // cases the history button is shown.
            val canOpenHistory = (activity as? ChatHostActivity)?.getRecordingId().isNullOrBlank()
            mBinding.rightButton.visibility = if (canOpenHistory) View.VISIBLE else View.GONE
        }
        mBinding.rightButton.setImageResource(R.drawable.ic_fig_ai_recents)
        mBinding.rightButton.contentDescription =
            getString(R.string.fig_recents_open)
        ClickEffectUtils.playClickEffect90(mBinding.rightButton)
        mBinding.rightButton.setOnClickListener {
            (activity as? ChatHostActivity)?.openRecents()
        }
        ClickEffectUtils.playClickEffect90(mBinding.chatMoreButton)
        mBinding.chatMoreButton.setOnClickListener { anchor -> showMoreMenu(anchor) }
        renderEmptyGuideSuggestions()
        // Every insert, removal or full change updates the empty panel. Notifications that only
        // change items in place do not call updateEmptyPanelVisibility, because onItemRangeChanged
        // is not overridden.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                updateEmptyPanelVisibility()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                updateEmptyPanelVisibility()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                updateEmptyPanelVisibility()
            }
        })
        ClickEffectUtils.playClickEffect(mBinding.rightAudioBtn)
        mBinding.rightAudioBtn.setOnClickListener {
            // Status 2 sends the typed text and then clears the field. Any other status treats the
            // button as the record control.
            if (viewModel.getStatus() == 2) {
                sendMessage(mBinding.inputText.text.toString())
                mBinding.inputText.text.clear()
            } else {
                // Only RECORD_AUDIO is checked. However, the request also asks for the storage
                // permissions under request code 100.
                if (PermissionChecker.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.RECORD_AUDIO,
                    ) == PermissionChecker.PERMISSION_DENIED
                ) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        ),
                        100,
                    )
                } else {
                    clickRecord()
                }
            }
        }
        ClickEffectUtils.playClickEffect(mBinding.leftAddFileBtn)
        mBinding.leftAddFileBtn.setOnClickListener {
            if (isCurrentInputModelVoice()) {
                // While a task is running, the tap is ignored and the input mode stays as it is.
                if (viewModel.getMCurrentTaskState()) {
                    return@setOnClickListener
                } else {
                    // Any recording in progress is cancelled before the switch away from voice
                    // input.
                    if (getMPhoneRecorder().isRecording) {
                        getMPhoneRecorder().cancelRecorder()
                    }
                    switchInputModel()
                }
            } else {
                Toast.makeText(requireContext(), R.string.not_support_add_attach, Toast.LENGTH_SHORT).show()
            }
        }
    }

}
