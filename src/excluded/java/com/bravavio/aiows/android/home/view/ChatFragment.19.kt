package com.bravavio.aiows.android.home.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.bean.ChatMessage
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {


    companion object {
        fun newInstance(): ChatFragment {
            return ChatFragment()
        }
    }

    internal lateinit var viewModel: ChatViewModel
    internal lateinit var adapter: ConversationAdapter

    internal fun applyMessagesDiff(newMessages: List<Message>, history: List<ChatMessage>) {
        // Skip while SSE is active or a queued message of the current channel is still sending.
        val posting = viewModel.failedSends.pending(getCurrentChannelId(), viewModel::conversationIdFor)
        // Sending entries are checked first, so a diff never replaces the list while an in-flight
        // bubble could still change.
        val hasSending = posting.any { it.sending }
        if (viewModel.isSseActive || hasSending) return

        // Resolve runs before the second pending() call, so messages confirmed by history drop out
        // of the store and their retry notices are filtered below.
        viewModel.failedSends.resolve(history, getCurrentChannelId(), viewModel::conversationIdFor)

        val pending = viewModel.failedSends.pending(getCurrentChannelId(), viewModel::conversationIdFor)
        val pendingIds = pending.map { it.request.clientMessageId }.toSet()
        val finalList = newMessages.filter { message ->
            // Drop failed-send notices whose clientMessageId is no longer pending in the store.
            message !is Message.TextMessage ||
                message.retryClientMessageId == null ||
                message.retryClientMessageId in pendingIds
        }.toMutableList().apply {
            pending.forEach { failed ->
                val clientMessageId = failed.request.clientMessageId

                // A pending send gets a bubble only if none with the same clientMessageId exists,
                // so repeated diffs never duplicate it.
                if (none {
                        it is Message.SendTextMessage && it.clientMessageId == clientMessageId
                    }) {
                    // Inserting at index 0 places the bubble first, and a retry notice added after
                    // it lands ahead of it.
                    add(
                        0,
                        Message.SendTextMessage(
                            text = failed.request.message,
                            clientMessageId = clientMessageId,
                        )
                    )
                }
                // A notice is added only for sends that are no longer in flight; sending ones keep
                // just their bubble.
                if (!failed.sending) {
                    // Skip if a retry notice for this clientMessageId already exists.
                    if (any { it is Message.TextMessage && it.retryClientMessageId == clientMessageId }) {
                        // Returning here skips only this failed entry, not the rest of the pending
                        // list.
                        return@forEach
                    }
                    add(
                        0,
                        Message.TextMessage(
                            text = getString(R.string.chat_send_retry_notice),
                            isRetryNotice = true,
                            retryClientMessageId = clientMessageId,
                        )
                    )

                }
            }
            // Drop the load-more row once the adapter retires a failed history page.
            if (adapter.retireHistoryPageFailure()) {
                removeAll { it is Message.LoadingMore }
            }
        }

        // Use a copy of the current message list as the "old" list so
        // DiffUtil can compute the diff against the new list.
        val diffCb = MessageDiffCallback(getMessages().toList(), finalList)
        // The old list is a copy because getMessages() is cleared and refilled below; diffing
        // against the live list would compare it with itself after the refill.
        val diffResult = DiffUtil.calculateDiff(diffCb)
        // The backing list must hold finalList before dispatchUpdatesTo, so the adapter reads the
        // new items when it handles the dispatched changes.
        getMessages().run {
            clear(); addAll(finalList)
        }
        snapshotMessagesFiltered()
        diffResult.dispatchUpdatesTo(adapter)
        ensureQuotaUpsellForHistory()
    }

    fun showLoadingAnimationView(){
        // The task-state flag is set here and not cleared in hideLoadingAnimationView.
        viewModel.mCurrentTaskState = true
        mBinding.loadingAnimationView.setLoadingText("AI is currently thinking ...")
        mBinding.loadingAnimationView.visibility = View.VISIBLE
        mBinding.loadingAnimationView.startAnimation()
        mBinding.audioAnimation.visibility = View.GONE
        mBinding.inputText.visibility = View.GONE
    }

    fun hideLoadingAnimationView(){
        mBinding.loadingAnimationView.visibility = View.GONE
        mBinding.loadingAnimationView.stopAnimation()
        // Mode 2 restores the audio animation and leaves inputText hidden as
        // showLoadingAnimationView set it; other modes show the text input.
        if(viewModel.mCurrentInputModel == 2) {
            mBinding.audioAnimation.visibility = View.VISIBLE
        } else {
            mBinding.audioAnimation.visibility = View.GONE
            mBinding.inputText.visibility = View.VISIBLE
        }
    }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentChatBinding
        get() = { layoutInflater, parent, _ ->
            FragmentChatBinding.inflate(layoutInflater, parent, false)
        }


    override fun onRecorderResult(pcmAudioData: ByteArray, opusAudioData: ByteArray?) {

    }

    override fun onRecorderComplete(mp3FilePath: String?, mp3AudioBase64: String?) {
    }
}
