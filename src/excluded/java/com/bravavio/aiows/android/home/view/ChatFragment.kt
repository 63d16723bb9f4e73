package com.bravavio.aiows.android.home.view

import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.google.ISREngineCallBack
import com.bravavio.aiows.android.common.google.PhoneRecorder
import com.bravavio.aiows.android.common.google.SpeechRecognitionEngine
import com.bravavio.aiows.android.common.network.SseRequestScope
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.gift.NewCustomerGiftController
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.aichat.AiShareController
import com.bravavio.aiows.android.home.aichat.ChatSearchController
import com.bravavio.aiows.android.home.cache.ChatChannelStore
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import com.bravavio.aiows.android.quota.QuotaFixture
import com.bravavio.aiows.android.quota.QuotaFixtureLoader
import com.bravavio.aiows.android.subscription.QuotaUpsellPolicy
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.Job

class ChatFragment: BaseFragment<FragmentChatBinding>(), IRecorderResult {

    companion object {
        const val TAG = "ChatFragment"
        const val STATUS_INPUT: Int = 1
        const val STATUS_SEND: Int = 2

        const val INPUT_MODEL_KEYBOARD: Int = 1   //1 键盘输入模式
        const val INPUT_MODEL_VOICE :Int= 2       //2 语音输入模式
        const val RECORD_AUDIO_REQUEST_CODE = 100

        /** 消息列表判定至底时的容差（px） */
        private const val BOTTOM_STICK_OFFSET = 0

        /** 历史分页连续 retriable 超过此次数后停止 autoload、交人工重试 */
        private const val MAX_HISTORY_RETRY = 3

        /** 内搜一次滚动请求的翻页上限 */
        private const val MAX_SEARCH_SCOPE_PAGES = 50

        /** AI Chat quota check TTL. */
        private const val AI_QUOTA_CHECK_TTL_MS = 5 * 60 * 1000L

        /** 首次发送 AI Chat 的标记键 */
        const val IS_FIRST_SEND_CHAT = "is_first_send_chat"

        /** 异步完成的等待超时（ms） */
        private const val ASYNC_COMPLETION_TIMEOUT_MS = 60_000L

        private const val CHAT_WEB_SEARCH_ENABLED = "chat_web_search_enabled"

        /** 宿主 Activity intent 中的 quota fixture 参数键 */
        private const val EXTRA_FIXTURE = "fixture"
        private const val EXTRA_UI_TESTING = "ui_testing"

        fun newInstance(): ChatFragment {
            return ChatFragment()
        }
    }

    lateinit var adapter: ConversationAdapter
    //记录最后一次对答案数据的缓存的时间
    var lastLoadTime : Long = 0
    /** 会话锚定的卡片 id：非空时按卡片取最新会话，且不写入 ChatChannelStore。 */
    private var anchoredCardId: String? = null
    private var mRootView: View? = null
    var lastKeyboardHeight = -1
    lateinit var viewModel: ChatViewModel
    private var homeViewModel: HomeViewModel? = null
    private val disposables = CompositeDisposable()
    /** 历史补拉窗口代号：retireHistoryPagination 时递增，作废进行中的补拉。 */
    private var historyWindowGeneration = 0L
    private var sendRetryConsentDialog: FigDialog? = null
    internal val messages: MutableList<Message> by lazy { ArrayList<Message>() }
    /** 全部消息变更点的出口：改完 [messages] 即刷快照并通知搜索。 */
    private inline fun mutateMessages(block: (MutableList<Message>) -> Unit) {
        // Every change to messages must go through here. A mutation made directly on the list
        // leaves the view-model snapshot and the search results stale until the next call.
        block(messages)
        snapshotMessagesFiltered()
    }
    private fun snapshotMessagesFiltered() {
        // 过滤占位消息（等待/分页状态条不参与搜索），再存快照
        viewModel.snapshotMessages(messages.filter {
            when (it) {
                is Message.WaitState, is Message.LoadingMore, is Message.NoMoreDataMessage -> false
                else -> true
            }
        })
        // Search is notified after the snapshot is stored, so it reads the updated list.
        searchController?.onMessagesChanged()
    }
    private val globalSuggestionPool = listOf(
        R.string.fig_ai_chat_empty_sug_global_1, R.string.fig_ai_chat_empty_sug_global_2,
        R.string.fig_ai_chat_empty_sug_global_3, R.string.fig_ai_chat_empty_sug_global_4,
        R.string.fig_ai_chat_empty_sug_global_5
    )
    private var showsProductQuestions = true
    private val productSuggestionPool = listOf(
        R.string.chat_suggestion_product_mode,
        R.string.chat_suggestion_product_import,
        R.string.chat_suggestion_product_capabilities
    )
    private val meetingSuggestionPool = listOf(
        R.string.fig_ai_chat_empty_sug_meeting_1, R.string.fig_ai_chat_empty_sug_meeting_2,
        R.string.fig_ai_chat_empty_sug_meeting_3, R.string.fig_ai_chat_empty_sug_meeting_4,
        R.string.fig_ai_chat_empty_sug_meeting_5, R.string.fig_ai_chat_empty_sug_meeting_6
    )
    private val slotIcons = listOf(
        R.drawable.ic_fig_aichat_sug_1, R.drawable.ic_fig_aichat_sug_2, R.drawable.ic_fig_aichat_sug_3
    )
    private var activePostScope: SseRequestScope? = null
    private var aiQuotaCheckedAtMs = 0L
    private var aiQuotaExhausted = false
    var aiShareController: AiShareController? = null
    private var answerDoneArrived = false
    private var answerStartedAtMs = 0L
    private var awaitingVoiceRecordingResult = false
    private var chatScrollHost: RecyclerView? = null
    private var chatScrollListener: RecyclerView.OnScrollListener? = null
    private var conversationDraftDialog: FigDialog? = null
    private var conversationGeneration = 0L
    private var factCitationDialog: FigDialog? = null
    private var imeDragWatcherInstalled = false
    private var newCustomerGift: NewCustomerGiftController? = null
    private var quotaUpsellActionResolved = false
    var userDraggedSinceImeShown = false
    private var voiceConversationGeneration = 0L
    private var voiceRecognitionDisposable: Disposable? = null
    private var voiceRetryDialog: FigDialog? = null
    private var quotaUpsellAction: QuotaUpsellPolicy.Action = QuotaUpsellPolicy.Action.HIDDEN
    private val quotaDisposables = CompositeDisposable()
    /** 按宿主 Activity intent 中的 fixture / ui_testing 参数解析的额度 fixture。 */
    private val quotaFixture: QuotaFixture by lazy {
        // Resolved lazily from the host activity intent. If the activity or its extras are
        // missing, it resolves with a null fixture and ui_testing set to false.
        QuotaFixtureLoader.resolve(
            activity?.intent?.getStringExtra(EXTRA_FIXTURE),
            activity?.intent?.getBooleanExtra(EXTRA_UI_TESTING, false) == true
        )
    }
    /**
     * 语音识别引擎：识别成功经 onResponse 回调识别文本，失败经 onFailure 回调。
     */
    private val mSpeechRecognitionEngine =
        SpeechRecognitionEngine(object  : ISREngineCallBack {
            override fun onFailure(retryable: Boolean) {
                Log.e(TAG, "onFailure: retryable=$retryable")
                viewModel.mCurrentTaskState = false
                viewModel.pendingVoiceInput.onFailed(retryable)

                // Fragment 已 detach 时跳过清理与弹窗
                if (view == null || !isAdded) return

                hideLoadingAnimationView()

                if (retryable) {
                    // The retry prompt is shown only while resumed; a retryable failure that
                    // arrives in the background only records the failure through
                    // pendingVoiceInput.
                    if (isResumed) promptVoiceRetryIfNeeded()
                } else {
                    Toast.makeText(requireContext(), R.string.recognize_failed, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(transcript: String) {
                // 语音识别成功
                Log.d(TAG, "onResponse: transcript size=${transcript.length}")
                // Fragment 已 detach 或会话已切换：不动 UI，只标记未送达
                val currentView = view
                // Voice recognition can finish after the user has switched conversations.
                // voiceConversationGeneration is compared with conversationGeneration so a late
                // transcript is marked undelivered instead of being sent into the wrong chat.
                if (currentView == null || !isAdded || voiceConversationGeneration != conversationGeneration) {
                    viewModel.pendingVoiceInput.onUndelivered()
                    return
                }
                viewModel.pendingVoiceInput.onDelivered()

                hideLoadingAnimationView()

                // 识别成功后，把识别内容作为文本交给 audioToTextModel
                audioToTextModel(transcript)

            }
        })
    /**
     * The application context is used so the recorder does not hold on to the fragment's activity.
     * It is created on first use, which must happen while the fragment is attached because
     * requireContext throws otherwise.
     */
    private val mPhoneRecorder by lazy { PhoneRecorder(requireContext().applicationContext) }
    var searchController: ChatSearchController? = null
    private var noMoreDataScroll: Runnable? = null
    /** 待执行的会话内搜索关键词。 */
    private var pendingInChatSearch: String? = null
    private var switchedConversationCardId: String? = null
    private var factCitationJob: Job? = null

    override fun onRecorderClosed() {
        super.onRecorderClosed()
    }

    /** 读当前会话 ID，无会话返 null。 */
    private fun getCurrentChannelId(): String? = viewModel.activeChannelId

    /**
     * 设置当前会话 ID（写入 viewModel）。
     */
    private fun setCurrentChannelId(value: String?) {
        viewModel.activeChannelId = value
    }

    /**
     * 切换当前会话 ID：会话变化时收起历史分页状态与进度条，非锚定模式下持久到 ChatChannelStore。
     */
    private fun persistChannelId(channelId: String?) {
        // Pagination and the progress bar are reset only on a real change. Re-persisting the same
        // id keeps an in-progress history load running.
        if (getCurrentChannelId() != channelId) {
            // 历史分页 loading 随会话切换收口
            viewModel.loadingHistory = false
            retireHistoryPagination()
            // 切走会话时收起上一会话可能遗留的进度条
            getMBinding().loadingStateView.hide()
        }
        setCurrentChannelId(channelId)
        // 锚定卡片（anchoredCardId 非空）时不写入 ChatChannelStore
        if (anchoredCardId == null) ChatChannelStore.put(channelId)
    }

    /**
     * 需要会话 ID 的操作（发送 / 图片 / 问候）读取当前会话 ID。
     */
    private fun ensureChannelId(): String? = getCurrentChannelId()

    /** 作废全部进行中的历史补拉，并收起列表的加载更多。 */
    internal fun retireHistoryPagination() {
        // Bumping the generation invalidates any in-flight history fetch that captured the old
        // value, so its late result can be told apart from a fetch for the current window.
        historyWindowGeneration += 1
        viewModel.loadingMore = false
        adapter.hideLoadingMore()
    }

    /** 内搜 await 窗口兜底守卫：view 同一性 + 仍 attached + 会话代号/active 未变。 */
    private fun historyReadScope(): () -> Boolean {
        val view = view
        val generation = conversationGeneration
        val channelId = getCurrentChannelId()
        // The guard captures the view instance, generation and channel at creation time and
        // compares by reference. A recreated view, a detach or a conversation switch during the
        // await makes it return false.
        return {
            view != null && this.view === view && isAdded &&
                conversationGeneration == generation && getCurrentChannelId() == channelId
        }
    }

    /** 解析首次打开的会话：非锚定模式恢复 ChatChannelStore 记录的会话，锚定模式取该卡片最新会话。 */
    private suspend fun resolveInitialChannelId(): String? {
        // Without a conversations repository there is nothing to restore, so the fragment starts
        // with no channel.
        val repo = viewModel.conversations ?: return null
        val anchoredCardId = anchoredCardId
        if (anchoredCardId == null) {
            // 记录的会话已删除（deleted_at 非 null）时不复用，返回 null
            val lastChannelId = ChatChannelStore.get() ?: return null
            val lastChannel = repo.findByChannelId(lastChannelId)
            // A record that has no row (null) is still returned; only a record with a non-null
            // deletedAt is rejected.
            if (lastChannel?.deletedAt != null) return null
            return lastChannelId
        }
        // Anchored mode ignores ChatChannelStore and yields null when the card has no conversation
        // yet.
        return repo.findLatestByCardId(anchoredCardId)?.channelId
    }

    /**
     * 取消正在生成的回复；retireExecution 为 true 时同时结束流的执行作用域。
     */
    private fun cancelStreamingState(retireExecution: Boolean = true) {
        // 停止流与打字机效果
        viewModel.cancelStream()
        viewModel.cancelStreamingTypewriter()
        // Passing false stops output but keeps the execution scope alive for callers that still
        // need it after cancelling.
        if (retireExecution) {
            viewModel.retireStreamExecutionScope()
        }
    }

}
