package com.bravavio.aiows.android.home.view

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.ClarificationResponse
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.aichat.ChatSearchController
import com.bravavio.aiows.android.home.aichat.ClarificationFailurePolicy
import com.bravavio.aiows.android.home.aichat.ClarificationState
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import retrofit2.HttpException

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    internal lateinit var adapter: ConversationAdapter

    private var anchoredCardId: String? = null
    internal var searchController: ChatSearchController? = null
    internal lateinit var viewModel: ChatViewModel
    private var awaitingVoiceRecordingResult = false
    private val RECORD_REQUEST_CODE = 100

    private fun renderComposerLeadingAction() {
        val isVoiceMode = isCurrentInputModelVoice()
        mBinding.leftLayout.visibility = View.VISIBLE
        mBinding.leftAddFileBtn.visibility =
            if (isVoiceMode) View.VISIBLE else View.GONE
        mBinding.chatWebSearch.visibility =
            if (isVoiceMode) View.GONE else View.VISIBLE
        mBinding.chatWebSearch.isSelected = isWebSearchEnabled()
    }

    private fun isWebSearchEnabled(): Boolean =
        SharedPreferencesUtil.getBoolean("chat_web_search_enabled", false)

    fun clickRecord() {
        // A voice result still waiting for a retry-or-discard decision blocks new recordings, but
        // not stopping one that is already running.
        if (!mPhoneRecorder.isRecording() &&
            viewModel.pendingVoiceInput.awaitsDecision) {
            promptVoiceRetryIfNeeded()
            return
        }

        if (isCurrentInputModelKeyboard()) {
            if (!viewModel.mCurrentTaskState) {
                switchInputModel()
                hideKeyboard(mBinding.inputText)
            }
        } else {
            if (mPhoneRecorder.isRecording()) {
                viewModel.lastRecorderTime = mBinding.audioAnimation.recordingDuration
                mBinding.audioAnimation.stopAnimation()
                mPhoneRecorder.stopRecorder()
                // Set before the recorder result arrives, so the result callback can tell a
                // user-stopped recording apart from other recorder events.
                awaitingVoiceRecordingResult = true
                showLoadingAnimationView()
                mBinding.rightAudioBtn.setImageResource(R.mipmap.audio_model)
            } else if (!viewModel.mCurrentTaskState) {
                viewModel.lastRecorderTime = 0
                mBinding.audioAnimation.startAnimation()
                // When the recorder fails to start, the animation started just above is rolled
                // back so the UI does not show a recording that is not happening.
                if (startVoiceRecorderForConversation()) {
                    mBinding.rightAudioBtn.setImageResource(R.mipmap.ic_record_end)
                } else {
                    revertVoiceRecordingUi()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RECORD_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                clickRecord()
            } else {
                Toast.makeText(requireContext(), R.string.no_recording_permission, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Input model values: 1 = keyboard, 2 = voice.
    fun isCurrentInputModelVoice(): Boolean {
        return viewModel.mCurrentInputModel == 2
    }

    fun isCurrentInputModelKeyboard(): Boolean {
        return viewModel.mCurrentInputModel == 1
    }

    fun switchInputModel() {
        // Values other than 1 or 2 leave the mode unchanged, but the UI is still redrawn for it.
        when (viewModel.mCurrentInputModel) {
            1 -> {
                viewModel.mCurrentInputModel = 2
            }
            2 -> {
                viewModel.mCurrentInputModel = 1
            }
        }
        updateCurrentInputModel()
    }

    private fun updateCurrentInputModel() {
        when (viewModel.mCurrentInputModel) {
            1 -> {
                mBinding.leftAddFileBtn.setImageResource(R.mipmap.add_file_new)
                mBinding.rightAudioBtn.setImageResource(R.mipmap.audio_model)
                mBinding.inputText.visibility = View.VISIBLE
                mBinding.audioAnimation.visibility = View.GONE
                mBinding.loadingAnimationView.visibility = View.GONE
                // Capture the duration before stopping the animation, since stopping may reset it.
                viewModel.lastRecorderTime = mBinding.audioAnimation.recordingDuration
                mBinding.audioAnimation.stopAnimation()
                mPhoneRecorder.stopRecorder()
            }

            2 -> {
                mBinding.leftAddFileBtn.setImageResource(R.mipmap.close_new)
                mBinding.rightAudioBtn.setImageResource(R.mipmap.ic_record_end)
                mBinding.inputText.visibility = View.GONE
                mBinding.audioAnimation.visibility = View.VISIBLE
                viewModel.lastRecorderTime = 0
                mBinding.audioAnimation.startAnimation()
                if (!startVoiceRecorderForConversation()) {
                    revertVoiceRecordingUi()
                }
            }
        }
        renderComposerLeadingAction()
        // Refresh the search affordance after the composer layout changes, because web search is
        // hidden in voice mode.
        searchController?.syncAffordance()
    }

    private fun sendMessage(
        msg: String,
        type: Int = 0,
        clarificationResponse: ClarificationResponse? = null,
        isRegeneration: Boolean = false,
    ) {
        // Answers to a clarification prompt never go through web search, even when the toggle is
        // on.
        val webSearch = clarificationResponse == null && isWebSearchEnabled()
        SharedPreferencesUtil.putBoolean("is_first_send_chat", false)
        // The prefix marks regenerated turns apart from fresh sends, so the two can be
        // distinguished downstream by id alone.
        val messageId = if (isRegeneration) {
            "regen_${java.util.UUID.randomUUID()}"
        } else {
            "msg_${java.util.UUID.randomUUID()}"
        }
        when (type) {
            0 -> {
                // Messages are stored newest first, which is why inserts go to index 0 and the
                // list scrolls to position 0.
                messages.add(0, Message.SendTextMessage(msg, messageId = messageId))
                snapshotMessagesFiltered()
                // Choosing one clarification answer retires every other open prompt, keeping only
                // the one tied to the selected assistant message; with a null response all open
                // prompts are consumed.
                consumeOtherClarificationChoices(clarificationResponse)
                TelemetryReporter.aiQuestionSent(
                    question = msg,
                    source = if (anchoredCardId != null) "meeting_detail" else "home",
                    hasContextCard = contextCardId() != null,
                    channelId = currentChannelId,
                )
            }

            1 -> {
                val duration = viewModel.lastRecorderTime
                messages.add(0, Message.SendAudioMessage("", msg, duration))
                snapshotMessagesFiltered()
            }
        }
        adapter.notifyItemInserted(0)

        mBinding.chatRecyclerView.postIfViewAlive {
            mBinding.chatRecyclerView.scrollToPosition(0)
        }
        // Only one turn runs at a time; a send made during a turn is already shown in the list but
        // is queued with its id so the later request matches the bubble.
        if (viewModel.turnInFlight) {
            viewModel.enqueuePendingSend(
                ChatViewModel.PendingSend(
                    body = msg,
                    messageId = messageId,
                    clarificationResponse = clarificationResponse,
                    webSearch = webSearch,
                ),
            )
            Log.i("ChatFragment", "queued while a turn is in flight")
        } else {
            sendMsg(msg, messageId, clarificationResponse, webSearch = webSearch)
        }
        hideKeyboard(mBinding.inputText)
    }

    /**
     * Prompts already CONSUMED are skipped so the adapter is only notified for rows that actually
     * change.
     */
    private fun consumeOtherClarificationChoices(selected: ClarificationResponse?) {
        messages.forEachIndexed { index, message ->
            val prompt = (message as? Message.TextMessage)?.clarificationPrompt
            if (prompt == null ||
                prompt.assistantMessageId == selected?.assistantMessageId ||
                prompt.state == ClarificationState.CONSUMED
            ) return@forEachIndexed
            prompt.markConsumed()
            adapter.notifyItemChanged(index)
        }
    }

    private fun settleClarificationChoiceAfterFailedPost(
        response: ClarificationResponse?,
        error: Throwable,
    ) {
        // A null response or a prompt no longer in the list means there is nothing to settle. The
        // match needs both ids because one assistant message may carry several clarifications.
        val index = response?.let { target ->
            messages.indexOfFirst { message ->
                val prompt = (message as? Message.TextMessage)?.clarificationPrompt
                prompt?.assistantMessageId == target.assistantMessageId &&
                    prompt?.clarificationId == target.clarificationId
            }
        } ?: return
        if (index < 0) return
        val prompt = (messages[index] as? Message.TextMessage)?.clarificationPrompt ?: return
        // Errors that are not HTTP give a null code, which falls to the retryable branch. A
        // permanently invalid code consumes the prompt for good, and any other failure marks it
        // failed so it can be answered again.
        if (ClarificationFailurePolicy.isPermanentlyInvalid((error as? HttpException)?.code())) {
            prompt.markConsumed()
            Toast.makeText(
                requireContext(),
                R.string.ai_clarification_expired,
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            prompt.markFailed()
        }
        adapter.notifyItemChanged(index)
    }

    internal fun hideKeyboard(view: View) {
        val imm = requireActivity()
            .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

}
