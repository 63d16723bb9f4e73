package com.bravavio.aiows.android.home.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.dialog.FigActionSheet
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.databinding.PopupChatMoreBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.aichat.AiFeedbackErrorText
import com.bravavio.aiows.android.home.aichat.AiFeedbackGateway
import com.bravavio.aiows.android.home.aichat.AiFeedbackResult
import com.bravavio.aiows.android.home.aichat.AiFeedbackSheet
import com.bravavio.aiows.android.home.aichat.AiMessageFeedback
import com.bravavio.aiows.android.home.aichat.ChatSearchController
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {
    
    lateinit var adapter: ConversationAdapter
    var searchController: ChatSearchController? = null

    companion object {
        fun newInstance(): ChatFragment = ChatFragment()
    }

    private fun handleFeedbackClick(message: Message.TextMessage, target: AiMessageFeedback) {
        val messageId = message.messageId
        val current = message.feedback
        Log.i(
            "ChatFragment",
            "[表态] 点击 target=$target messageId=$messageId 当前态=$current",
        )
        // Without a messageId no request can be sent, so the user gets the generic error and the
        // local state is left unchanged.
        if (messageId.isNullOrBlank()) {
            Log.w("ChatFragment", "[表态] messageId 缺失，跳过 target=$target")
            ToastHelper.showMessage(
                requireContext(),
                getString(R.string.ai_feedback_err_generic),
            )
            return
        }

        when (target) {
            AiMessageFeedback.LIKE -> {
                reportAiFeedback("satisfied")
                // Captured before the optimistic change, so a failed request can roll back to the
                // exact prior state rather than to NONE.
                val previous = message.feedback
                applyFeedback(message, AiMessageFeedback.LIKE) // optimistic
                // Tied to the view lifecycle, so the request and its rollback are cancelled when
                // the view is destroyed and never touch a dead view.
                viewLifecycleOwner.lifecycleScope.launch {
                    finishFeedback(
                        message = message,
                        previous = previous,
                        result = AiFeedbackGateway.submitLike(messageId),
                        showThanks = false,
                    )
                }
            }

            AiMessageFeedback.DISLIKE -> {
                // A dislike is applied and sent only when the sheet submits; dismissing the sheet
                // leaves the message and the server untouched.
                AiFeedbackSheet.newInstance().also { sheet ->
                    sheet.setOnSubmit { reason, detail ->
                        reportAiFeedback("dissatisfied")
                        // Read at submit time, not when the sheet opened, so a change made while
                        // the sheet was showing is what gets restored on failure.
                        val previous = message.feedback
                        applyFeedback(message, AiMessageFeedback.DISLIKE) // optimistic
                        viewLifecycleOwner.lifecycleScope.launch {
                            sendDislikeFeedback(
                                message = message,
                                reason = reason,
                                detail = detail,
                                host = this@ChatFragment,
                                previous = previous,
                            )
                        }
                    }
                }.showSafe(parentFragmentManager, "AiFeedbackSheet")
            }

            AiMessageFeedback.NONE -> {
                val previous = message.feedback
                applyFeedback(message, AiMessageFeedback.NONE) // optimistic
                viewLifecycleOwner.lifecycleScope.launch {
                    finishFeedback(
                        message = message,
                        previous = previous,
                        result = AiFeedbackGateway.cancel(messageId),
                        showThanks = false,
                    )
                }
            }
        }
    }

    private fun finishFeedback(
        message: Message.TextMessage,
        previous: AiMessageFeedback,
        result: AiFeedbackResult,
        showThanks: Boolean,
    ) {
        when (result) {
            is AiFeedbackResult.Success -> {
                // Both like and cancel pass false, so a successful like or cancel stays silent.
                if (showThanks) {
                    ToastHelper.showMessage(
                        requireContext(),
                        getString(R.string.ai_feedback_thanks),
                    )
                }
            }
            is AiFeedbackResult.Failure -> {
                // A failed request restores the state captured before the optimistic update, so
                // the bubble never keeps a choice the server rejected.
                applyFeedback(message, previous)
                ToastHelper.showMessage(
                    requireContext(),
                    getString(AiFeedbackErrorText.of(result)),
                )
            }
        }
    }

    private fun applyFeedback(message: Message.TextMessage, feedback: AiMessageFeedback) {
        // The passed object is updated even when it is not found in the list, so the caller's copy
        // always reflects the chosen state.
        message.feedback = feedback
        val messageId = message.messageId
        // Matching is by reference first, so a copy of the message with the same messageId in the
        // list is found only by the fallback below.
        var idx = getMessages().indexOfFirst { it === message }
        if (idx < 0 && !messageId.isNullOrBlank()) {
            // Object-identity lookup can miss (defensive); fall back to messageId.
            idx = getMessages().indexOfFirst { it is Message.TextMessage && it.messageId == messageId }
            if (idx >= 0) {
                (getMessages()[idx] as Message.TextMessage).feedback = feedback
                Log.w("ChatFragment", "[表态] 对象身份失配，按 messageId 重定位 idx=$idx messageId=$messageId")
            }
        }
        if (idx >= 0) {
            Log.i("ChatFragment", "[表态] 刷新气泡 idx=$idx feedback=$feedback")
            // Only the one row is rebound, which is enough because just its feedback changed.
            adapter.notifyItemChanged(idx)
        } else {
            Log.w(
                "ChatFragment",
                "[表态] applyFeedback: message not in list, messageId=$messageId feedback=$feedback",
            )
        }
    }

    /** Shares the AI reply [anchor] of the current channel. */
    private fun shareAiReply(anchor: Message.TextMessage) {
        // A missing channel id becomes an empty string, so the share still runs rather than being
        // skipped.
        val channelId = ensureChannelId().orEmpty()
        viewLifecycleOwner.lifecycleScope.launch {
            shareAiReplyBody(channelId, this@ChatFragment, anchor)
        }
    }

    private var anchoredCardId: String? = null

    private fun showMoreMenu(anchor: View) {
        // When a card id is set, the menu opens as an action sheet and the popup below is never
        // built.
        if (anchoredCardId != null) {
            // Card-anchored: show the menu as an action sheet instead of the popup.
            FigActionSheet.show(
                requireContext(),
                R.string.fig_action_sheet_more_title,
                buildList {
                    add(
                        FigActionSheet.Action(
                            R.string.entry_conversation_history,
                            R.drawable.ic_fig_ai_recents,
                            onClick = {
                                (activity as? ChatHostActivity)?.openRecents()
                            },
                        ),
                    )
                    add(
                        FigActionSheet.Action(
                            title = R.string.entry_new_session,
                            iconRes = R.drawable.ic_fig_ai_new_chat,
                            onClick = { requestNewSession() },
                        ),
                    )
                    val sc = searchController
                    // Find is offered only when a search controller exists and reports search as
                    // available.
                    if (sc != null && sc.isSearchAvailable()) {
                        add(
                            FigActionSheet.Action(
                                title = R.string.chat_more_menu_find,
                                iconRes = R.drawable.ic_fig_chat_menu_search,
                                onClick = { searchController?.enter() },
                            ),
                        )
                    }
                    add(
                        FigActionSheet.Action(
                            title = R.string.ai_feedback_share,
                            iconRes = R.drawable.ic_fig_recording_menu_share,
                            onClick = { shareConversation() },
                        ),
                    )
                    // Deleting needs a channel, so the trash entry is left out for a conversation
                    // that has no channel id yet.
                    if (!ensureChannelId().isNullOrBlank()) {
                        add(
                            FigActionSheet.Action(
                                title = R.string.ai_review_move_to_trash,
                                iconRes = R.drawable.ic_fig_note_menu_delete,
                                tone = FigActionSheet.ActionTone.DESTRUCTIVE,
                                onClick = { confirmDeleteConversation() },
                            ),
                        )
                    }
                },
            )
            return
        }
        val pw0 = PopupChatMoreBinding.inflate(layoutInflater)
        // 212 dp converted to pixels; at density 3.0 this is 636 px.
        val widthPx = (212 * resources.displayMetrics.density).toInt()
        // Focusable, so a back press or an outside touch dismisses the popup instead of reaching
        // the screen below it.
        val pw = PopupWindow(pw0.root, widthPx, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            // A background drawable must be set for outside touches to dismiss the popup; a
            // transparent one keeps the layout's own look.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = 6 * resources.displayMetrics.density
            isOutsideTouchable = true
        }
        // The divider is hidden together with the find row, so no stray separator is left when
        // search is unavailable.
        val canFind = searchController?.isSearchAvailable() == true
        pw0.chatMoreFind.visibility = if (canFind) View.VISIBLE else View.GONE
        pw0.chatMoreDividerFind.visibility = if (canFind) View.VISIBLE else View.GONE
        pw0.chatMoreShare.setOnClickListener {
            // Each action dismisses the popup first, so it is not left open over a dialog or
            // another screen.
            pw.dismiss()
            shareConversation()
        }
        pw0.chatMoreFind.setOnClickListener {
            pw.dismiss()
            searchController?.enter()
        }
        pw0.chatMoreDelete.setOnClickListener {
            pw.dismiss()
            confirmDeleteConversation()
        }
        // The x offset lines the popup's right edge up with the anchor's right edge; with a 150 px
        // anchor and a 636 px popup it shifts by -486 px. It sits 4 dp below the anchor.
        pw.showAsDropDown(
            anchor,
            anchor.width - widthPx,
            (4 * resources.displayMetrics.density).toInt(),
        )
    }
}
