package com.bravavio.aiows.android.home.view

import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnNextLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.google.SpeechRecognitionEngine
import com.bravavio.aiows.android.common.network.SseRequestScope
import com.bravavio.aiows.android.common.network.bean.ChatMessage
import com.bravavio.aiows.android.common.network.bean.Citation
import com.bravavio.aiows.android.common.network.bean.MessageContent
import com.bravavio.aiows.android.common.network.bean.WebSource
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.gift.NewCustomerGiftController
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.aichat.AiShareController
import com.bravavio.aiows.android.home.aichat.ChatSearchController
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    companion object {
        private const val TAG = "ChatFragment"
    }

    private var aiShareController: AiShareController? = null
    private var searchController: ChatSearchController? = null
    private lateinit var adapter: ConversationAdapter
    private var imeDragWatcherInstalled = false
    private var userDraggedSinceImeShown = false
    private lateinit var mRootView: View
    private var lastKeyboardHeight = 0
    private val quotaDisposables: CompositeDisposable = CompositeDisposable()
    private lateinit var viewModel: ChatViewModel
    private var newCustomerGift: NewCustomerGiftController? = null

    // 锚定的卡片 id
    private var anchoredCardId: String? = null

    private val disposables = CompositeDisposable()
    private val mSpeechRecognitionEngine: SpeechRecognitionEngine = SpeechRecognitionEngine(this)
    private var voiceRecognitionDisposable: Disposable? = null
    private var awaitingVoiceRecordingResult = false
    private var factCitationDialog: FigDialog? = null
    private var factCitationJob: Job? = null
    private var voiceConversationGeneration = 0L
    private var conversationGeneration = 0L
    private var conversationDraftDialog: FigDialog? = null
    private var sendRetryConsentDialog: FigDialog? = null
    private var voiceRetryDialog: FigDialog? = null
    private var activePostScope: SseRequestScope? = null

    private fun addGlobalLayoutListener() {
        // 监听 WindowInsets 变化以获取键盘高度
        ViewCompat.setOnApplyWindowInsetsListener(mRootView) { v, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val keyboardHeight = imeInsets.bottom
            applyComposerTextBudget(insets.isVisible(WindowInsetsCompat.Type.ime()))

            // 扣除父容器底部 padding，保证键盘高度只反映真正的键盘遮挡
            val parentPaddingBottom = (mRootView.parent as? View)?.paddingBottom ?: 0
            // Subtracts the parent's bottom padding so only the real keyboard overlap counts; for
            // example an IME bottom of 900 with parent padding 120 gives 780, and a result below
            // zero is clamped to 0.
            val adjustedHeight = (keyboardHeight - parentPaddingBottom).coerceAtLeast(0)

            // Only a change in the adjusted height resizes the spacer and schedules scrolls, so
            // repeated inset dispatches with the same height do nothing.
            if (adjustedHeight != lastKeyboardHeight) {
                // 键盘状态发生变化
                lastKeyboardHeight = adjustedHeight

                // 改变底部占位布局高度，键盘关闭时设置为 1 像素（不是 0）
                val bottomSpaceView = mBinding.bottomLayoutSpace
                val bottomSpaceParams = bottomSpaceView.layoutParams
                // A zero height is avoided; the spacer is set to 1 pixel when the keyboard is
                // hidden, so adjustedHeight 0 maps to 1 while 320 stays 320.
                bottomSpaceParams.height = if (adjustedHeight > 0) adjustedHeight else 1
                bottomSpaceView.requestLayout()

                // 仅在键盘真正弹出时兜底滚到底，收起时不自动滚动，也不接管用户正在进行的滑动
                if (adjustedHeight > 0) {
                    val recyclerView = mBinding.chatRecyclerView
                    // Each keyboard show resets the drag flag, so a drag made during an earlier
                    // keyboard session does not block the scroll this time.
                    userDraggedSinceImeShown = false

                    // 仅在首次插入键盘手势监听，避免重复累加 listener。
                    if (!imeDragWatcherInstalled) {
                        // The flag is set before the listener is added so later inset passes never
                        // stack a second scroll listener; onDestroyView clears it because the new
                        // view needs its own listener.
                        imeDragWatcherInstalled = true
                        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrollStateChanged(listView: RecyclerView, newState: Int) {
                                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                                    userDraggedSinceImeShown = true
                                }
                            }
                        })
                    }

                    // 下一轮 layout 完成后再兜底滚到底部一次。
                    fun scrollToBottomSafely() {
                        // 搜索态下不调整页面位置。
                        if (searchController?.isActive() == true) return
                        // 仅在用户没有拖动且 RecyclerView 当前不处于滚动状态时才触发跳底。
                        if (userDraggedSinceImeShown ||
                            recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE
                        ) return

                        (recyclerView.layoutManager as? LinearLayoutManager)
                            ?.scrollToPositionWithOffset(0, 0)
                    }
                    // The first scroll waits for the layout that applies the new spacer height;
                    // the two delayed retries at 250 ms and 500 ms cover layouts that finish
                    // later, and each retry checks the search, drag and idle rules again.
                    recyclerView.doOnNextLayout {
                        scrollToBottomSafely()
                    }
                    // 延迟再兜底两次。
                    recyclerView.postDelayed({ scrollToBottomSafely() }, 250L)
                    recyclerView.postDelayed({ scrollToBottomSafely() }, 500L)
                }
            }

            // The insets are returned unchanged, so this listener only reads them and consumes
            // nothing.
            insets
        }

        // 手动请求一次，确保监听器立即生效
        ViewCompat.requestApplyInsets(mRootView)
    }

    private fun softRefreshLatestPage() {
        val scope = historyReadScope()
        val channelId = ensureChannelId()
        if (channelId.isNullOrEmpty()) {
            return
        }
        // A running history load blocks this refresh; the flag is set before launch and cleared on
        // success, on failure, and in onDestroyView.
        if (viewModel.isLoadingHistory) {
            return
        }
        val anchorCardId = anchoredCardId
        viewModel.isLoadingHistory = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = historyRepository.getInitialPage(
                    mChatHistoryId = channelId,
                    promptCardId = anchorCardId,
                )
                // The read scope is checked both after the network call and again on the main
                // thread; a stale result is dropped there without touching adapter or view model
                // state.
                if (!scope()) return@launch
                withContext(Dispatchers.Main) {
                    if (!scope()) return@withContext
                    viewModel.isLoadingHistory = false
                    // While the adapter is deferring updates, the page and its cursors are parked,
                    // with null cursors stored as empty strings, instead of being diffed into the
                    // list.
                    if (adapter.shouldDeferUpdates) {
                        adapter.deferredHistory = response.history
                        viewModel.deferredHistoryState = SyncState(
                            hasMoreOlder = response.hasMoreOlder,
                            olderCursor = response.olderCursor ?: "",
                            hasMoreNewer = response.hasMoreNewer,
                            newerCursor = response.newerCursor ?: "",
                        )
                    } else {
                        applyMessagesDiff(adapter.currentList, response.history)
                        viewModel.hasMoreOlder = response.hasMoreOlder
                        viewModel.olderCursor = response.olderCursor
                        viewModel.hasMoreNewer = response.hasMoreNewer
                        viewModel.newerCursor = response.newerCursor
                    }
                }
            } catch (exception: Exception) {
                Log.d(TAG, "softRefreshLatestPage: $exception")
                withContext(Dispatchers.Main) {
                    if (!scope()) return@withContext
                    viewModel.isLoadingHistory = false
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (isCurrentInputModelVoice()) {
            switchInputModel()
        }
        // 退到后台 / 切页面时，取消录音并清理标志位。
        mPhoneRecorder.cancelRecorder()
        // The voice-wait state is cleared on pause, but the busy state and loading view are only
        // reset when no recognition or SSE stream is still running, since those finish on their
        // own paths.
        if (awaitingVoiceRecordingResult) {
            awaitingVoiceRecordingResult = false
            // 识别中或 SSE 进行中时不在此复位。
            if (!viewModel.pendingVoiceInput.recognizing && !viewModel.isSseActive) {
                viewModel.mCurrentTaskState = false
                hideLoadingAnimationView()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        searchController?.exit()
    }

    override fun onResume() {
        super.onResume()
        renderComposerLeadingAction()
        // The AI quota guide is refreshed only when quotaFixture is null.
        quotaFixture ?: refreshAiQuotaGuide()
        promptVoiceRetryIfNeeded()
    }

    override fun onDestroyView() {
        imeDragWatcherInstalled = false
        activePostScope?.let { retirePost(it) }
        clearChatScrollCallbacks()
        factCitationJob?.cancel()
        factCitationJob = null
        factCitationDialog?.dismiss()
        factCitationDialog = null
        conversationDraftDialog?.dismiss()
        conversationDraftDialog = null
        newCustomerGift = null
        awaitingVoiceRecordingResult = false
        mPhoneRecorder.cancelRecorder()
        voiceRecognitionDisposable?.dispose()
        voiceRecognitionDisposable = null
        // A recognition that is still in flight is marked undelivered so the pending voice input
        // is not left waiting for a result this view can no longer receive.
        if (viewModel.pendingVoiceInput.recognizing) {
            viewModel.pendingVoiceInput.onUndelivered()
        }
        super.onDestroyView()
        voiceRetryDialog?.dismiss()
        voiceRetryDialog = null
        sendRetryConsentDialog?.dismiss()
        sendRetryConsentDialog = null
        // Unsubscribing from EventBus here stops onAppEvent from reaching a view model or adapter
        // whose view is gone.
        EventBusUtils.unregister(this)
        searchController?.onDestroyView()
        searchController = null
        aiShareController = null
        cancelStreamingState()
        // The adapter is lateinit and may never have been set if the view failed early, so it is
        // checked before callbacks are cleared.
        if (::adapter.isInitialized) {
            adapter.clearPendingCallbacks()
        }
        disposables.clear()
        quotaDisposables.clear()
        viewModel.isLoadingHistory = false
        viewModel.loadingMore = false
        viewModel.mCurrentTaskState = false
        viewModel.interruptAudioRecord = false
    }

    /**
     * AppEvent 事件监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppEvent(event: AppEvent) {
        when (event) {
            is AppEvent.RefreshHomeMessageEvent -> {
                // A home refresh is ignored while SSE streaming is active, so a history reload
                // cannot replace messages that are still being streamed.
                if (!viewModel.isSseActive) {
                    softRefreshLatestPage()
                }
            }

            else -> {}
        }
    }

    /**
     * 录音完成回调。
     *
     * owner 是录音会话的账号归属 token，失效时丢弃本次结果。
     */
    override fun onRecorderComplete(
        mp3FilePath: String?,
        mp3AudioBase64: String?,
        owner: AccountEpochToken?,
    ): Boolean {
        // A result is rejected when the view is gone or the owner token is null or no longer valid
        // for the current account epoch; false reports that it was not handled.
        if (view == null || !isAdded || owner == null ||
            !AccountEpochGates.get(requireContext()).isTokenValid(owner)
        ) {
            return false
        }
        Log.i(
            TAG,
            "recorder_complete hasFile=${!mp3FilePath.isNullOrBlank()} audioBase64Length=${mp3AudioBase64?.length ?: 0}"
        )
        // A missing Base64 payload returns false before any state changes, so the fragment stays
        // in its waiting state.
        val audioBase64 = mp3AudioBase64 ?: return false
        awaitingVoiceRecordingResult = false
        viewModel.pendingVoiceInput.onRecorded(audioBase64, owner)
        // 会话代次已变化：本轮结果作废，不派发语音识别。
        if (voiceConversationGeneration != conversationGeneration) {
            viewModel.pendingVoiceInput.onUndelivered()
            return false
        }
        // Any earlier recognition subscription is disposed first, so only the newest recording can
        // deliver text.
        voiceRecognitionDisposable?.dispose()
        voiceRecognitionDisposable = mSpeechRecognitionEngine.audioToText(audioBase64, owner)
        return true
    }

    override fun onRecorderError() {
        if (view == null || !isAdded) return
        awaitingVoiceRecordingResult = false
        viewModel.mCurrentTaskState = false
        if (isCurrentInputModelVoice()) {
            switchInputModel()
        }
        hideLoadingAnimationView()
        Toast.makeText(requireContext(), R.string.recognize_failed, Toast.LENGTH_SHORT).show()
    }

    private fun buildLocalChatMessageForCache(
        messageId: String,
        role: String,
        content: String,
        citations: List<Citation> = emptyList(),
        webSources: List<WebSource> = emptyList(),
        reasonCode: String? = null,
        reasonParams: JsonElement? = null,
        answerContent: JsonElement? = null,
        taskStatus: String? = null,
    ): ChatMessage {
        val createAt = Instant.now().toString()
        val userId = HeraApp.getInstance().userId_2 ?: ""
        val channelId = ensureChannelId()
        return ChatMessage(
            id = messageId,
            userId = userId,
            ownerType = role,
            chatMessageId = role,
            chatHistoryId = channelId,
            chatId = messageId.takeIf { role == "user" },
            createDate = createAt,
            messageContent = MessageContent(
                content = content,
                taskStatus = taskStatus,
                citations = citations.ifEmpty { null },
                webSources = webSources.ifEmpty { null },
                reasonCode = reasonCode,
                reasonParams = reasonParams,
                answerContent = answerContent,
            ),
            lastModifyDate = createAt,
        )
    }
}
