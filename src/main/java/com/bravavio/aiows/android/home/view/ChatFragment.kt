/*
 * Runs the AI chat screen: it keeps the conversation as a newest-first list in `messages`, shared
 * with ConversationAdapter and shown in a reversed RecyclerView, and every direct change to that
 * list is followed by snapshotMessagesFiltered and an adapter notify. A typed or voice-transcribed
 * message goes through sendMessage, which queues it while a turn is in flight or passes it to
 * sendMsg. sendMsg posts it, subscribes to the SSE stream, and hands stream, recovery and watchdog
 * events through handleStreamUiEvent into bubbles. Each turn ends in settleTurnAndDrain. History
 * comes from cache, then server, then paging. conversationGeneration, historyWindowGeneration and
 * historyReadScope let late async results that belong to an older conversation or view be dropped.
 */
package com.bravavio.aiows.android.home.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.PermissionChecker
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnNextLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.apapter.VerticalSpaceItemDecoration
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigActionSheet
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.google.ISREngineCallBack
import com.bravavio.aiows.android.common.google.PhoneRecorder
import com.bravavio.aiows.android.common.google.SpeechRecognitionEngine
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ClarificationResponse
import com.bravavio.aiows.android.common.network.MessageFinalize
import com.bravavio.aiows.android.common.network.MessageRequest
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.network.QuotaCheckFacts
import com.bravavio.aiows.android.common.network.SseEventRoute
import com.bravavio.aiows.android.common.network.SseEventTicket
import com.bravavio.aiows.android.common.network.SseExecutionIdentity
import com.bravavio.aiows.android.common.network.SseRequestScope
import com.bravavio.aiows.android.common.network.SseStreamHelper
import com.bravavio.aiows.android.common.network.TranscriptCardContentMode
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.HistoryMessageResponse
import com.bravavio.aiows.android.common.network.bean.ChatMessage
import com.bravavio.aiows.android.common.network.bean.Citation
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.network.bean.MessageContent
import com.bravavio.aiows.android.common.network.bean.QuotaCheckRequest
import com.bravavio.aiows.android.common.network.bean.WebSource
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.common.telemetry.PurchaseFlow
import com.bravavio.aiows.android.common.telemetry.TelemetryReporter
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.common.utils.dpToPx
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.databinding.PopupChatMoreBinding
import com.bravavio.aiows.android.gift.NewCustomerGiftController
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.adapter.ITaskAdapter
import com.bravavio.aiows.android.home.aichat.AiFeedbackErrorText
import com.bravavio.aiows.android.home.aichat.AiFeedbackGateway
import com.bravavio.aiows.android.home.aichat.AiFeedbackReason
import com.bravavio.aiows.android.home.aichat.AiFeedbackResult
import com.bravavio.aiows.android.home.aichat.AiFeedbackSheet
import com.bravavio.aiows.android.home.aichat.AiMessageFeedback
import com.bravavio.aiows.android.home.aichat.AiShareController
import com.bravavio.aiows.android.home.aichat.ChatSearchController
import com.bravavio.aiows.android.home.aichat.ChatTerminationReason
import com.bravavio.aiows.android.home.aichat.ClarificationFailurePolicy
import com.bravavio.aiows.android.home.aichat.ClarificationState
import com.bravavio.aiows.android.home.aichat.RelatedMeetingsSheet
import com.bravavio.aiows.android.home.aichat.regenerationQuestion
import com.bravavio.aiows.android.home.cache.ChatChannelStore
import com.bravavio.aiows.android.home.cache.ChatConversationRepository
import com.bravavio.aiows.android.home.cache.ChatSessionErrorText
import com.bravavio.aiows.android.home.data.AuthoritativeCompletionState
import com.bravavio.aiows.android.home.data.CardRepository
import com.bravavio.aiows.android.home.data.CompletionWatchdogSettlement
import com.bravavio.aiows.android.home.data.FinalizeOutcome
import com.bravavio.aiows.android.home.data.IdleType
import com.bravavio.aiows.android.home.data.StreamUiEvent
import com.bravavio.aiows.android.home.search.GlobalSearchActivity
import com.bravavio.aiows.android.home.util.ChatMessageMapper
import com.bravavio.aiows.android.home.util.MessageCursorNormalizer
import com.bravavio.aiows.android.home.view.sse.InterruptDecision
import com.bravavio.aiows.android.home.view.sse.MessageListMerger
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import com.bravavio.aiows.android.home.viewmodel.HomeViewModelFactory
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.network.bean.FactBean
import com.bravavio.aiows.android.quota.QuotaFixture
import com.bravavio.aiows.android.quota.QuotaFixtureLoader
import com.bravavio.aiows.android.subscription.QuotaUpsellLoader
import com.bravavio.aiows.android.subscription.QuotaUpsellPolicy
import com.bravavio.aiows.android.subscription.view.SubscriptionActivity
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.google.gson.JsonElement
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.HttpException



/**
 * Implements IRecorderResult because startVoiceRecorderForConversation passes this fragment to
 * PhoneRecorder.startRecorder. The overload of onRecorderComplete that carries an
 * AccountEpochToken is the one that feeds speech recognition.
 */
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
        /**
         * Read from the host activity's intent together with EXTRA_FIXTURE when quotaFixture is
         * first resolved. An absent extra counts as false.
         */
        private const val EXTRA_UI_TESTING = "ui_testing"

        fun newInstance(): ChatFragment {
            return ChatFragment()
        }

        /**
         * 5 * 60 * 1000 = 300,000 ms on the elapsed-realtime clock. refreshAiQuotaGuide skips the
         * network check while the last check is younger than this. A stamp of 0 bypasses the
         * window, and that is how the gift controller callback and the entitlement event force an
         * immediate check.
         */
        private const val AI_QUOTA_FETCH_THROTTLE_MS = 5 * 60 * 1000L
        /**
         * After the first failed attempt, fetchMoreHistoryOnce retries the same cursor up to this
         * many times, so one call makes at most 4 requests before it gives up and shows the
         * failure row.
         */
        private const val TRANSIENT_RECONNECT_STILL_DOWN_BUDGET = 3
        /**
         * Fixed pause between those retries. With a budget of 3, a page that keeps failing costs
         * about 3 s of waiting plus the request time before the failure row appears.
         */
        private const val SNAPSHOT_TRANSIENT_RETRY_INTERVAL_MS = 1000L

        /** 翻页回调仍有效：调用方仍活跃且 historyWindowGeneration 未变。 */
        private inline fun isHistoryReadCurrent(
            isActive: () -> Boolean,
            generationAtStart: Long,
            fragment: ChatFragment
        ): Boolean = isActive() && generationAtStart == fragment.historyWindowGeneration
    }

    /**
     * Built in initViewUI over the very same `messages` list, so the adapter reads this fragment's
     * list directly. After any change made here the matching notify call must follow, or the
     * RecyclerView and the list go out of step.
     */
    lateinit var adapter: ConversationAdapter
    //记录最后一次对答案数据的缓存的时间
    var lastLoadTime : Long = 0
    /** 会话锚定的卡片 id：非空时按卡片取最新会话，且不写入 ChatChannelStore。 */
    private var anchoredCardId: String? = null
    /**
     * The binding's main container. addGlobalLayoutListener reads IME insets from it, and the text
     * watcher asks it for root window insets to learn whether the keyboard is showing.
     */
    private lateinit var mRootView: View
    /**
     * Starts at -1 so the first insets pass never matches it and always sizes the bottom spacer,
     * even when the keyboard height is 0.
     */
    var lastKeyboardHeight = -1
    /**
     * Assigned in onViewCreated. Code that can run earlier, such as the search controller's
     * searchBlocked lambda, allowConversationNavigation, currentConversationId and hasMoreHistory,
     * checks isInitialized before touching it.
     */
    lateinit var viewModel: ChatViewModel
    /**
     * Activity-scoped, so it is shared with the host. Only its tabIndex is observed here, in
     * initViewModelObserve.
     */
    private var homeViewModel: HomeViewModel? = null
    private val disposables = CompositeDisposable()
    /** 历史补拉窗口代号：retireHistoryPagination 时递增，作废进行中的补拉。 */
    private var historyWindowGeneration = 0L
    /**
     * Kept so that a second retry tap while the AI consent dialog is showing does not open a
     * second one. onDestroyView dismisses it.
     */
    private var sendRetryConsentDialog: FigDialog? = null
    /**
     * Newest first: index 0 is the latest row and, with the reversed layout manager, it sits at
     * the bottom of the screen. New rows are inserted at 0 and older history pages are appended at
     * the end.
     */
    internal val messages: MutableList<Message> by lazy { ArrayList<Message>() }
    /** 全部消息变更点的出口：改完 [messages] 即刷快照并通知搜索。 */
    private inline fun mutateMessages(block: (MutableList<Message>) -> Unit) {
        block(messages)
        snapshotMessagesFiltered()
    }
    /**
     * Call this after every direct edit of `messages`. It sends the ViewModel a copy without wait,
     * loading-more and no-more-data rows, so search and the saved snapshot only see real messages,
     * then tells the search controller the list changed.
     */
    private fun snapshotMessagesFiltered() {
        // 过滤占位消息（等待/分页状态条不参与搜索），再存快照
        viewModel.snapshotMessages(messages.filter {
            when (it) {
                is Message.WaitState, is Message.LoadingMore, is Message.NoMoreDataMessage -> false
                else -> true
            }
        })
        searchController?.onMessagesChanged()
    }
    /**
     * Five prompts. In a chat with no card, the Recordings category shows three of them in random
     * order, and each render can pick a different three.
     */
    private val globalSuggestionPool = listOf(
        R.string.fig_ai_chat_empty_sug_global_1, R.string.fig_ai_chat_empty_sug_global_2,
        R.string.fig_ai_chat_empty_sug_global_3, R.string.fig_ai_chat_empty_sug_global_4,
        R.string.fig_ai_chat_empty_sug_global_5
    )
    /**
     * Chooses the category in a global chat: true selects the whole product pool and false a
     * random three from the global pool. The two category buttons flip it, and a new blank session
     * sets it back to true. It is ignored while a card is in context.
     */
    private var showsProductQuestions = true
    /**
     * Shown in full, all three entries, never shuffled or sampled.
     */
    private val productSuggestionPool = listOf(
        R.string.chat_suggestion_product_mode,
        R.string.chat_suggestion_product_import,
        R.string.chat_suggestion_product_capabilities
    )
    /**
     * Six prompts. Three are picked at random on each render whenever a card id is in effect.
     */
    private val meetingSuggestionPool = listOf(
        R.string.fig_ai_chat_empty_sug_meeting_1, R.string.fig_ai_chat_empty_sug_meeting_2,
        R.string.fig_ai_chat_empty_sug_meeting_3, R.string.fig_ai_chat_empty_sug_meeting_4,
        R.string.fig_ai_chat_empty_sug_meeting_5, R.string.fig_ai_chat_empty_sug_meeting_6
    )
    /**
     * Row i of the suggestion list uses icon i % 3, so with three rows each icon is used once, and
     * with more rows they would repeat in order.
     */
    private val slotIcons = listOf(
        R.drawable.ic_fig_aichat_sug_1, R.drawable.ic_fig_aichat_sug_2, R.drawable.ic_fig_aichat_sug_3
    )
    /**
     * Scope of the send POST still waiting for its response, set only for sends tracked in
     * failedSends, which means non-clarification ones. It is cleared when the response or error
     * arrives, and onDestroyView hands any leftover one to retirePost.
     */
    private var activePostScope: SseRequestScope? = null
    /**
     * elapsedRealtime of the last quota request, with 0 meaning none yet. Example: checked at
     * 100,000 ms, so a call at 350,000 ms is skipped (250,000 < 300,000) and a call at 400,001 ms
     * fetches again.
     */
    private var aiQuotaCheckedAtMs = 0L
    /**
     * Drives the quota guide bar. It is set by the quota check, by termination reasons on
     * finalized replies through onTerminationReason, and by an exhausted fixture.
     */
    private var aiQuotaExhausted = false
    var aiShareController: AiShareController? = null
    /**
     * Set when a turn ends with a complete answer. settleTurnAndDrain reads and clears it, so
     * ai_answer_shown is sent at most once per settled turn.
     */
    private var answerDoneArrived = false
    /**
     * elapsedRealtime when sendMsg began the turn, used for duration_ms. 0 means no timing, and
     * both reportAiAnswerShown and showSendFailureBubble reset it to 0.
     */
    private var answerStartedAtMs = 0L
    /**
     * True from stopping the recorder until onRecorderComplete, onRecorderError, onPause or
     * onDestroyView. While it is set, allowConversationNavigation refuses to switch conversations.
     */
    private var awaitingVoiceRecordingResult = false
    /**
     * Remembers which RecyclerView got the paging listener and the no-more-data post, so
     * clearChatScrollCallbacks removes both from that same view.
     */
    private var chatScrollHost: RecyclerView? = null
    /**
     * The paging listener added in setupScrollListener. It is kept so it can be removed before a
     * new one is added.
     */
    private var chatScrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Non-null while the discard-draft dialog is open. confirmDraftBeforeConversationNavigation
     * returns early while it shows, so only one such dialog exists at a time.
     */
    private var conversationDraftDialog: FigDialog? = null
    /**
     * Incremented on every conversation switch or preset. Async work such as voice results,
     * history reads and the watchdog's reconcile captures it and drops its result if the value has
     * moved on.
     */
    private var conversationGeneration = 0L
    /**
     * The loading or result dialog of a fact citation. openFactCitation dismisses any previous one
     * before starting, and onDestroyView dismisses it.
     */
    private var factCitationDialog: FigDialog? = null
    /**
     * Guards against adding another drag watcher to the list every time the keyboard opens. It is
     * reset in onDestroyView because the next view has a new RecyclerView without the watcher.
     */
    private var imeDragWatcherInstalled = false
    /**
     * Owns the new-customer gift entry. Its callback zeroes the quota throttle and checks the
     * quota again at once.
     */
    private var newCustomerGift: NewCustomerGiftController? = null
    /**
     * Makes ensureQuotaUpsellAction load the action at most once per view. An exhausted fixture
     * sets it so its own action is kept, and the entitlement event clears it so the action is
     * loaded again.
     */
    private var quotaUpsellActionResolved = false
    /**
     * Cleared each time the keyboard appears. A drag since then cancels the delayed jumps to the
     * latest message, so the user's own scroll is not overridden.
     */
    var userDraggedSinceImeShown = false
    /**
     * The conversationGeneration at which the current recording or recognition retry started. If
     * it differs when the result arrives, the user has switched conversations and the text is not
     * put into the composer.
     */
    private var voiceConversationGeneration = 0L
    /**
     * Only one recognition request runs at a time: each new audioToText call first disposes the
     * previous one, and onDestroyView disposes the last.
     */
    private var voiceRecognitionDisposable: Disposable? = null
    /**
     * The retry-or-discard prompt for a failed recognition. Its dismiss listener nulls this field,
     * so promptVoiceRetryIfNeeded can tell whether it is still open.
     */
    private var voiceRetryDialog: FigDialog? = null
    /**
     * HIDDEN until a fixture or QuotaUpsellLoader provides an action. HIDDEN hides the guide's
     * button and its click handler.
     */
    private var quotaUpsellAction: QuotaUpsellPolicy.Action = QuotaUpsellPolicy.Action.HIDDEN
    /**
     * Holds the quota check and upsell load subscriptions. It is cleared in onDestroyView so their
     * callbacks do not run against a destroyed view.
     */
    private val quotaDisposables = CompositeDisposable()
    /** 按宿主 Activity intent 中的 fixture / ui_testing 参数解析的额度 fixture。 */
    private val quotaFixture: QuotaFixture? by lazy {
        // Resolved once, on first access, from the host intent. Null is the normal case, and then
        // onResume refreshes the real quota instead.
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
            // Callbacks of the recognition engine can arrive after the view is gone, so each one
            // first updates pendingVoiceInput in the ViewModel, which outlives the view, and only
            // touches the UI after checking that the view is still attached.
            override fun onFailure(retryable: Boolean) {
                Log.e(TAG, "onFailure: retryable=$retryable")
                // The busy flag is cleared before the view check so it is reset even when the
                // fragment is already detached.
                viewModel.mCurrentTaskState = false
                viewModel.pendingVoiceInput.onFailed(retryable)

                // Fragment 已 detach 时跳过清理与弹窗
                if (view == null || !isAdded) return

                hideLoadingAnimationView()

                // A retryable failure keeps the recording for a second try. The dialog appears
                // only while resumed, otherwise onResume shows it through
                // promptVoiceRetryIfNeeded. A final failure just shows a toast.
                if (retryable) {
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
                // A generation mismatch means the user switched conversations during recognition,
                // so the transcript is reported undelivered instead of being written into another
                // conversation's composer.
                if (currentView == null || !isAdded || voiceConversationGeneration != conversationGeneration) {
                    viewModel.pendingVoiceInput.onUndelivered()
                    return
                }
                // Marked delivered before the UI changes, so the ViewModel no longer considers the
                // voice input pending.
                viewModel.pendingVoiceInput.onDelivered()

                hideLoadingAnimationView()

                // 识别成功后，把识别内容作为文本交给 audioToTextModel
                audioToTextModel(transcript)

            }
        })
    /**
     * Created on first use with the application context, so it holds no activity. Reaching it
     * calls requireContext, which throws when detached, which is why isRecordingInProgress only
     * reads it while added.
     */
    private val mPhoneRecorder by lazy { PhoneRecorder(requireContext().applicationContext) }
    /**
     * Created in initViewUI and set to null in onDestroyView. Callers use ?. because message
     * changes and lifecycle callbacks can fall outside that window.
     */
    var searchController: ChatSearchController? = null
    /**
     * The single pending no-more-data Runnable. A newer post replaces it, and the older one
     * notices through its identity check and does nothing.
     */
    private var noMoreDataScroll: Runnable? = null
    /** 待执行的会话内搜索关键词。 */
    private var pendingInChatSearch: String? = null
    /**
     * Card id found for a conversation opened from history. It is second in contextCardId's
     * precedence and is reset to null before each new lookup.
     */
    private var switchedConversationCardId: String? = null
    /**
     * The coroutine loading a fact citation. Starting another citation or dismissing the loading
     * dialog cancels it.
     */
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
    private fun persistChannelId(channelId: String) {
        // Only an actual change of channel retires paging and hides the loading view. Calling with
        // the current id just writes it to the store again, as sendMsg does when the server
        // returns the same channel_id.
        if (getCurrentChannelId() != channelId) {
            // 历史分页 loading 随会话切换收口
            viewModel.isLoadingHistory = false
            retireHistoryPagination()
            // 切走会话时收起上一会话可能遗留的进度条
            mBinding.loadingStateView.hide()
        }
        // Written unconditionally, so even an anchored screen tracks the server-assigned channel
        // in the ViewModel.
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
        // Bumping the generation makes isHistoryReadCurrent false for every page fetch started
        // earlier, so their results and their finally blocks are skipped. That is why the flag and
        // the loading row are reset here instead.
        historyWindowGeneration += 1
        viewModel.isLoadingMore = false
        adapter.hideLoadingMore()
    }

    /** 内搜 await 窗口兜底守卫：view 同一性 + 仍 attached + 会话代号/active 未变。 */
    private fun historyReadScope(): () -> Boolean {
        // Captures the view, conversation generation and channel now and returns a check that
        // compares them later. Example: a read started in channel A at generation 3 sees false
        // once the user opens channel B (generation 4) or once the view is recreated.
        val view = view
        val generation = conversationGeneration
        val channelId = getCurrentChannelId()
        return {
            view != null && this.view === view && isAdded &&
                conversationGeneration == generation && getCurrentChannelId() == channelId
        }
    }

    /** 解析首次打开的会话：非锚定模式恢复 ChatChannelStore 记录的会话，锚定模式取该卡片最新会话。 */
    private suspend fun resolveInitialChannelId(): String? {
        // Without a repository there is nothing to restore, and the caller shows the empty state.
        val repo = viewModel.conversations ?: return null
        val anchoredCardId = anchoredCardId
        if (anchoredCardId == null) {
            // 记录的会话已删除（deleted_at 非 null）时不复用，返回 null
            val lastChannelId = ChatChannelStore.get() ?: return null
            // The stored id is looked up so a conversation moved to trash is not reopened. An id
            // the repository does not know is still returned and used.
            val lastChannel = repo.findByChannelId(lastChannelId)
            if (lastChannel?.deletedAt != null) return null
            return lastChannelId
        }
        // Anchored screens ignore the stored channel and reopen the card's most recent
        // conversation, or none when the card has no conversation yet.
        return repo.findLatestByCardId(anchoredCardId)?.channelId
    }

    /**
     * 取消正在生成的回复；retireExecution 为 true 时同时结束流的执行作用域。
     */
    private fun cancelStreamingState(retireExecution: Boolean = true) {
        // 停止流与打字机效果
        viewModel.cancelStream()
        // Both the stream and its typewriter are stopped, so no half-typed text keeps arriving
        // after cancellation.
        viewModel.cancelStreamingTypewriter()
        // subscribeToEvents passes false when it has a scope from sendMsg, so the new request's
        // execution scope survives the cancel of the old stream.
        if (retireExecution) {
            viewModel.retireStreamExecutionScope()
        }
    }


    /**
     * Starts the async result timeout for [channelId].
     */
    internal fun startAsyncTimeout(channelId: String) {
        // One-minute guard for a reply the server finishes asynchronously. When it fires, the turn
        // flags are cleared first, even with no view, so later sends are not queued behind a turn
        // that will never end.
        viewModel.startAsyncTimeout(ASYNC_COMPLETION_TIMEOUT_MS) {
            // Release the active turn before recovering the UI.
            viewModel.turnInFlight = false
            viewModel.settleTurnOnTypewriterIdle = false
            // Fire a graceful recovery message on timeout so the UI doesn't
            // spin forever.
            if (isAdded && view != null) {
                // Shows the timeout hint through the same path as a lost keep-alive connection,
                // which pulls the latest page so a reply that did arrive is still shown.
                handleKeepAliveInterrupted(channelId, R.string.async_result_timeout)
            }
        }
    }

    /**
     * Acts only while the stream is still subscribed to channelId, so a late timeout for a
     * conversation the user left does nothing.
     */
    private fun handleKeepAliveInterrupted(channelId: String, hintResId: Int) {
        if (!isAdded || view == null) return
        val activeWait = viewModel.subscribedChannelId == channelId
        if (!activeWait) return
        // Order matters: the wait UI is removed and the stream stopped, the user is told, the
        // latest page is reconciled to show whatever the server stored, and only then is the turn
        // released so queued messages can send.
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
        // A blank stored id counts as absent. A new id is persisted before the request is built,
        // so cache, retry bookkeeping and the stream all use the same channel.
        return ensureChannelId()?.takeIf { it.isNotBlank() } ?: ChatConversationRepository.newChannelId().also {
            persistChannelId(it)
        }
    }

    fun requestNewSession() {
        // Busy states block this before the draft prompt. Confirming the prompt opens a blank
        // conversation and shows a toast.
        if (!allowConversationNavigation()) return
        confirmDraftBeforeConversationNavigation(newSession = true) { startNewSession() }
    }

    fun requestHistoryConversation(channelId: String) {
        // Opening the conversation already shown does nothing.
        if (!allowConversationNavigation() || channelId == getCurrentChannelId()) return
        val cardId = anchoredCardId
        // Unanchored screens only need the draft check. Anchored screens must first prove the
        // target belongs to the anchored card.
        if (cardId == null) {
            confirmDraftBeforeConversationNavigation(newSession = false) {
                switchToConversation(channelId)
            }
            return
        }
        // The account token is captured before the suspend lookups, so if the signed-in account
        // changes meanwhile, the switch is dropped.
        val gate = com.bravavio.aiows.android.auth.AccountEpochGates.get(requireContext())
        val owner = gate.snapshot().ownerFingerprint ?: return
        val token = gate.capture(owner) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val repository = viewModel.conversations ?: return@launch
            // Looked up by id first, then in the card's active list, so a conversation not yet in
            // the local store can still be matched.
            val target = repository.findByChannelId(channelId)
                ?: repository.loadActive(cardId = cardId).items.firstOrNull { it.channelId == channelId }
            // Refused when the account changed, the anchor changed, the target is unknown, belongs
            // to another card, or is in trash.
            if (!gate.isTokenValid(token) || anchoredCardId != cardId || target == null || target.cardId != cardId || target.deletedAt != null) return@launch
            // Checked again because recording or a turn may have started during the lookup.
            if (allowConversationNavigation()) {
                confirmDraftBeforeConversationNavigation(newSession = false) { switchToConversation(channelId) }
            }
        }
    }

    fun allowConversationNavigation(): Boolean {
        // Returns false quietly before the view or ViewModel exists, so early calls neither
        // navigate nor toast.
        if (view == null || !isAdded || !this::viewModel.isInitialized) return false
        val recordingBlocked = isRecordingInProgress()
        // Any of these would have its result land in the wrong conversation after a switch: an
        // active recording, a recording awaiting its result, recognition, a history load, or a
        // turn in flight.
        val blocked = recordingBlocked || awaitingVoiceRecordingResult || viewModel.pendingVoiceInput.recognizing || viewModel.isLoadingHistory || viewModel.turnInFlight
        if (!blocked) return true
        // Recording gets its own message. Every other busy state shares the generic busy text.
        ToastHelper.showMessage(requireContext(), if (recordingBlocked) R.string.fig_recents_blocked_recording else R.string.entry_chat_busy)
        return false
    }

    private fun confirmDraftBeforeConversationNavigation(newSession: Boolean, navigate: () -> Unit) {
        // Only one draft dialog at a time. A request while it is open is ignored.
        if (view == null || !isAdded || conversationDraftDialog?.isShowing == true) return
        val draft = mBinding.inputText.text?.toString().orEmpty()
        // A blank draft has nothing to lose, so navigation happens at once.
        if (draft.isBlank()) {
            navigate()
            return
        }
        val gate = com.bravavio.aiows.android.auth.AccountEpochGates.get(requireContext())
        // Needs a signed-in user id to fingerprint. Without one, navigation with a non-blank draft
        // is refused with no message.
        val owner = HybridAuthManager.getInstance(requireContext()).currentUserId
            ?.takeIf { it.isNotBlank() }
            ?.let(com.bravavio.aiows.android.auth.AccountEpochGates::fingerprintFor)
            ?: return
        val token = gate.capture(owner) ?: return
        // The dialog's action re-checks against this, so a conversation change while the dialog is
        // open cancels the pending navigation.
        val originalChannelId = getCurrentChannelId()
        // lateinit so the dismiss listener below can compare against the dialog it belongs to.
        lateinit var dialog: FigDialog
        dialog = FigDialog.Builder(requireContext())
            .setTitle(if (newSession) R.string.new_session_confirm_title else R.string.chat_switch_conversation_title)
            .setMessage(if (newSession) R.string.new_session_confirm_message else R.string.chat_switch_conversation_draft_message)
            .setPrimaryAction(
                if (newSession) R.string.chat_discard_draft_and_start else R.string.chat_discard_draft_and_switch,
                FigDialog.ActionTone.DESTRUCTIVE,
                FigDialog.DismissPolicy.BEFORE_ACTION,
            ) {
                // Re-validated at tap time: view alive, same account, same conversation.
                if (view == null || !isAdded || !gate.isTokenValid(token) || getCurrentChannelId() != originalChannelId) return@setPrimaryAction
                val currentDraft = mBinding.inputText.text?.toString().orEmpty()
                // If the user edited the draft while the dialog was up, the dialog is asked again
                // for the new text instead of discarding input they have not confirmed.
                if (currentDraft == draft) navigate() else confirmDraftBeforeConversationNavigation(newSession, navigate)
            }
            .setSecondaryAction(R.string.cancel)
            .setStackedActions(true)
            .build()
        // Clears the field only if it still points at this dialog, so a newer dialog's reference
        // survives the older one's dismissal.
        dialog.setOnDismissListener { if (conversationDraftDialog === dialog) conversationDraftDialog = null }
        conversationDraftDialog = dialog
        dialog.show()
    }

    /** Resets the chat to a new conversation. */
    fun startNewSession() {
        switchToConversation(null)
        // The toast is shown even when switchToConversation returned early because the view is
        // gone, since requireContext works as long as the fragment is attached.
        Toast.makeText(requireContext(), R.string.new_session_started, Toast.LENGTH_SHORT).show()
    }

    /** Currently bound conversation channel, or null before the view model is ready. */
    fun currentConversationId(): String? =
        if (this::viewModel.isInitialized) getCurrentChannelId() else null

    private fun applyHostSearchIntents() {
        // Only a ChatHostActivity carries these extras. Any other host leaves the defaults.
        val activity = activity as? ChatHostActivity ?: return
        // The host's initial channel is used only if no channel was resolved yet, so a restored or
        // already chosen conversation is not overridden.
        if (!viewModel.channelResolved) {
            activity.getInitialChannelId()?.takeIf { it.isNotBlank() }?.let { channelId ->
                presetConversation(channelId)
            }
        }
        // Opening search without a query stores an empty pending query, which
        // consumePendingInChatSearch turns into an empty search session.
        if (activity.consumeInitialSearchOpen()) {
            pendingInChatSearch = ""
        }
        // A non-blank query replaces the empty one set just above.
        activity.getInitialSearchQuery()?.takeIf { it.isNotBlank() }?.let(::requestInChatSearch)
        // Prefill only fills an empty composer, so it never overwrites a draft.
        activity.getPrefillText()?.takeIf { it.isNotBlank() }?.let { text ->
            if (mBinding.inputText.text.isNullOrEmpty()) prefillInput(text)
        }
    }

    private fun presetConversation(channelId: String) {
        // Ignored before the ViewModel exists or for a blank id.
        if (!this::viewModel.isInitialized || channelId.isBlank()) return
        // Bumped so work started for the previous conversation is seen as stale.
        conversationGeneration++
        setCurrentChannelId(channelId)
        // Marks the channel as resolved so loadChatHistoryOnEnter loads this channel instead of
        // looking up the stored one.
        viewModel.channelResolved = true
        if (anchoredCardId == null) ChatChannelStore.put(channelId)
        restoreConversationCardId(channelId)
    }

    private fun requestInChatSearch(query: String) {
        // Blank queries are ignored, so an earlier pending query is kept.
        if (query.isBlank()) return
        pendingInChatSearch = query.trim()
    }

    private fun prefillInput(text: String) {
        if (view == null || !isAdded || text.isBlank()) return
        mBinding.inputText.setText(text)
        mBinding.inputText.setSelection(text.length)
        // The keyboard is requested in a post, after focus and layout settle. The post checks the
        // view again because it may have been destroyed in between.
        mBinding.inputText.post {
            if (view == null || !isAdded) return@post
            mBinding.inputText.requestFocus()
            context?.getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(mBinding.inputText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    internal fun consumePendingInChatSearch() {
        // The query stays pending until the controller exists and search is available, so this can
        // be called repeatedly. It is cleared only once search is actually entered.
        val query = pendingInChatSearch ?: return
        if (view == null || !isAdded) return
        val controller = searchController ?: return
        if (!controller.isSearchAvailable) return
        pendingInChatSearch = null
        controller.enter(query)
    }

    // 当前录音状态的查询方法
    fun isRecordingInProgress(): Boolean {
        // Any exception from the recorder counts as not recording, and a detached fragment never
        // reports recording.
        return if (isAdded) runCatching { mPhoneRecorder.isRecording }.getOrDefault(false) else false
    }

    /** Picks the card_id the chat is scoped to. Precedence order:
     *    1. [anchoredCardId]          — global-search explicit anchor
     *    2. [switchedConversationCardId] — async-resolved card_id for the
     *       conversation the user just opened
     *  Each gate is `null`-aware so the next tier may answer for us. */
    private fun contextCardId(): String? = anchoredCardId ?: switchedConversationCardId

    /** User picked a history channel from the drawer — load its messages. */
    fun switchToConversation(channelId: String?) {
        // Returns before any state change when the view is gone, so a late call cannot clear state
        // the next view depends on.
        if (view == null || !isAdded) {
            return
        }
        // Reopening the current channel is a no-op. null always proceeds, so a new session resets
        // even a chat that is already blank.
        if (channelId != null && channelId == getCurrentChannelId()) {
            return
        }
        // Everything below tears down the old conversation: bump the generation, close search,
        // stop streaming, drop queued sends and citation state, then reset paging.
        conversationGeneration += 1
        adapter.hideLoadingMore()
        searchController?.exit()
        pendingInChatSearch = null
        cancelStreamingState()
        // Messages queued for the old conversation are dropped instead of being sent into the new
        // one.
        viewModel.clearPendingSends()
        viewModel.resetCiteStripper()
        setCurrentChannelId(channelId)
        // Only unanchored screens remember the last conversation, and a blank conversation forgets
        // it.
        if (channelId != null && anchoredCardId == null) {
            ChatChannelStore.put(channelId)
        } else if (channelId == null && anchoredCardId == null) {
            ChatChannelStore.clear()
        }
        // A null cursor with isNoMoreData false means paging has not started yet. The history load
        // sets the real cursor.
        viewModel.currentCursor = null
        viewModel.isNoMoreData = false
        viewModel.hasUserTriggeredPaging = false
        viewModel.isLoadingHistory = false
        viewModel.isLoadingMore = false

        // Cleared and snapshotted before the rebind, so search and the ViewModel never hold the
        // old conversation's rows.
        messages.clear()
        snapshotMessagesFiltered()
        adapter.notifyDataSetChanged()
        // Clears the draft. Callers with a draft went through
        // confirmDraftBeforeConversationNavigation first.
        mBinding.inputText.text?.clear()
        mBinding.chatEmptyPanel.visibility = View.VISIBLE

        // A real channel resolves its card id and loads history. A blank conversation drops the
        // card context and returns to product questions.
        if (channelId != null) {
            restoreConversationCardId(channelId)
            loadChatHistoryOnEnter()
        } else {
            switchedConversationCardId = null
            renderComposerLeadingAction()
            showsProductQuestions = true
        }
        // Rendered now with whatever card context is known. restoreConversationCardId renders
        // again once its lookup finishes.
        renderEmptyGuideSuggestions()
    }

    /** Resolve [channelId]'s card_id via the conversation repository.
     *  Updates [switchedConversationCardId] when the resolution lands
     *  AND the user hasn't switched to a different channel in between (stale
     *  cancellation by channel match), then rebuilds the empty-guide
     *  suggestions so the card-vs-global panel follows the resolved card. */
    private fun restoreConversationCardId(channelId: String) {
        // Cleared at once so anything rendered before the lookup finishes treats the channel as
        // global.
        switchedConversationCardId = null
        if (view == null || !isAdded) return
        viewLifecycleOwner.lifecycleScope.launch {
            val resolved = viewModel.conversations?.findByChannelId(channelId)?.cardId
            // Drops the answer if the user moved to another channel while it was loading.
            if (getCurrentChannelId() != channelId) return@launch
            // An empty card id is stored as null, which means a global conversation.
            switchedConversationCardId = resolved?.takeIf { it.isNotEmpty() }
            renderComposerLeadingAction()
            // Re-render so the product-vs-recordings category panel + empty
            // subtitle flip when cardId arrives for a card-scoped channel.
            renderEmptyGuideSuggestions()
        }
    }

    /**
     * 渲染空状态引导：
     *
     *  1. 无卡片上下文（全局对话）时显示分类按钮（Product questions + Recordings）
     *  2. 问题列表：全局对话下 Product questions 展示整个产品问题池，
     *     Recordings 从全局池随机取 3 条；有卡片上下文时从会议问题池随机取 3 条。
     */
    private fun renderEmptyGuideSuggestions() {
        // Rebuilds the panel from scratch on every call: rows are removed, texts and listeners are
        // set again. Calling it again, after a category tap or once a card id arrives, is how it
        // refreshes.
        val b = mBinding
        val container = b.chatEmptySugList
        container.removeAllViews()

        val inflater = LayoutInflater.from(requireContext())
        // Effective card-id the on-screen chat operates on — a non-blank host
        // recording id takes precedence over [contextCardId].
        val effectiveCardId: String? = ((activity as? ChatHostActivity)?.recordingId)
            ?.takeIf { it.isNotBlank() }
            ?: contextCardId()
        // The host's non-blank recording id wins. Otherwise the anchor or the switched
        // conversation's card decides. No card at all means a global chat.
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
        // Exactly one category button is selected at a time.
        b.chatSuggestionsRecordings.isSelected = !showsProductQuestions
        // Each tap only flips the flag and renders again. The setter replaces the previous
        // listener, so repeated renders do not stack listeners.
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
        // Already laid out with no pending layout means widths are valid now. Otherwise the check
        // waits for the next layout, and the listener removes itself so it runs only once.
        if (cats.isLaidOut && !cats.isLayoutRequested) {
            if (view != null && isAdded) adaptSuggestionCategories()
        } else {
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
            // Global chat with Product selected gets all three product prompts. Global with
            // Recordings gets three of five. A card-scoped chat gets three of six meeting prompts.
            isGlobal && showsProductQuestions -> productSuggestionPool
            isGlobal -> globalSuggestionPool.shuffled().take(3)
            else -> meetingSuggestionPool.shuffled().take(3)
        }

        var row = 0
        for (id in toDisplay) {
            // Example: rows 0, 1 and 2 get icons 0, 1 and 2. A fourth row would reuse icon 0.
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
            // The prompt fills the composer only if the composer is empty or already holds this
            // exact prompt. Otherwise the user's draft stays and the hint is shown.
            view.setOnClickListener {
                val text = getString(id)
                val current = mBinding.inputText.text?.toString().orEmpty()
                if (current.isNotBlank() && current != text) {
                    // Keep the user's draft; show the reminder and scroll it into view.
                    (mBinding.chatSuggestionDraftStatus).visibility = View.VISIBLE
                    val btn = mBinding.chatSuggestionDraftStatus
                    // Before its first layout the hint's size is 0×0, so the on-screen request
                    // waits for layout to get a real rectangle.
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
                    // Filling the composer triggers the text watcher, which turns the right button
                    // into Send through changeStatus.
                    mBinding.chatSuggestionDraftStatus.visibility = View.GONE
                    mBinding.inputText.setText(text)
                    mBinding.inputText.setSelection(text.length)
                    mBinding.inputText.requestFocus()
                }
            }
            // The list was inflated with the container as parent, so its LinearLayout params
            // apply. The margin is set on the item before it is added.
            val lp = view.layoutParams as LinearLayout.LayoutParams
            // 10 dp between rows, none above the first. Example at density 3: a 30 px top margin.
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
        // Needs the container's real width, which is why renderEmptyGuideSuggestions calls it only
        // after layout.
        val b = mBinding
        val container = b.chatSuggestionCategories
        val btns = listOf(
            b.chatSuggestionsProduct,
            b.chatSuggestionsRecordings,
        )

        // Container width minus its horizontal padding, halved = the budget
        // each button gets when the buttons lie side by side.
        val containerW = container.width - container.paddingLeft - container.paddingRight
        // Example: a 360 px container with 16 px padding on each side leaves 328 px, or 164 px per
        // button. A label measuring 150 px with 24 px compound padding needs 174 px, which exceeds
        // 164, so both buttons are stacked.
        val halfW = containerW / 2

        // When one button's measured text exceeds its half, switch to vertical.
        val vertical = btns.any { btn ->
            btn.paint.measureText(btn.text.toString()) +
                btn.compoundPaddingLeft + btn.compoundPaddingRight > halfW
        }
        container.orientation =
            if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Horizontal: zero width with weight 1 splits the row evenly. Vertical: full width with no
        // weight.
        btns.forEach { btn ->
            val lp = btn.layoutParams as LinearLayout.LayoutParams
            lp.width = if (vertical) ViewGroup.LayoutParams.MATCH_PARENT else 0
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.weight = if (vertical) 0f else 1f
            // 4 dp. Side by side, the first button's end margin and the second's start margin add
            // up to an 8 dp gap. Stacked, the second button gets an 8 dp top margin.
            val gap = (4 * resources.displayMetrics.density).toInt()
            lp.marginStart = if (vertical) 0 else (if (btn == btns.last()) gap else 0)
            lp.marginEnd = if (vertical) 0 else (if (btn == btns.first()) gap else 0)
            lp.topMargin = if (vertical && btn == btns.last()) gap * 2 else 0
            btn.layoutParams = lp
        }
    }

    /** 列表有消息时隐藏 empty panel。 */
    private fun updateEmptyPanelVisibility() {
        // Only hides the panel. An empty list does not bring it back, which switchToConversation
        // and addEmptyState do themselves.
        if (view == null || !isAdded) return
        if (messages.isNotEmpty()) {
            val b = mBinding
            if (b.chatEmptyPanel.visibility == View.VISIBLE) {
                b.chatEmptyPanel.visibility = View.GONE
            }
        }
    }

    /**
     * When a failed voice attempt awaits a decision, asks the user to retry the kept recording
     * or discard it. Does nothing if the retry dialog is already on screen.
     */
    private fun promptVoiceRetryIfNeeded() {
        // Nothing to ask unless a failed recording is waiting for the user's decision.
        if (!viewModel.pendingVoiceInput.awaitsDecision) return
        if (voiceRetryDialog?.isShowing == true) return

        val fragment = this
        // Not cancelable, so the dialog closes through one of its two buttons. Retry reuses the
        // kept audio and Discard drops it.
        voiceRetryDialog = FigDialog.Builder(requireContext())
            .setTitle(R.string.chat_voice_retry_title)
            .setMessage(R.string.chat_voice_retry_message)
            .setPrimaryAction(R.string.retry) { fragment.retryVoiceRecognition() }
            .setSecondaryAction(R.string.chat_voice_retry_discard) { fragment.viewModel.pendingVoiceInput.discard() }
            .setCancelable(false)
            .setOnDismissListener { fragment.voiceRetryDialog = null }
            .show()
    }

    /**
     * beginRetryWithOwner returns null when there is no kept recording to retry.
     */
    private fun retryVoiceRecognition() {
        // Retry only while the recording's owner token is still valid; otherwise report the
        // attempt as failed.
        val retry = viewModel.pendingVoiceInput.beginRetryWithOwner() ?: return
        val owner = retry.owner
        if (owner == null || !AccountEpochGates.get(requireContext()).isTokenValid(owner)) {
            viewModel.pendingVoiceInput.onFailed(false)
            return
        }
        // Remember which conversation this retry belongs to.
        voiceConversationGeneration = conversationGeneration
        // Shows the thinking view and sets the busy flag until the engine calls back.
        showLoadingAnimationView()
        // Cancel any recognition still in flight before starting a new one.
        voiceRecognitionDisposable?.dispose()
        //再次请求识别接口
        voiceRecognitionDisposable = mSpeechRecognitionEngine.audioToText(retry.audio, owner)
    }

    fun audioToTextModel(transcript: String) {
        // The busy flag is cleared before the composer is filled.
        viewModel.mCurrentTaskState = false
        // Going back to keyboard mode also stops the recorder through updateCurrentInputModel, and
        // makes the composer visible for the transcript.
        if (isCurrentInputModelVoice()) {
            switchInputModel()
        }
        mBinding.inputText.setText(transcript)
        // Called directly as well, so the Send state holds even when setText produced no change.
        changeStatus(transcript)
    }

    fun changeStatus(text: String?) {
        // status 2 makes the right button send the composer text, status 1 makes it record. The
        // click handler in initListeners reads this value.
        if (!text.isNullOrEmpty()) {
            viewModel.status = 2
            mBinding.rightAudioBtn.setImageResource(R.mipmap.ic_send_btn)
        } else {
            viewModel.status = 1
            mBinding.rightAudioBtn.setImageResource(R.drawable.ic_fig_ai_mic_btn)
        }
    }

    /**
     * Start recording under the current conversation generation. Returns whether the recorder
     * actually started.
     */
    private fun startVoiceRecorderForConversation(): Boolean {
        // The generation is stamped before recording starts, so a switch during the recording
        // makes the result stale.
        voiceConversationGeneration = conversationGeneration
        // false means the recorder did not start, and the caller undoes the recording UI.
        return mPhoneRecorder.startRecorder(requireActivity(), this)
    }

    private fun revertVoiceRecordingUi() {
        // Stops the waveform and puts back the microphone icon after a failed start.
        mBinding.audioAnimation.stopAnimation()
        mBinding.rightAudioBtn.setImageResource(R.mipmap.audio_model)
    }

    override fun initView() {
        // Must be set before addGlobalLayoutListener, which installs its insets listener on this
        // view.
        mRootView = mBinding.main

        // The original top padding is read once. Each insets pass adds the status bar height to
        // this base instead of the current padding, so repeated passes do not grow the padding.
        val basePaddingTop = mBinding.topPanel.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.topPanel) { view, insets ->
            val t = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            view.setPadding(view.paddingLeft, basePaddingTop + t, view.paddingRight, view.paddingBottom)
            // Insets are returned unconsumed so child views still receive them.
            insets
        }

        addGlobalLayoutListener()

        // The adapter and list are built before the listeners, because initListeners registers a
        // data observer on the adapter.
        initViewUI()
        initListeners()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The rest of this method uses `adapter`, a lateinit set in initViewUI, so initView must
        // have run before this point or the access throws.
        super.onViewCreated(view, savedInstanceState)

        // The gift controller is tied to the view lifecycle. Its callback zeroes the quota
        // throttle so a granted gift shows up in the quota guide at once.
        newCustomerGift = NewCustomerGiftController(
            requireActivity(),
            viewLifecycleOwner,
            mBinding.chatGiftEntry,
            true,
            {
                // Reset the throttle so the quota is fetched again right away.
                aiQuotaCheckedAtMs = 0L
                refreshAiQuotaGuide()
            }
        )
        // Registered here and unregistered in onDestroyView, so onAppEvent only runs while a view
        // exists.
        EventBusUtils.register(this)
        // searchController was set in initViewUI, so the back handler is attached to the current
        // view.
        searchController?.attachBackHandler()
        aiShareController = AiShareController(requireContext(), viewLifecycleOwner)

        // HomeViewModel is scoped to the activity and shared with the host. ChatViewModel is
        // scoped to this fragment, so it survives view recreation.
        val factory = HomeViewModelFactory.forContext(requireContext())
        homeViewModel = ViewModelProvider(requireActivity(), factory).get(HomeViewModel::class.java)
        viewModel = ViewModelProvider(this).get(ChatViewModel::class.java)
        viewModel.initCache(requireContext())
        // The anchor card id is the hosting activity's recording id, if it has a non-blank one.
        anchoredCardId = (activity as? ChatHostActivity)?.recordingId?.takeIf { it.isNotBlank() }
        // Rendered after the anchor is known, and again whenever web search or the input mode
        // changes.
        renderComposerLeadingAction()
        // The toggle is stored under "chat_web_search_enabled". isWebSearchEnabled reads it back
        // when rendering and in sendMessage.
        mBinding.chatWebSearch.setOnClickListener {
            val enabled = !isWebSearchEnabled()
            SharedPreferencesUtil.putBoolean("chat_web_search_enabled", enabled)
            renderComposerLeadingAction()
            val message = if (enabled) R.string.chat_web_search_enabled else R.string.chat_web_search_disabled
            ToastHelper.showMessage(requireContext(), message)
        }

        // Needs both viewModel and anchoredCardId, which is why it runs after they are set.
        applyHostSearchIntents()

        // Observers start after host intents, so a channel preset by the host is already in place
        // when the first history load is triggered.
        initViewModelObserve()
        observeStreamEvents()

        //从viewmodel中还原数据
        val restored = viewModel.messages.value
        // Refills from the ViewModel only while the local list is still empty, which is the case
        // for a new view, so no rows are duplicated.
        if (restored.isNotEmpty() && messages.isEmpty()) {
            messages.addAll(restored)
            adapter.notifyDataSetChanged()
            searchController?.onMessagesChanged()
        }
        //还原输入未发的数据
        val pending = viewModel.failedSends.pending(getCurrentChannelId(), viewModel::isRetryScopeCurrent)
        // Re-render when any failed send is not currently being sent.
        if (pending.any { !it.sending }) {
            // applyMessagesDiff adds the failed user bubbles and retry notices missing from the
            // list.
            applyMessagesDiff(messages.toList())
        }

        // Last, so the fixture reply is inserted above any restored rows.
        applyQuotaFixtureIfAny()
    }

    /**
     * If a quota fixture is set and marks chat as exhausted, inserts its server reply at the top
     * and drives the quota upsell for it.
     */
    private fun applyQuotaFixtureIfAny() {
        // Only a fixture that marks chat as exhausted does anything here.
        val fixture = quotaFixture ?: return
        if (!fixture.chatExhausted) return

        // Inserted as the latest row, marked with QUOTA_EXHAUSTED so the adapter can show the
        // upsell on it.
        messages.add(
            0,
            Message.TextMessage(
                null,
                fixture.serverChatReply,
                false,
                terminationReason = ChatTerminationReason.QUOTA_EXHAUSTED,
            ),
        )
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        aiQuotaExhausted = true
        // Marked resolved so ensureQuotaUpsellAction will not replace the fixture's action with a
        // loaded one.
        quotaUpsellActionResolved = true
        applyQuotaUpsellAction(fixture.upsellAction)
    }

    private fun onTerminationReason(reason: ChatTerminationReason?) {
        // A finalized reply with no reason clears the exhausted state. Replies with any other
        // reason leave it as it is.
        when (reason) {
            ChatTerminationReason.QUOTA_EXHAUSTED -> setAiQuotaExhausted(true)
            null -> setAiQuotaExhausted(false)
            else -> {}
        }
    }

    private fun refreshAiQuotaGuide() {
        // Elapsed realtime is used so wall-clock changes do not shorten or stretch the throttle.
        val now = SystemClock.elapsedRealtime()
        if (aiQuotaCheckedAtMs != 0L && now - aiQuotaCheckedAtMs < ChatFragment.AI_QUOTA_FETCH_THROTTLE_MS) return
        // Stamped before the request, so a failed request also waits out the 5-minute window.
        // Errors are ignored.
        aiQuotaCheckedAtMs = now

        val request = QuotaCheckRequest()
        val call = ApiClient.apiService.checkQuota(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (!isAdded || view == null) return@subscribe
                // An unsuccessful response passes null data on, so the reset date and the
                // exhausted flag are judged from null.
                val data = response.data.takeIf { response.success }
                // The reset date is stored before the guide is rendered, because
                // renderAiQuotaGuide reads it through QuotaResetDate.aiChatExhausted.
                QuotaResetDate.remember(requireContext(), data?.resetAt)
                setAiQuotaExhausted(QuotaCheckFacts.isAiChatExhausted(data))
            }, { })
        quotaDisposables.add(call)
    }

    private fun setAiQuotaExhausted(exhausted: Boolean) {
        // Telemetry fires only on the change from not exhausted to exhausted, so a run of
        // exhausted replies reports once.
        val wasExhausted = aiQuotaExhausted
        aiQuotaExhausted = exhausted
        if (exhausted && !wasExhausted) {
            TelemetryReporter.track(
                "quota_exceeded_shown",
                mapOf("quota_type" to "ai", "entry_point" to "ai_chat"),
                PurchaseFlow.start("quota_exceeded")
            )
        }
        // The upsell action is loaded only while exhausted. ensureQuotaUpsellAction itself stops
        // repeat loads.
        if (exhausted) {
            ensureQuotaUpsellAction()
        }
        // Rendered on every call, so clearing the flag hides the guide as well.
        renderAiQuotaGuide()
    }

    /** Resolves the quota-exhausted guide's action, at most once. */
    private fun ensureQuotaUpsellAction() {
        // The flag is set before the async load, so a second caller during the load does not start
        // another one.
        if (quotaUpsellActionResolved) return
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
        // Runs after every diff. Once the action is resolved it returns at once, otherwise it
        // scans for an exhausted reply.
        if (quotaUpsellActionResolved) return
        if (messages.any { message ->
                (message as? Message.TextMessage)?.terminationReason ==
                    ChatTerminationReason.QUOTA_EXHAUSTED
            }) {
            ensureQuotaUpsellAction()
        }
    }

    private fun applyQuotaUpsellAction(action: QuotaUpsellPolicy.Action) {
        // The guide bar and the adapter both show this action. The full rebind is needed because
        // any exhausted reply row may display it.
        quotaUpsellAction = action
        renderAiQuotaGuide()
        adapter.quotaUpsellAction = action
        adapter.notifyDataSetChanged()
    }

    /**
     * Shows the quota-exhausted guide while the AI quota is exhausted, unless the chat search bar
     * is visible, and sets up its action button.
     */
    private fun renderAiQuotaGuide() {
        // Called from async callbacks, so it returns when the view is gone.
        if (view == null) return
        val searchBarVisible = mBinding.chatSearchBar.root.isVisible
        // The search bar takes precedence: while it is visible the guide is hidden even when
        // exhausted.
        val shouldShow = aiQuotaExhausted && !searchBarVisible
        mBinding.chatQuotaGuide.isVisible = shouldShow
        if (shouldShow) {
            mBinding.chatQuotaGuideText.text =
                QuotaResetDate.aiChatExhausted(requireContext())
        }
        // Each action maps to its own button label. HIDDEN hides the button and removes its click
        // handler.
        val ctaLabelRes = when (quotaUpsellAction) {
            QuotaUpsellPolicy.Action.UPGRADE -> R.string.quota_upsell_upgrade
            QuotaUpsellPolicy.Action.CONSULT -> R.string.quota_upsell_consult
            QuotaUpsellPolicy.Action.MANAGE -> R.string.quota_upsell_manage
            QuotaUpsellPolicy.Action.HIDDEN -> null
        }
        if (ctaLabelRes == null) {
            mBinding.chatQuotaGuideAction.isGone = true
            mBinding.chatQuotaGuideAction.setOnClickListener(null)
        } else {
            mBinding.chatQuotaGuideAction.setText(ctaLabelRes)
            mBinding.chatQuotaGuideAction.isVisible = true
            // Every visible action opens the same subscription screen. Only the label differs.
            mBinding.chatQuotaGuideAction.setOnClickListener {
                startActivity(Intent(requireContext(), SubscriptionActivity::class.java))
            }
        }
    }

    /** Clears the list and shows the empty panel when nothing is pending and this is not the first chat. */
    fun addEmptyState() {
        // "is_first_send_chat" defaults to true and is set false on the first send. Before that
        // the list is left as it is, so a first-time user's screen keeps its default state.
        val failedSends = viewModel.failedSends
        // Also skipped while any failed send of this channel is pending, so its bubble and retry
        // notice are not wiped.
        if (failedSends.pending(getCurrentChannelId(), viewModel::isRetryScopeCurrent).isEmpty() &&
            !SharedPreferencesUtil.getBoolean("is_first_send_chat", true)
        ) {
            messages.clear()
            snapshotMessagesFiltered()
            adapter.notifyDataSetChanged()
            mBinding.chatEmptyPanel.isVisible = true
        }
    }

    private fun loadChatHistoryOnEnter() {
        val quotaFixture = quotaFixture
        // An exhausted fixture shows only its own reply, and history is never loaded.
        if (quotaFixture != null && quotaFixture.chatExhausted) return
        if (viewModel.isLoadingHistory) return
        // Set before the launch so a second call, for example from the tab observer, returns
        // early. It is cleared on the no-channel path below or by loadCacheThenServer.
        viewModel.isLoadingHistory = true
        // Captured before the suspend lookup, so a switch during it invalidates the result.
        val isCurrent = historyReadScope()
        viewLifecycleOwner.lifecycleScope.launch {
            val channelId: String?
            if (viewModel.channelResolved) {
                channelId = getCurrentChannelId()
            } else {
                // Only the first load resolves the stored or anchored channel. Later loads use the
                // channel already in the ViewModel.
                channelId = resolveInitialChannelId()
                // Drop the result if this read is no longer the current one.
                if (!isCurrent()) return@launch
                // Marked resolved even when the result is null, so a screen with no conversation
                // does not look it up again.
                viewModel.channelResolved = true
                setCurrentChannelId(channelId)
            }
            // The view can be destroyed during the lookup.
            if (view == null || !isAdded) return@launch
            if (!channelId.isNullOrEmpty()) {
                // Only unanchored screens remember the conversation.
                if (anchoredCardId == null) {
                    ChatChannelStore.put(channelId)
                }
                loadCacheThenServer(channelId)
                return@launch
            }
            // No conversation: the load ends, the loading view hides, and the empty state may be
            // shown.
            viewModel.isLoadingHistory = false
            mBinding.loadingStateView.hide()
            addEmptyState()
        }
    }

    /** Shows cached messages first, then loads history from the server. */
    private fun loadCacheThenServer(channelId: String) {
        // Captured before the cache read so its result can be checked against the conversation on
        // screen.
        val isCurrent = historyReadScope()
        // The callback hops to the UI thread through the activity before touching views.
        viewModel.getCachedMessages(channelId) { cachedMessages ->
            activity?.runOnUiThread {
                if (isViewAlive() && isCurrent()) {
                    if (cachedMessages.isNotEmpty()) {
                        // Cached rows are merged with what is already on screen instead of
                        // replacing it, so rows added in the meantime are kept.
                        val processed = ChatMessageMapper.processMessages(cachedMessages)
                        applyMessagesDiff(MessageListMerger.merge(processed, messages.toList()))
                        // Position 0 is the latest message, at the bottom.
                        mBinding.chatRecyclerView.scrollToPosition(0)
                    } else {
                        // No cache: the loading view stays until the server page arrives.
                        mBinding.loadingStateView.setLoadingText(R.string.loading_data)
                        mBinding.loadingStateView.show()
                    }
                    // Cleared before loadHistoryMsg, which returns at once while the flag is set.
                    viewModel.isLoadingHistory = false
                    loadHistoryMsg()
                }
            }
        }
    }

    /** Shows a retryable failure row when the history page for [channelId] could not be loaded. */
    fun showHistoryHeadFailure(channelId: String) {
        // Not shown while streaming or after a conversation switch.
        if (view == null || !isAdded) return
        if (viewModel.isSseActive || ensureChannelId() != channelId) return
        // Only when the list holds at least one real message.
        val hasContent = messages.any { message ->
            message !is Message.LoadingMore && message !is Message.WaitState &&
                message !is Message.NoMoreDataMessage
        }
        // A list with only placeholder rows gets no failure row.
        if (!hasContent) return
        adapter.showHistoryPageFailure(R.string.fig_note_list_failed) {
            // The retry checks again that the same conversation is still open before loading.
            if (view != null && isAdded && ensureChannelId() == channelId) {
                loadHistoryMsg()
            }
        }
    }

    private fun loadHistoryMsg() {
        // Only one full history load at a time.
        if (viewModel.isLoadingHistory) return
        val isCurrent = historyReadScope()
        val channelId = ensureChannelId()
        if (!channelId.isNullOrEmpty()) {
            // While a stream is active the page is not fetched, because the stream owns the latest
            // rows. Only the loading view is hidden.
            if (viewModel.isSseActive) {
                mBinding.root.postIfViewAlive() {
                    // The post can run after a switch, so it checks the read scope first.
                    if (isCurrent()) {
                        mBinding.loadingStateView.hide()
                    }
                }
                return
            }
            // The anchor is captured now and passed to HistoryLoader together with the read scope,
            // so the load uses this moment's context.
            val anchoredCardId = anchoredCardId
            // Set before the launch so other loads and paging stay out until it finishes.
            viewModel.isLoadingHistory = true
            viewLifecycleOwner.lifecycleScope.launch {
                HistoryLoader(isCurrent, this@ChatFragment, channelId, anchoredCardId)()
            }
            return
        }
        // No channel means nothing to load, so the empty state is shown instead.
        mBinding.root.postIfViewAlive() {
            if (!isCurrent()) return@postIfViewAlive
            mBinding.loadingStateView.hide()
            addEmptyState()
        }
    }

    fun reconcileLatestMessages(force: Boolean = false, onCompleted: (() -> Unit)? = null) {
        // The read scope is captured before any wait so a later switch can be detected.
        val readScope = historyReadScope()
        val channelId = ensureChannelId()
        // No channel or an active stream: nothing to reconcile, and onCompleted still runs.
        if (channelId.isNullOrEmpty() || viewModel.isSseActive) {
            onCompleted?.invoke()
            return
        }
        // Without force, a running load wins and this call is dropped silently. With force it
        // waits and tries again, so onCompleted runs on every forced path.
        if (viewModel.isLoadingHistory) {
            if (!force) return
            viewLifecycleOwner.lifecycleScope.launch {
                // Wait for the running history load, then reconcile again while the read is still valid
                while (viewModel.isLoadingHistory) delay(50L)
                if (readScope()) {
                    reconcileLatestMessages(true, onCompleted)
                } else {
                    onCompleted?.invoke()
                }
            }
            return
        }
        val now = System.currentTimeMillis()
        // Unforced reconciles are throttled to one every two seconds
        if (!force && now - viewModel.lastReconcileTs < 2000L) return
        viewModel.lastReconcileTs = now
        val layoutManager = mBinding.chatRecyclerView.layoutManager as? LinearLayoutManager
        // Positions 0 and 1 count as looking at the latest messages.
        val firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
        // Only reconcile automatically while the newest messages are on screen
        if (!force && firstVisiblePosition > 1) return
        val cardId = anchoredCardId
        // Held for the whole refresh, and the finally block releases it and calls onCompleted even
        // if the refresh throws or is cancelled.
        viewModel.isLoadingHistory = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A scope that went stale before launch skips the refresh but still completes.
                if (readScope()) {
                    ChatFragmentSoftRefreshLatestPage(this@ChatFragment, readScope, channelId, cardId).softRefreshLatestPage()
                }
            } finally {
                viewModel.isLoadingHistory = false
                onCompleted?.invoke()
            }
        }
    }

    private fun initViewModelObserve() {
        // Reloads history on a tab change unless the old index is 0 or the new index is 1, and
        // never while a history load is running.
        homeViewModel?.tabIndex?.observe(viewLifecycleOwner) { (oldIndex, newIndex) ->
            if (oldIndex != 0 && newIndex != 1 && !viewModel.isLoadingHistory) {
                loadChatHistoryOnEnter()
            }
        }
    }

    /**
     * Starts one turn and returns whether the POST was launched. Flow: capture a stream scope,
     * mark the turn in flight, show the wait row, cache the user turn, build or reuse the request,
     * POST it, then subscribe to the reply stream on success. Every failure path ends in
     * settleTurnAndDrain.
     */
    fun sendMsg(
        message: String,
        clientMessageId: String = "msg_${UUID.randomUUID()}",
        clarificationResponse: ClarificationResponse? = null,
        retryRequest: MessageRequest? = null,
        webSearch: Boolean = false,
        expectedRetryScope: SseRequestScope? = null,
    ): Boolean {
        // A retry proceeds only when its scope is still current and the conversation and card
        // context match the original request. Otherwise it is refused before any state changes.
        if (retryRequest != null &&
            (
                expectedRetryScope == null ||
                    !viewModel.isRetryScopeCurrent(expectedRetryScope) ||
                    getCurrentChannelId() != retryRequest.channelId ||
                    contextCardId() != retryRequest.cardId
                )
        ) {
            return false
        }
        // Timing and the done flag are reset for this turn's telemetry.
        answerStartedAtMs = SystemClock.elapsedRealtime()
        answerDoneArrived = false
        val channelId = getOrCreateChannelId()
        // Null when the ViewModel will not open a request, and then nothing is shown or sent.
        val scope = viewModel.captureStreamRequest(requireContext(), channelId, clientMessageId)
            ?: return false
        viewModel.mCurrentTaskState = true
        // Held until settleTurnAndDrain. While it is set, new messages are queued and conversation
        // switches are refused.
        viewModel.turnInFlight = true
        showWaitMessage()
        // The user turn is cached locally with the client message id as its id, before the server
        // answers.
        val localUserMessage = buildLocalChatMessageForCache(clientMessageId, "user", message)
        val requestCardId = contextCardId()
        viewModel.cacheRequestTurn(localUserMessage, scope, requestCardId.orEmpty())
        val cardIdToSend = contextCardId()
        val frozenClarificationResponse = clarificationResponse
        // With web search on, the current card is not cited, though cardId is still sent.
        val currentCard = if (webSearch) null else cardIdToSend
        // A retry resends the original request object unchanged, so its channel, card and
        // citations stay as first sent.
        val request = retryRequest ?: MessageRequest(
            message = message,
            channelId = channelId,
            clientMessageId = clientMessageId,
            cardId = cardIdToSend,
            citations = if (currentCard != null) listOf(currentCard) else null,
            clarificationResponse = frozenClarificationResponse,
            webSearch = webSearch
        )
        // Clarification answers are not tracked for resend. Their failure is reported on the
        // prompt by settleClarificationChoiceAfterFailedPost.
        val trackFailure = request.clarificationResponse == null
        if (trackFailure) {
            viewModel.failedSends.started(scope, request)
            activePostScope = scope
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val sendResult = try {
                viewModel.sendMessage(request, scope)
            } catch (error: Throwable) {
                // Cancellation, for example when the view is destroyed, marks the post interrupted
                // and is rethrown so the coroutine still ends as cancelled.
                if (error is CancellationException) {
                    retirePost(scope)
                    throw error
                }
                if (activePostScope == scope) activePostScope = null
                // A scope that is no longer current means the user moved on, so the error is
                // dropped without touching the UI.
                if (!viewModel.isStreamRequestCurrent(scope)) return@launch
                error.printStackTrace()
                viewModel.mCurrentTaskState = false
                hideLoadingAnimationView()
                viewModel.failedSends.failed(scope, request)
                // Clarification answers get no resend offer: passing null shows the generic
                // unconfirmed notice.
                showSendFailureBubble(request.clientMessageId.takeIf { frozenClarificationResponse == null })
                settleClarificationChoiceAfterFailedPost(frozenClarificationResponse, error)
                settleTurnAndDrain()
                return@launch
            }
            if (activePostScope == scope) activePostScope = null
            if (!viewModel.isStreamRequestCurrent(scope)) return@launch

            if (sendResult.success) {
                val responseClientMessageId = sendResult.data.client_message_id
                // The server must echo the same client message id. A different one is treated as a
                // failed send instead of streaming someone else's reply.
                if (responseClientMessageId != null && responseClientMessageId != clientMessageId) {
                    viewModel.mCurrentTaskState = false
                    hideLoadingAnimationView()
                    viewModel.failedSends.failed(scope, request)
                    showSendFailureBubble(request.clientMessageId.takeIf { frozenClarificationResponse == null })
                    settleTurnAndDrain()
                    return@launch
                }
            }
            Log.i("ChatFragment", "send_msg_response success=${sendResult.success}")
            if (sendResult.success) {
                // Accepting removes the entry from the failed-send store, so no retry notice
                // appears for it.
                viewModel.failedSends.accepted(clientMessageId)
                val returnedChannelId = sendResult.data.channel_id
                // The server may place the message in a different channel, and then the app adopts
                // that channel, which also retires old paging.
                if (!returnedChannelId.isNullOrBlank() && returnedChannelId != channelId) {
                    Log.w("ChatFragment", "channel_id_mismatch")
                    persistChannelId(returnedChannelId)
                }
                val finalChannelId = if (!returnedChannelId.isNullOrBlank()) {
                    returnedChannelId
                } else {
                    channelId
                }
                // The scope is copied with the final channel so stream tickets match the channel
                // now current.
                subscribeToEvents(
                    finalChannelId,
                    sendResult.data.start_seq,
                    clientMessageId,
                    scope.copy(channelId = finalChannelId)
                )
            } else {
                // An unsuccessful response is handled like a failed POST: failure recorded, notice
                // shown, turn released.
                Log.w("ChatFragment", "send_msg_response failed, treat as send failure")
                viewModel.mCurrentTaskState = false
                hideLoadingAnimationView()
                viewModel.failedSends.failed(scope, request)
                showSendFailureBubble(
                    request.clientMessageId.takeIf { frozenClarificationResponse == null }
                )
                settleClarificationChoiceAfterFailedPost(frozenClarificationResponse, null)
                settleTurnAndDrain()
            }
        }
        return true
    }

    fun settleTurnAndDrain() {
        // Read and cleared before reporting, so one answer is reported once.
        val shouldReportAnswer = answerDoneArrived
        answerDoneArrived = false
        // Every turn-ending path calls this. Without it, messages queued during the turn would
        // never be sent.
        viewModel.turnInFlight = false
        viewModel.settleTurnOnTypewriterIdle = false
        if (shouldReportAnswer) {
            reportAiAnswerShown()
        }
        // Sends the next queued message, if any.
        drainPendingSends()
    }

    /**
     * Sends the next message the user queued while a turn was in flight. No-op when the view is
     * gone, a turn is still in flight, or nothing is queued.
     */
    internal fun drainPendingSends() {
        // Also returns while a turn is in flight, so queued messages go out strictly one per turn.
        if (!isAdded || view == null) return
        if (viewModel.turnInFlight) return
        val p = viewModel.dequeuePendingSend() ?: return
        // Close every still-streaming bubble so the drained turn streams into its own new bubble.
        finalizeAllStreamingBubbles()
        viewModel.resetCiteStripper()
        Log.i("ChatFragment", "drain queued message, remaining=${viewModel.getPendingSendCount()}")
        // The queued question was added at the top when it was typed. Moving it to the top now
        // places it directly before its upcoming answer.
        moveQueuedBubbleToLatest(p.clientMessageId)
        // The queued message's own client id and web search choice are reused, so its existing
        // bubble is the one being sent.
        sendMsg(p.text, p.clientMessageId, p.clarificationResponse, webSearch = p.webSearch)
    }

    private fun moveQueuedBubbleToLatest(clientMessageId: String) {
        val oldIndex = messages.indexOfFirst {
            it is Message.SendTextMessage && it.clientMessageId == clientMessageId
        }
        // -1 means not found and 0 means already latest. In both cases nothing moves.
        if (oldIndex <= 0) return
        // Example: bubble at index 2, with the previous answer at 0 and 1. It is removed and
        // reinserted at 0, then reported as a move from 2 to 0.
        val queuedMessage = messages.removeAt(oldIndex)
        messages.add(0, queuedMessage)
        snapshotMessagesFiltered()
        adapter.notifyItemMoved(oldIndex, 0)
    }

    private fun retirePost(scope: SseRequestScope) {
        // Only an interrupted failed-send entry releases the turn, and only if its scope is still
        // the current request.
        if (viewModel.failedSends.interrupted(scope)) {
            if (viewModel.isStreamRequestCurrent(scope)) {
                viewModel.turnInFlight = false
                viewModel.mCurrentTaskState = false
            }
        }
        // Forgotten either way, so the same scope is not retired twice.
        if (activePostScope == scope) activePostScope = null
    }

    /**
     * Manual resend for a failed user bubble: removes its failure notice and re-sends the original
     * request in its retry scope. Does nothing while a turn is in flight.
     */
    internal fun retryFailedSend(clientMessageId: String) {
        if (!isAdded || view == null) return
        // Retries wait for the current turn to end, and the tap does nothing meanwhile.
        if (viewModel.turnInFlight) return
        val expectedChannelId = getCurrentChannelId()
        // The entry must belong to this channel, have a current scope, match the current card
        // context and not be sending already.
        val entry = viewModel.failedSends
            .pending(expectedChannelId, viewModel::isRetryScopeCurrent)
            .firstOrNull {
                it.request.clientMessageId == clientMessageId &&
                    it.request.cardId == contextCardId() && !it.sending
            } ?: return
        // The retry waits for AI consent. Once accepted, the dialog's callback runs this method
        // again from the start.
        if (!AiConsentGate.isAccepted()) {
            // A consent dialog already on screen is not opened twice.
            sendRetryConsentDialog?.takeIf { it.isShowing }?.let { return }
            sendRetryConsentDialog = AiConsentGate.ensureAccepted(requireActivity(), {
                retryFailedSend(clientMessageId)
            })
            return
        }
        // Marks the entry as sending. Null means the store refused the retry, and nothing changes.
        val failed = viewModel.failedSends.beginRetry(
            entry.request.clientMessageId,
            expectedChannelId,
            contextCardId(),
            viewModel.turnInFlight,
            viewModel::isRetryScopeCurrent
        ) ?: return
        // The old retry notice for this message is removed before resending.
        messages.removeAll { it is Message.TextMessage && it.retryClientMessageId == clientMessageId }
        snapshotMessagesFiltered()
        adapter.notifyDataSetChanged()
        // If sendMsg refuses but the scope is still current, the entry is failed again and its
        // notice restored, so the message does not vanish without a trace.
        if (!sendMsg(failed.request.message, failed.request.clientMessageId,
                failed.request.clarificationResponse, failed.request, expectedRetryScope = failed.scope) &&
            viewModel.isRetryScopeCurrent(failed.scope)
        ) {
            viewModel.failedSends.failed(failed.scope, failed.request)
            showSendFailureBubble(failed.request.clientMessageId)
        }
    }

    /**
     * Reports the failed answer and adds a local failure notice at the top of the chat; with
     * [retryClientMessageId] set the notice offers a resend of that message.
     */
    private fun showSendFailureBubble(retryClientMessageId: String? = null) {
        // The notice needs a view. The telemetry below is also skipped without one.
        if (!isAdded || view == null) return
        run {
            // "network" when no network is available, otherwise "unknown".
            val reason = if (NetworkManager.isNetworkAvailable(requireContext())) "unknown" else "network"
            TelemetryReporter.track(
                "ai_answer_failed",
                mapOf("failure_reason" to reason, "can_retry" to "true"),
                objectId = getCurrentChannelId(),
                result = "failed"
            )
            // Timing is cleared so a later success does not report a duration measured from this
            // failed send.
            answerStartedAtMs = 0L
        }
        val text = getString(
            if (retryClientMessageId == null) R.string.chat_reply_unconfirmed
            else R.string.chat_send_retry_notice
        )
        // At most one retry notice per message.
        if (retryClientMessageId?.let { expected ->
                messages.any { it is Message.TextMessage && it.retryClientMessageId == expected }
            } == true) return
        // The generic notice is not stacked when it is already the latest row.
        if (retryClientMessageId == null &&
            messages.firstOrNull()?.let { it is Message.TextMessage && it.isLocalNotice && it.text == text } == true
        ) return
        // Drop the wait-state before inserting the notice at the top.
        hideWaitMessage()
        // Placed as the latest row and scrolled into view.
        messages.add(
            0,
            Message.TextMessage(
                text = text,
                isLocalNotice = true,
                retryClientMessageId = retryClientMessageId
            )
        )
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        mBinding.chatRecyclerView.postIfViewAlive { mBinding.chatRecyclerView.scrollToPosition(0) }
        // The toast shows even when the notice was already present, until one of the early returns
        // above applies.
        Toast.makeText(requireContext(), R.string.server_unable_to_respond, Toast.LENGTH_SHORT).show()
    }

    /**
     * Fires the `ai_answer_shown` success event. `duration_ms` is included only when a start time
     * was recorded; the start time is cleared afterwards.
     */
    private fun reportAiAnswerShown() {
        // Read and cleared together, so the duration is reported once.
        val started = answerStartedAtMs
        answerStartedAtMs = 0L
        // Example: started at 20,000 ms and reported at 23,400 ms gives duration_ms "3400". No
        // start time means the key is left out.
        val props = if (started > 0L) {
            mapOf("duration_ms" to (SystemClock.elapsedRealtime() - started).toString())
        } else {
            emptyMap()
        }
        TelemetryReporter.track(
            "ai_answer_shown", props,
            objectId = getCurrentChannelId(), result = "success"
        )
    }


    /** Thumbs up/down on an AI answer bubble. */
    private fun reportAiFeedback(feedback: String) {
        // feedback is "satisfied" for a like and "dissatisfied" for a submitted dislike.
        // Cancelling feedback sends no event.
        TelemetryReporter.track(
            "ai_feedback_clicked",
            mapOf("feedback" to feedback), objectId = getCurrentChannelId()
        )
    }

    /** Shows the waiting placeholder and scrolls to the latest item. */
    private fun showWaitMessage() {
        // The adapter owns the wait row. Scrolling to 0 keeps it in view at the bottom.
        adapter.addWaitStateView()
        mBinding.chatRecyclerView.postIfViewAlive { mBinding.chatRecyclerView.scrollToPosition(0) }
    }

    /** Removes the waiting placeholder. */
    private fun hideWaitMessage() {
        // The adapter removes its own wait row. Calling this with no wait row shown is harmless to
        // the list order.
        adapter.removeWaitStateView()
    }


    /**
     * Starts the SSE stream for [channel_id] after [afterSeq] and arms the completion watchdog,
     * unless the view model reports that no subscription is needed.
     */
    fun subscribeToEvents(channel_id: String, afterSeq: Long?, clientMessageId: String, scope: SseRequestScope? = null) {
        // The ViewModel can decline, for example when this stream is already running, and then
        // nothing is cancelled or restarted.
        if (!viewModel.shouldSubscribeSse(channel_id, afterSeq, scope)) return
        // With a scope from sendMsg the old stream is cancelled but the execution scope kept.
        // Without one the old scope is retired too.
        cancelStreamingState(retireExecution = scope == null)
        viewModel.startStream(channel_id, afterSeq, scope)
        // The watchdog gets the anchor card so it can settle the turn from the right history if
        // the stream goes quiet.
        viewModel.startCompletionWatchdog(channel_id, clientMessageId, anchoredCardId)
    }

    private fun observeStreamEvents() {
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels all three collectors when the view drops below STARTED and
            // restarts them when it returns.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Recovery and watchdog observers run as child coroutines, while the event
                // observer runs in the block itself. All are cancelled together.
                launch { StreamRecoveryObserver(this@ChatFragment)() }
                launch { WatchdogObserver(this@ChatFragment)() }
                StreamEventObserver(this@ChatFragment)()
            }
        }
    }

    private fun handleCommittedWatchdogSettlement(settlement: CompletionWatchdogSettlement) {
        Log.w("ChatFragment", "completion watchdog settled stream from history: ${settlement.state}")
        hideWaitMessage()
        hideLoadingAnimationView()
        viewModel.mCurrentTaskState = false
        // Only a COMPLETED settlement counts as an answer for telemetry.
        answerDoneArrived = settlement.state == AuthoritativeCompletionState.COMPLETED
        if (settlement.state == AuthoritativeCompletionState.INTERRUPTED) {
            ToastHelper.showMessage(requireContext(), R.string.async_result_timeout)
        }
        // A Versioned or Pending identity means the backend execution can still be followed, so
        // the turn is finished from what the stream already produced.
        val recoveredIngress = settlement.executionTicket?.identity is SseExecutionIdentity.Versioned
            || settlement.executionTicket?.identity is SseExecutionIdentity.Pending
        // Otherwise the stream is stopped, bubbles closed, and the latest page forced in to show
        // whatever the server stored.
        if (!recoveredIngress) {
            cancelStreamingState()
            finalizeAllStreamingBubbles()
            val expectedGeneration = conversationGeneration
            val expectedChannelId = getCurrentChannelId()
            // The turn is released only after the reconcile, and only if the user is still on the
            // same conversation.
            reconcileLatestMessages(force = true) {
                // Ignore the result if the conversation changed while reconciling.
                if (
                    conversationGeneration == expectedGeneration &&
                    getCurrentChannelId() == expectedChannelId
                ) {
                    if (isAdded && view != null) {
                        settleTurnAndDrain()
                    } else {
                        // Without a view only the flags are released, so a later view does not
                        // start with a turn still in flight.
                        viewModel.turnInFlight = false
                        viewModel.settleTurnOnTypewriterIdle = false
                    }
                }
            }
            return
        }
        // The stream is stopped first so no more chunks arrive while the last finalize is applied.
        viewModel.cancelStream()
        // A finalize that already drained is written into its bubble and the stripper is told that
        // turn is done.
        viewModel.consumeDrainedFinalize()?.let { fin ->
            commitFinalizedBubble(fin)
            viewModel.finalizeStripped(fin.turn)
        }
        // If the typewriter still has text queued, settling waits for its idle callback. Otherwise
        // bubbles are closed and the turn settles now.
        if (viewModel.queueDoneWindDownIdle(false)) {
            viewModel.settleTurnOnTypewriterIdle = true
        } else {
            finalizeAllStreamingBubbles()
            settleTurnAndDrain()
        }
    }

    fun handleCompletionWatchdogSettlement(settlement: CompletionWatchdogSettlement) {
        // A settlement for a channel no longer subscribed is ignored.
        if (viewModel.subscribedChannelId != settlement.channelId) return
        // Handled only once the ViewModel commits the settlement's ticket.
        viewModel.commitStreamTicket(settlement.executionTicket) {
            handleCommittedWatchdogSettlement(settlement)
        }
    }

    fun reconcileStreamOnResumeIfStuck() {
        // Runs only when the plain stream ended while the app was in the background, and not when
        // a protected execution is still recovering.
        if (!viewModel.plainStreamTerminated || keepProtectedExecutionRecovering()) return
        if (!isAdded || view == null) return
        Log.i(
            "ChatFragment",
            "resume reconcile: plain stream terminated while backgrounded, healing stuck streaming state"
        )
        // Same teardown as a failed stream, without the failure notice: stop, hide wait UI, close
        // bubbles.
        cancelStreamingState()
        hideWaitMessage()
        hideLoadingAnimationView()
        viewModel.mCurrentTaskState = false
        finalizeAllStreamingBubbles()
        // Zeroed so the reconcile below is not dropped by the 2-second window.
        viewModel.lastReconcileTs = 0L
        reconcileLatestMessages()
        settleTurnAndDrain()
    }

    fun finalizeAllStreamingBubbles() {
        // Clears every streaming flag and rebinds only the rows that changed.
        messages.forEachIndexed { index, msg ->
            if (msg is Message.TextMessage && msg.isStreaming) {
                msg.isStreaming = false
                adapter.notifyItemChanged(index)
            }
        }
    }

    fun handleStreamUiEvent(event: StreamUiEvent) {
        // Every event type carries an optional ticket, extracted once here.
        val ticket = when (event) {
            is StreamUiEvent.Recovery -> event.ticket
            is StreamUiEvent.RawEvent -> event.ticket
            is StreamUiEvent.Closed -> event.ticket
            is StreamUiEvent.Failure -> event.ticket
            is StreamUiEvent.TypewriterChunk -> event.ticket
            is StreamUiEvent.TypewriterIdle -> event.ticket
        }
        // Ticketed events for a channel other than the one on screen are dropped outright.
        if (ticket != null && ticket.scope.channelId != getCurrentChannelId()) return
        // The ViewModel decides whether the ticket is accepted. Accepted events of the current
        // request take the full path.
        viewModel.commitStreamTicket(ticket, true) {
            if (ticket == null || viewModel.isStreamTicketForCurrentRequest(ticket)) {
                handleCommittedStreamUiEvent(event)
            } else {
                // Accepted events from an older request are rerouted as HISTORY, so their final
                // answer is still kept as a plain bubble.
                handleAcceptedHistoryEvent(event, ticket.copy(route = SseEventRoute.HISTORY))
            }
        }
    }

    // Events from a request other than the current one are only kept as history.
    private fun handleAcceptedHistoryEvent(event: StreamUiEvent, ticket: SseEventTicket) {
        // Only "message" raw events and recovery proofs that carry a message reach history. Other
        // events are ignored.
        when (event) {
            is StreamUiEvent.RawEvent -> if (event.eventType == "message") {
                handleStreamEvent(ticket.scope.channelId, event.eventType, event.data, ticket)
            }
            is StreamUiEvent.Recovery -> event.proof.message?.let { answer ->
                appendIndependentSseHistory(
                    MessageFinalize(
                        null,
                        answer.content.text.orEmpty(),
                        answer.content.citations.orEmpty(),
                        answer.message_type ?: answer.content.messageType,
                        messageId = answer.message_id,
                        reasonCode = answer.content.reasonCode,
                        reasonParams = answer.content.reasonParams,
                        answerContent = answer.content.answerContent,
                        taskStatus = answer.content.taskStatus,
                        executionTicket = ticket,
                        webSources = answer.content.webSources.orEmpty()
                    ),
                    null
                )
            }
            else -> Unit
        }
    }

    private fun keepProtectedExecutionRecovering(): Boolean {
        // Recovery is kept alive only while a turn is in flight and the answer ticket is Versioned
        // or Pending.
        val ticket = viewModel.currentStreamAnswerTicket
        val identity = ticket?.identity
        if (!viewModel.turnInFlight ||
            (identity !is SseExecutionIdentity.Versioned &&
                identity !is SseExecutionIdentity.Pending)) {
            return false
        }
        // Acknowledges the transport end so the close or failure is not treated as the end of the
        // turn.
        viewModel.acknowledgeTransportTerminationForRecovery()
        return true
    }

    private fun handleCommittedStreamUiEvent(event: StreamUiEvent) {
        // A close or failure during protected recovery is swallowed here, and recovery finishes
        // the turn instead.
        if ((event is StreamUiEvent.Closed || event is StreamUiEvent.Failure) &&
            keepProtectedExecutionRecovering()) {
            return
        }
        when (event) {
            is StreamUiEvent.Recovery -> handleExecutionRecovery(event)
            is StreamUiEvent.RawEvent -> {
                // Falls back to the subscribed channel for events without a ticket. With neither,
                // the event is dropped.
                val channelId = event.ticket?.scope?.channelId
                    ?: viewModel.subscribedChannelId
                    ?: return
                handleStreamEvent(channelId, event.eventType, event.data, event.ticket)
            }
            is StreamUiEvent.Closed -> {
                val channelId = viewModel.subscribedChannelId ?: return
                // A keep-alive interruption shows the connection-lost hint and reconciles. A plain
                // close just stops streaming and releases the turn.
                when (event.decision) {
                    InterruptDecision.KEEP_ALIVE_INTERRUPTED ->
                        handleKeepAliveInterrupted(channelId, R.string.async_connection_lost)
                    else -> {
                        cancelStreamingState()
                        settleTurnAndDrain()
                    }
                }
            }
            is StreamUiEvent.Failure -> {
                val channelId = viewModel.subscribedChannelId ?: return
                Log.e("ChatFragment", "subscribeToEvents error: ${event.cause}")
                // A keep-alive interruption is handled as above. Any other failure also shows the
                // failure notice and reconciles the latest page before releasing the turn.
                when (event.decision) {
                    InterruptDecision.KEEP_ALIVE_INTERRUPTED ->
                        handleKeepAliveInterrupted(channelId, R.string.async_connection_lost)
                    else -> {
                        hideWaitMessage()
                        viewModel.mCurrentTaskState = false
                        hideLoadingAnimationView()
                        cancelStreamingState()
                        showSendFailureBubble()
                        reconcileLatestMessages()
                        settleTurnAndDrain()
                    }
                }
            }
            is StreamUiEvent.TypewriterChunk -> appendTypewriterChunk(event.text, event.turn, event.ticket)
            is StreamUiEvent.TypewriterIdle -> onTypewriterIdle(event.turn, event.type, event.ticket)
        }
    }

    private fun appendTypewriterChunk(chunk: String, turn: Int?, ticket: SseEventTicket? = null) {
        // Empty chunks are skipped without a rebind.
        if (chunk.isEmpty()) return
        // If no streaming bubble matches the turn and ticket, the chunk is dropped.
        val idx = findStreamingBubbleIndex(turn, ticket)
        if (idx < 0) return
        val msg = messages[idx] as? Message.TextMessage ?: return
        // Appended in place on the shared object, then only that row is rebound.
        msg.text = (msg.text ?: "") + chunk
        adapter.notifyItemChanged(idx)
        maybeScrollToStreamingBubble()
    }

    /**
     * typewriter 空闲回调：按空闲类型收尾对应气泡，必要时结算本轮。
     */
    private fun onTypewriterIdle(turn: Int?, type: IdleType, ticket: SseEventTicket?) {
        when (type) {
            // Commits the finalize the ViewModel held back, if any, once the typewriter has typed
            // everything out.
            IdleType.FinalizeStripping -> {
                val pending = viewModel.consumePendingFinalize()
                if (pending != null) {
                    commitFinalizedBubble(pending)
                    viewModel.finalizeStripped(turn)
                    maybeForceScrollLatestToBottom()
                }
            }
            // Both done variants close the turn's streaming bubble after the stripper records the
            // done.
            IdleType.DoneKeepAliveWindDown,
            IdleType.DoneNonKeepAliveWindDown -> {
                viewModel.doneStripped(turn)
                finalizeStreamingBubbleIfAny(turn, ticket)
                maybeForceScrollLatestToBottom()
            }
        }
        // 需要时在 typewriter 空闲后结算本轮并排空队列
        if (viewModel.settleTurnOnTypewriterIdle) {
            // Set by paths that ended the turn while text was still being typed. Settling here
            // sends queued messages only after the reply is fully shown.
            settleTurnAndDrain()
        }
    }

    private fun handleStreamEvent(channelId: String, eventType: String, data: String, ticket: SseEventTicket? = null) {
        // Events for a channel no longer subscribed are ignored.
        if (viewModel.subscribedChannelId != channelId) {
            return
        }
        // The event is parsed before routing, so history and current paths read the same outcome.
        val outcome = SseStreamHelper.processSingleEvent(
            eventType = eventType,
            data = data,
            transcriptCardContentMode = TranscriptCardContentMode.SUMMARY
        )

        // Transport-level events are not applied to the conversation.
        if (ticket?.route == SseEventRoute.TRANSPORT) {
            // Transport events are not applied to the conversation.
            return
        }
        // History-routed events only append a finished bubble, by message id or persistent
        // sequence, and never touch the current turn.
        if (ticket?.route == SseEventRoute.HISTORY) {
            outcome.messageFinalize?.copy(executionTicket = ticket)?.let { finalize ->
                appendIndependentSseHistory(finalize, outcome.persistentSeq)
            }
            return
        }

        // Removes bubbles left by a different execution before this event's output is applied.
        prepareCurrentExecution(ticket)
        // Any current-request event ends the thinking state.
        viewModel.mCurrentTaskState = false
        if (outcome.shouldHideWaitMessage) {
            hideWaitMessage()
        }
        // Tells other screens through the event bus that card lists changed.
        if (outcome.shouldInvalidateCardLists) {
            EventBusUtils.post(AppEvent.RefreshCardEvent)
        }
        // An error notice from the parser becomes a local notice row, with its text taken from a
        // string resource when one is given.
        val localNotice = outcome.errorNotice?.let { notice ->
            val text = notice.copyRes?.let { getString(it) } ?: notice.fallbackText
            Message.TextMessage(
                text = text,
                isLocalNotice = true, recordTaskStatus = notice.recordTaskStatus
            )
        }
        (outcome.messageToAdd ?: localNotice)?.let { msg ->
            messages.add(0, msg)
            // The outcome's own message wins over the error notice, and only one of them is added.
            snapshotMessagesFiltered()
            adapter.notifyItemInserted(0)
            mBinding.chatRecyclerView.postIfViewAlive {
                mBinding.chatRecyclerView.scrollToPosition(0)
            }
        }
        // Token text goes through the typewriter: the bubble is ensured, the typewriter prepared
        // for this turn, then the delta queued.
        outcome.tokenAppend?.let { token ->
            ensureStreamingBubble(token.turn, ticket)
            viewModel.prepareTypewriter(token.turn, ticket)
            viewModel.enqueueStreamingDelta(token.text)
        }
        outcome.messageFinalize?.copy(executionTicket = ticket)?.let { finalize ->
            if (finalize.messageType == "async_completion") {
                appendAsyncCompletionBubble(finalize)
                viewModel.onSseAsyncCompletionArrived()
                viewModel.cancelAsyncTimeout()
                viewModel.cancelCompletionWatchdog()
                answerDoneArrived = true
                settleTurnAndDrain()
            } else {
                // A normal finalize goes to the merge logic. If the server promised an async
                // completion, the ViewModel is told to keep waiting.
                handleStreamingFinalize(finalize)
                if (finalize.asyncCompletionExpected) {
                    viewModel.onSseAsyncExpected()
                }
            }
        }
        when {
            // On done the ViewModel decides whether the stream stays open for an async reply.
            outcome.isDone -> {
                // Kept alive: the timeout is started once, and the bubble closes when the
                // typewriter idles.
                if (viewModel.onSseDone(outcome.doneFinalStatus)) {
                    Log.d("ChatFragment", "done received but keep SSE alive (awaitingAsync=${viewModel.sseAwaitingAsync}, final_status=${outcome.doneFinalStatus})")
                    if (!viewModel.hasActiveAsyncTimeout) {
                        startAsyncTimeout(channelId)
                    }
                    viewModel.queueDoneWindDownIdle(isKeepAlive = true)
                } else {
                    // Not kept alive: the stream stops and the answer counts as done. Settling
                    // waits for the typewriter if it still has text queued.
                    viewModel.cancelStream()
                    answerDoneArrived = true
                    if (viewModel.queueDoneWindDownIdle(isKeepAlive = false)) {
                        viewModel.settleTurnOnTypewriterIdle = true
                    } else {
                        finalizeAllStreamingBubbles()
                        settleTurnAndDrain()
                    }
                }
            }
        }
    }

    private fun prepareCurrentExecution(ticket: SseEventTicket?) {
        // The ViewModel records the execution first. The cleanup below only runs for Versioned or
        // Pending identities.
        viewModel.prepareStreamExecution(ticket)
        when (ticket?.identity) {
            is SseExecutionIdentity.Versioned,
            is SseExecutionIdentity.Pending -> {
                // Removes text bubbles from a different execution that are still streaming, or
                // unsaved current-route bubbles of this same request scope, so a recovered
                // execution does not show two answers.
                val removed = messages.removeAll { message ->
                    message is Message.TextMessage
                        && (
                            message.isStreaming
                                || (
                                    message.messageId == null
                                        && message.executionTicket?.route == SseEventRoute.CURRENT
                                        && message.executionTicket?.scope == ticket.scope
                                )
                            )
                        && !viewModel.sameStreamExecution(message.executionTicket, ticket)
                }
                // A full rebind, because the removed rows may be anywhere in the list.
                if (removed) {
                    snapshotMessagesFiltered()
                    adapter.notifyDataSetChanged()
                }
            }
            else -> Unit
        }
    }

    /** Show or repair the UI from a backend-owned execution recovery point. */
    private fun handleExecutionRecovery(event: StreamUiEvent.Recovery) {
        // Leftover bubbles of other executions are cleared before the proof is applied.
        prepareCurrentExecution(event.ticket)
        val proof = event.proof
        // A proof that cannot settle the request puts the thinking state back on and waits.
        if (!proof.canSettleRequest) {
            // Processing, or completed without a message yet, means a reply is still coming, so
            // the turn goes back in flight and the wait row shows.
            if (
                proof.status == "processing"
                || (proof.status == "completed" && proof.message == null)
            ) {
                answerDoneArrived = false
                viewModel.settleTurnOnTypewriterIdle = false
                viewModel.turnInFlight = true
                viewModel.mCurrentTaskState = true
                showWaitMessage()
            }
            // An accepted async execution arms the timeout once.
            if (proof.finalStatus == "accepted_async" && !viewModel.hasActiveAsyncTimeout) {
                startAsyncTimeout(event.ticket.scope.channelId)
            }
            return
        }
        // Blank or missing text counts as an error, including when the proof has no message at
        // all.
        val hasAsyncError = proof.message?.content?.text.isNullOrBlank()
        // The proof's message is finalized into the bubble of the same execution, still streaming
        // or not yet saved. That bubble is marked streaming again so the finalize can find it.
        if (proof.message != null) {
            handleStreamingFinalize(
                MessageFinalize(
                    turn = messages
                        .filterIsInstance<Message.TextMessage>()
                        .firstOrNull {
                            viewModel.sameStreamExecution(it.executionTicket, event.ticket)
                                && (it.isStreaming || (it.messageId == null && !it.isLocalNotice))
                        }
                        ?.also { it.isStreaming = true }
                        ?.turn,
                    finalText = proof.message.content?.text.orEmpty(),
                    citations = proof.message.content?.citations.orEmpty(),
                    messageType = proof.message.message_type ?: proof.message.content?.messageType,
                    messageId = proof.message.message_id,
                    reasonCode = proof.message.content?.reasonCode,
                    reasonParams = proof.message.content?.reasonParams,
                    answerContent = proof.message.content?.answerContent,
                    taskStatus = proof.message.content?.taskStatus,
                    executionTicket = event.ticket,
                    webSources = proof.message.content?.webSources.orEmpty()
                )
            )
        }
        hideWaitMessage()
        // A failed execution with no text adds a generic retry notice as the latest row.
        if (proof.status == "failed" && hasAsyncError) {
            messages.add(
                0,
                Message.TextMessage(
                    text = getString(R.string.sse_error_generic_retry),
                    isLocalNotice = true
                )
            )
            snapshotMessagesFiltered()
            adapter.notifyItemInserted(0)
        }
        hideLoadingAnimationView()
        viewModel.mCurrentTaskState = false
        // Only a completed proof with text counts as an answer for telemetry.
        answerDoneArrived = proof.status == "completed" && !hasAsyncError
        viewModel.cancelStream()
        // Settles now, or after the typewriter idles if text is still queued.
        if (viewModel.queueDoneWindDownIdle(isKeepAlive = false)) {
            viewModel.settleTurnOnTypewriterIdle = true
        } else {
            finalizeAllStreamingBubbles()
            settleTurnAndDrain()
        }
    }

    /**
     * Tool-use segments are removed from the display text. The cache below still stores the raw
     * finalText.
     */
    private fun displayTextForFinal(text: String): String =
         ChatMessageMapper.stripToolUseSegments(text)

    /**
     * Inserts a finalized assistant bubble at the top of the list (latest-first)
     * and caches the assistant turn.
     */
    private fun appendAsyncCompletionBubble(fin: MessageFinalize) {
        // Always a new bubble, since the async reply follows an already finished answer. It is
        // also always scrolled to, unlike other finalizes, which follow only when the user is near
        // the bottom.
        val bubble = Message.TextMessage(
            null,
            text = displayTextForFinal(fin.finalText),
            isStreaming = false,
            executionTicket = fin.executionTicket,
            turn = fin.turn,
            citations = fin.citations,
            webSources = fin.webSources,
            messageId = fin.messageId,
            terminationReason = ChatTerminationReason.fromWire(fin.reasonCode),
            recordTaskStatus = fin.recordTaskStatus,
            taskStatus = fin.chatTaskStatus,
            clarificationPrompt = fin.clarificationPrompt,
        )
        messages.add(0, bubble)
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        forceScrollLatestToBottom()
        cacheAssistantTurnOrSkip(fin, "async_completion")
    }

    private fun handleStreamingFinalize(fin: MessageFinalize) {
        // Drop any other TextMessage carrying the same messageId, keeping only the streaming bubble.
        val streamingIdx = findStreamingBubbleIndex(fin.turn, fin.executionTicket)
        // Another bubble with the same messageId, for example one added from history, would show
        // the reply twice.
        if (streamingIdx >= 0 && fin.messageId != null) {
            val duplicates = messages.withIndex()
                .filter { (i, m) -> i != streamingIdx && m is Message.TextMessage && m.messageId == fin.messageId }
                .map { it.index }
            if (duplicates.isNotEmpty()) {
                // Removed from the highest index down so earlier indices stay valid. Example:
                // duplicates at 3 and 5, remove 5 then 3.
                for (i in duplicates.sortedDescending()) {
                    messages.removeAt(i)
                }
                snapshotMessagesFiltered()
                adapter.notifyDataSetChanged()
            }
        }

        // Looked up again because the removals may have shifted the streaming bubble's index.
        val streamIdx = findStreamingBubbleIndex(fin.turn, fin.executionTicket)
        val streamingMsg = if (streamIdx >= 0) messages[streamIdx] as? Message.TextMessage else null
        val rawBuffer = streamingMsg?.text ?: ""

        // The ViewModel picks the outcome. Only Fallback writes the final text from here.
        when (viewModel.handleStreamingFinalize(
            fin = fin,
            rawBuffer = rawBuffer,
            hasStreamingMsg = streamingMsg != null,
        )) {
            is FinalizeOutcome.Discarded -> { /* Discarded → do nothing */ }
            is FinalizeOutcome.DeltaRelay -> { }
            is FinalizeOutcome.Fallback -> {
                // Fallback writes the final text straight into the bubble, or into a new one.
                applyMessageFinalize(fin)
                maybeForceScrollLatestToBottom()
            }
        }
    }

    /**
     * Commits the finalized text and metadata into the streaming bubble of this turn.
     */
    private fun commitFinalizedBubble(fin: MessageFinalize) {
        // Re-mark the not-yet-persisted bubble of this turn and execution as streaming,
        // so the lookup below finds it.
        val streamingTurnBubble = messages
            .filterIsInstance<Message.TextMessage>()
            .firstOrNull {
                // The unsaved, non-notice bubble of this turn and execution, which may already
                // have been closed by a done.
                it.messageId == null && !it.isLocalNotice && it.turn == fin.turn &&
                    viewModel.sameStreamExecution(it.executionTicket, fin.executionTicket)
            }
        // Marked streaming again so findStreamingBubbleIndex below finds it.
        streamingTurnBubble?.isStreaming = true

        val idx = findStreamingBubbleIndex(fin.turn, fin.executionTicket)
        // No matching bubble: applyMessageFinalize inserts one or finds an existing copy.
        if (idx < 0) {
            // No streaming bubble: apply the finalize directly.
            applyMessageFinalize(fin)
            return
        }

        val msg = messages[idx] as? Message.TextMessage ?: return
        val displayText = displayTextForFinal(fin.finalText)
        // A bubble that already shows this exact final state is left untouched, and the message is
        // not cached again.
        if (!msg.isStreaming && msg.text == displayText &&
            msg.recordTaskStatus == fin.recordTaskStatus &&
            msg.taskStatus === fin.chatTaskStatus) {
            return
        }

        // Writing back clears isStreaming = the streaming → committed state transition.
        msg.text = displayText
        msg.citations     = fin.citations
        msg.webSources    = fin.webSources
        msg.isStreaming   = false
        msg.executionTicket = fin.executionTicket
        msg.messageId = fin.messageId
        msg.terminationReason = ChatTerminationReason.fromWire(fin.reasonCode)
        msg.recordTaskStatus  = fin.recordTaskStatus
        msg.taskStatus        = fin.chatTaskStatus
        msg.clarificationPrompt = fin.clarificationPrompt
        adapter.notifyItemChanged(idx)
        // The reply's termination reason can turn the quota guide on or off.
        onTerminationReason(msg.terminationReason)
        // Cached after the bubble is updated. cacheAssistantTurnOrSkip drops replies without a
        // message id.
        cacheAssistantTurnOrSkip(fin, "message")
        // The citation stripper is reset so the next reply starts clean.
        viewModel.resetCiteStripper()
    }

    private fun appendIndependentSseHistory(
        fin: MessageFinalize,
        persistentSeq: Long?,
    ) {
        // A blank id counts as none.
        val messageId = fin.messageId?.takeIf { it.isNotBlank() }
        // Without an id or a sequence a duplicate cannot be detected, so the event is dropped.
        if (messageId == null && persistentSeq == null) return
        // Matched by message id, or else by persistent sequence within the same channel.
        val duplicate = messages.any {
            it is Message.TextMessage && if (messageId != null) {
                it.messageId == messageId
            } else {
                it.sseHistorySeq == persistentSeq &&
                    it.executionTicket?.scope?.channelId == fin.executionTicket?.scope?.channelId
            }
        }
        if (duplicate) return

        // History from another request is added as a finished latest row, with no streaming and no
        // turn.
        messages.add(
            0,
            Message.TextMessage(
                text = displayTextForFinal(fin.finalText),
                sseHistorySeq = persistentSeq,
                executionTicket = fin.executionTicket,
                citations = fin.citations,
                webSources = fin.webSources,
                messageId = messageId,
                terminationReason = ChatTerminationReason.fromWire(fin.reasonCode),
                recordTaskStatus = fin.recordTaskStatus,
                taskStatus = fin.chatTaskStatus,
                clarificationPrompt = fin.clarificationPrompt,
            ),
        )
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        cacheAssistantTurnOrSkip(fin, "independent_history")
    }

    private fun cacheAssistantTurnOrSkip(fin: MessageFinalize, source: String) {
        // A reply without a message id is not cached, only logged.
        val messageId = fin.messageId ?: run {
            Log.w("ChatFragment", "skip cacheOneMessage: $source without message_id (turn=${fin.turn})")
            return
        }
        val finExecution = fin.executionTicket
        // Replies whose ticket is no longer current are not cached.
        if (finExecution != null && !viewModel.isStreamTicketCurrent(finExecution)) return
        // Channel from the ticket first, then the current channel. With neither, the reply is
        // skipped.
        val channelId = finExecution?.scope?.channelId ?: ensureChannelId() ?: run {
            Log.w("ChatFragment", "skip cacheOneMessage: $source without channelId (turn=${fin.turn})")
            return
        }

        // Ticketed replies take user, channel and client message id from the ticket's scope and
        // identity. A Malformed identity leaves the client id null.
        val cacheMsg = buildLocalChatMessageForCache(
            messageId, "assistant", fin.finalText, fin.citations, fin.webSources,
            fin.reasonCode, fin.reasonParams, fin.answerContent, fin.taskStatus,
        ).let { message ->
            finExecution?.let { ticket ->
                message.copy(
                    user_id = ticket.scope.userId,
                    channel_id = ticket.scope.channelId,
                    client_message_id = when (val identity = ticket.identity) {
                        is SseExecutionIdentity.Versioned -> identity.clientMessageId
                        is SseExecutionIdentity.Legacy -> identity.clientMessageId
                        is SseExecutionIdentity.Pending -> identity.clientMessageId
                        SseExecutionIdentity.Malformed -> null
                    },
                )
            } ?: message
        }
        // Ticketed replies are cached through the ticket, others into the current channel.
        finExecution?.let { viewModel.cacheSseMessage(cacheMsg, it) }
            ?: viewModel.cacheOneMessage(cacheMsg, channelId)
    }

    /**
     * True when the list is idle and one of the latest two items is visible.
     */
    private fun shouldAutoFollowLatest(): Boolean {
        val recyclerView = mBinding.chatRecyclerView
        // Never follows while the list is moving, so a fling or drag is not interrupted.
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) return false
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return false
        val first = lm.findFirstVisibleItemPosition()
        // Position 0 or 1 first visible. -1, meaning no visible item, fails.
        return first in 0..<2
    }

    private fun forceScrollLatestToBottom() {
        // Posted so the jump happens after the pending insert is laid out.
        mBinding.chatRecyclerView.postIfViewAlive() {
            val lm = mBinding.chatRecyclerView.layoutManager as? LinearLayoutManager ?: return@postIfViewAlive
            // The latest message sits at position 0.
            lm.scrollToPositionWithOffset(0, 0)
        }
    }

    private fun maybeForceScrollLatestToBottom() {
        // Only when the user is already at the latest rows.
        if (!shouldAutoFollowLatest()) return
        forceScrollLatestToBottom()
    }

    private fun ensureStreamingBubble(turn: Int?, execution: SseEventTicket? = null) {
        // At most one streaming bubble per turn and execution.
        if (findStreamingBubbleIndex(turn, execution) >= 0) return  // already exists → no-op
        // Newly inserted streaming bubble carries this turn and execution ticket.
        val newBubble = Message.TextMessage(
            null,
            text = "",
            isStreaming = true,
            executionTicket = execution,
            turn = turn,
        )
        // The new empty bubble becomes the latest row and receives the typewriter text.
        messages.add(0, newBubble)
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        // Scrolls after layout, and only if the user is near the bottom.
        mBinding.chatRecyclerView.postIfViewAlive() {
            maybeScrollToStreamingBubble()
        }
    }

    /** Finds the streaming bubble that matches both the turn and the execution ticket. */
    private fun findStreamingBubbleIndex(
        turn: Int?,
        ticket: SseEventTicket? = null
    ): Int {
        // Scans from latest to oldest. Rows that are not text messages, such as user bubbles or
        // the wait row, are skipped.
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
        // Nothing happens when no bubble matches.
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
        // Cached first, whichever branch below runs.
        cacheAssistantTurnOrSkip(fin, "message")
        val aggregateFinal = displayTextForFinal(fin.finalText)
        val streamingIdx = findStreamingBubbleIndex(fin.turn, fin.executionTicket)
        // A matching streaming bubble receives the final text and metadata in place.
        if (streamingIdx >= 0) {
            val msg = messages[streamingIdx] as? Message.TextMessage
            if (msg != null) {
                msg.text = aggregateFinal
                msg.citations = fin.citations
                msg.webSources = fin.webSources
                msg.isStreaming = false
                msg.executionTicket = fin.executionTicket
                msg.messageId = fin.messageId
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
        // Otherwise a finished bubble with the same reply is searched, by message id, or by same
        // execution, turn and text, and the statuses must match too.
        val final = messages.indexOfFirst {
            it is Message.TextMessage && !it.isStreaming && (
                if (fin.messageId != null) it.messageId == fin.messageId
                else (viewModel.sameStreamExecution(it.executionTicket, fin.executionTicket) && it.turn != null && it.turn == fin.turn && it.text == aggregateFinal)
                ) && it.recordTaskStatus == fin.recordTaskStatus &&
                it.taskStatus == fin.chatTaskStatus
        }
        // Already present: only the stripper is reset.
        if (final >= 0) {
            viewModel.resetCiteStripper()
            return
        }
        // Not found: a new finished bubble is inserted as the latest row.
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
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        onTerminationReason(ChatTerminationReason.fromWire(fin.reasonCode))
        maybeForceScrollLatestToBottom()
        viewModel.resetCiteStripper()
    }

    /**
     * Only when the user is near the bottom and the list is idle.
     */
    private fun maybeScrollToStreamingBubble() {
        if (!shouldAutoFollowLatest()) return
        val lm = mBinding.chatRecyclerView.layoutManager as? LinearLayoutManager ?: return
        // The latest content sits at adapter position 0.
        lm.scrollToPositionWithOffset(0, 0)
    }

    private fun initListeners() {
        // Tapping anywhere in the input area focuses the field, moves the cursor to the end and
        // asks for the keyboard.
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
                // Each edit updates the right button between Send and microphone.
                changeStatus(s?.toString())
            }
            override fun afterTextChanged(s: Editable?) {
                // An emptied composer hides the keep-your-draft hint.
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
            // The back button closes the host activity.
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
            // The history button shows only when the host has no recording id.
            val canOpenHistory = (activity as? ChatHostActivity)?.getRecordingId().isNullOrBlank()
            mBinding.rightButton.visibility = if (canOpenHistory) View.VISIBLE else View.GONE
        }
        mBinding.rightButton.setImageResource(R.drawable.ic_fig_ai_recents)
        mBinding.rightButton.contentDescription =
            getString(R.string.fig_recents_open)
        ClickEffectUtils.playClickEffect90(mBinding.rightButton)
        // Opens the conversation list through the host, and does nothing under another host.
        mBinding.rightButton.setOnClickListener {
            (activity as? ChatHostActivity)?.openRecents()
        }
        ClickEffectUtils.playClickEffect90(mBinding.chatMoreButton)
        mBinding.chatMoreButton.setOnClickListener { anchor -> showMoreMenu(anchor) }
        renderEmptyGuideSuggestions()
        // Every kind of list change can hide the empty panel once rows exist.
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
            // In Send state the composer text is sent and cleared. Clearing triggers the text
            // watcher, which turns the button back into the microphone.
            if (viewModel.status == 2) {
                sendMessage(mBinding.inputText.text.toString())
                mBinding.inputText.text.clear()
            } else {
                // Without the microphone permission it is requested, and
                // onRequestPermissionsResult continues with clickRecord.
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
                        RECORD_REQUEST_CODE,
                    )
                } else {
                    clickRecord()
                }
            }
        }
        ClickEffectUtils.playClickEffect(mBinding.leftAddFileBtn)
        mBinding.leftAddFileBtn.setOnClickListener {
            // In voice mode this button cancels recording and returns to the keyboard, except
            // while a task is busy. In keyboard mode it only shows that attachments are not
            // supported.
            if (isCurrentInputModelVoice()) {
                if (viewModel.getMCurrentTaskState()) {
                    return@setOnClickListener
                } else {
                    if (mPhoneRecorder.isRecording) {
                        mPhoneRecorder.cancelRecorder()
                    }
                    switchInputModel()
                }
            } else {
                Toast.makeText(requireContext(), R.string.not_support_add_attach, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Request code for the permission request. onRequestPermissionsResult matches it.
     */
    private val RECORD_REQUEST_CODE = 100

    private fun renderComposerLeadingAction() {
        // Voice mode shows the close button and hides web search. Keyboard mode does the opposite.
        val isVoiceMode = isCurrentInputModelVoice()
        mBinding.leftLayout.visibility = View.VISIBLE
        mBinding.leftAddFileBtn.visibility =
            if (isVoiceMode) View.VISIBLE else View.GONE
        mBinding.chatWebSearch.visibility =
            if (isVoiceMode) View.GONE else View.VISIBLE
        // The selected state mirrors the stored web search setting.
        mBinding.chatWebSearch.isSelected = isWebSearchEnabled()
    }

    /**
     * Off by default.
     */
    private fun isWebSearchEnabled(): Boolean =
        SharedPreferencesUtil.getBoolean("chat_web_search_enabled", false)

    fun clickRecord() {
        // A failed recording awaiting a decision is offered for retry before a new recording can
        // start.
        if (!mPhoneRecorder.isRecording &&
            viewModel.pendingVoiceInput.awaitsDecision) {
            promptVoiceRetryIfNeeded()
            return
        }

        // Keyboard mode: the first tap switches to voice, which starts recording, unless a task is
        // busy.
        if (isCurrentInputModelKeyboard()) {
            if (!viewModel.mCurrentTaskState) {
                switchInputModel()
                hideKeyboard(mBinding.inputText)
            }
        } else {
            // Voice mode while recording: the duration is saved and the recorder stopped. The
            // result arrives in onRecorderComplete, and the thinking view shows meanwhile.
            if (mPhoneRecorder.isRecording) {
                viewModel.lastRecorderTime = mBinding.audioAnimation.getRecordingDuration()
                mBinding.audioAnimation.stopAnimation()
                mPhoneRecorder.stopRecorder()
                awaitingVoiceRecordingResult = true
                showLoadingAnimationView()
                mBinding.rightAudioBtn.setImageResource(R.mipmap.audio_model)
            } else if (!viewModel.mCurrentTaskState) {
                viewModel.lastRecorderTime = 0
                mBinding.audioAnimation.startAnimation()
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
        // Only the result of the first permission, microphone, decides.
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
        // Toggles between 1 and 2. Any other value is left unchanged, but the UI is still updated.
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
        // Leaving voice mode stops the recorder and keeps the recorded duration. Entering it
        // starts recording at once.
        when (viewModel.mCurrentInputModel) {
            1 -> {
                mBinding.leftAddFileBtn.setImageResource(R.mipmap.add_file_new)
                mBinding.rightAudioBtn.setImageResource(R.mipmap.audio_model)
                mBinding.inputText.visibility = View.VISIBLE
                mBinding.audioAnimation.visibility = View.GONE
                mBinding.loadingAnimationView.visibility = View.GONE
                viewModel.lastRecorderTime = mBinding.audioAnimation.getRecordingDuration()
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
                // A failed start undoes the waveform and icon.
                if (!startVoiceRecorderForConversation()) {
                    revertVoiceRecordingUi()
                }
            }
        }
        renderComposerLeadingAction()
        // The search affordance follows the input mode, because search is blocked in voice mode.
        searchController?.syncAffordance()
    }

    /**
     * The UI side of sending: adds the user's bubble and then sends or queues it. type 0 is text
     * and type 1 is audio.
     */
    private fun sendMessage(
        msg: String,
        type: Int = 0,
        clarificationResponse: ClarificationResponse? = null,
        isRegeneration: Boolean = false,
    ) {
        // Clarification answers never use web search.
        val webSearch = clarificationResponse == null && isWebSearchEnabled()
        // After the first send, addEmptyState may clear the list.
        SharedPreferencesUtil.putBoolean("is_first_send_chat", false)
        // Regenerated questions get a "regen_" id so they can be told apart from ordinary sends.
        val messageId = if (isRegeneration) {
            "regen_${java.util.UUID.randomUUID()}"
        } else {
            "msg_${java.util.UUID.randomUUID()}"
        }
        when (type) {
            0 -> {
                // The bubble is added at once, even when the send is queued.
                messages.add(0, Message.SendTextMessage(msg, clientMessageId = messageId))
                snapshotMessagesFiltered()
                // A new question closes the other open clarification prompts.
                consumeOtherClarificationChoices(clarificationResponse)
                TelemetryReporter.aiQuestionSent(
                    queryText = msg,
                    entryPoint = if (anchoredCardId != null) "meeting_detail" else "home",
                    hasMeetingAnchor = contextCardId() != null,
                    conversationId = getCurrentChannelId(),
                )
            }

            1 -> {
                val duration = viewModel.lastRecorderTime
                // An audio bubble with the last recorded duration.
                messages.add(0, Message.SendAudioMessage("", msg, duration))
                snapshotMessagesFiltered()
            }
        }
        adapter.notifyItemInserted(0)

        mBinding.chatRecyclerView.postIfViewAlive {
            mBinding.chatRecyclerView.scrollToPosition(0)
        }
        // During a turn the message is queued and drainPendingSends sends it after the turn
        // settles. Otherwise it is sent now.
        if (viewModel.turnInFlight) {
            viewModel.enqueuePendingSend(
                ChatViewModel.PendingSend(
                    text = msg,
                    clientMessageId = messageId,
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

    private fun consumeOtherClarificationChoices(selected: ClarificationResponse?) {
        // Every unconsumed prompt is closed except the one being answered, so stale choices cannot
        // be sent later.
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
        error: Throwable?,
    ) {
        // Finds the prompt this failed answer targeted by assistant message id and clarification
        // id.
        val index = response?.let { target ->
            messages.indexOfFirst { message ->
                val prompt = (message as? Message.TextMessage)?.clarificationPrompt
                prompt?.assistantMessageId == target.assistantMessageId &&
                    prompt?.clarificationId == target.clarificationId
            }
        } ?: return
        if (index < 0) return
        val prompt = (messages[index] as? Message.TextMessage)?.clarificationPrompt ?: return
        // The HTTP status, or null for other errors, decides: permanently invalid prompts are
        // closed with a toast, others are marked failed so they can be chosen again.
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
        // Uses the given view's window token. Safe to call when the keyboard is already hidden.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun initViewUI() {
        mBinding.chatRecyclerView.layoutManager =
            LinearLayoutManager(requireContext()).apply {
                // Reversed layout: index 0, the latest message, is at the bottom. stackFromEnd
                // keeps a short list against the bottom.
                reverseLayout = true
                stackFromEnd = true
            }

        // The adapter gets the same list object, not a copy.
        adapter = ConversationAdapter(
            messages,
            requireContext(),
            object : ITaskAdapter {
                override fun onTodoCardClick() {
                    navigateToTodoList()
                }
            }
        )
        adapter.onCitationClick = { citation -> handleCitationClick(citation) }
        // Resend of a failed bubble goes through retryFailedSend.
        adapter.onRetrySend = {
            if (isAdded) {
                retryFailedSend(it)
            }
        }
        // The adapter changes the list itself in some cases, and this keeps the snapshot current.
        adapter.onMessagesMutated = { snapshotMessagesFiltered() }
        adapter.onCitedPillClick = { citations ->
            RelatedMeetingsSheet.newInstance(citations)
                .apply {
                    setOnItemClickListener { citation -> handleCitationClick(citation) }
                }
                .showSafe(parentFragmentManager, "RelatedMeetingsSheet")
        }
        adapter.onFeedbackClick = { message, target ->
            handleFeedbackClick(message, target)
        }
        adapter.onShareClick = { message ->
            shareAiReply(message)
        }
        // A choice is sent as a new user message that carries the clarification response.
        adapter.onClarificationChoiceClick = setOnClarificationChoiceClick@{ message, choice, optionText ->
            val prompt = message.clarificationPrompt ?: return@setOnClarificationChoiceClick
            sendMessage(
                msg = optionText,
                clarificationResponse = ClarificationResponse(
                    assistantMessageId = prompt.assistantMessageId,
                    clarificationId = prompt.clarificationId,
                    choiceId = choice.choiceId
                )
            )
        }
        adapter.onQuotaUpsellClick = {
            startActivity(Intent(requireContext(), SubscriptionActivity::class.java))
        }
        // Regenerating needs an idle turn.
        adapter.onRegenerateClick = setOnRegenerateClick@{ message ->
            // A turn is still running: show the "thinking" toast instead of regenerating.
            if (!isAdded || viewModel.turnInFlight) {
                if (isAdded) {
                    ToastHelper.showMessage(
                        requireContext(),
                        com.bravavio.aiows.android.R.string.ai_review_thinking
                    )
                }
                return@setOnRegenerateClick
            }
            // Finds the question to resend for this reply. Null means none was found.
            val question = regenerationQuestion(messages, message)
            if (question == null) {
                ToastHelper.showMessage(
                    requireContext(),
                    com.bravavio.aiows.android.R.string.chat_session_err_generic
                )
                return@setOnRegenerateClick
            }
            sendMessage(
                msg = question,
                isRegeneration = true
            )
        }
        mBinding.chatRecyclerView.adapter = adapter
        // Disable change animations and move animations for in-place updates.
        (mBinding.chatRecyclerView.itemAnimator as? SimpleItemAnimator)?.apply {
            supportsChangeAnimations = false
            moveDuration = 0
        }
        mBinding.chatRecyclerView.addItemDecoration(
            VerticalSpaceItemDecoration(12.dpToPx(requireContext()))
        )

        // Users who never sent a message see the empty panel from the start.
        if (SharedPreferencesUtil.getBoolean("is_first_send_chat", true)) {
            mBinding.chatEmptyPanel.visibility = View.VISIBLE
        }

        // The controller shares the list and adapter. It is blocked in voice mode and can load all
        // history through loadAllHistoryForSearch.
        val controller =
            ChatSearchController(
                fragment = this,
                binding = mBinding,
                adapter = adapter,
                messages = messages,
                searchBlocked = {
                    ::viewModel.isInitialized && isCurrentInputModelVoice()
                },
                hasMoreHistory = { hasMoreHistory() },
                loadAllHistory = { loadAllHistoryForSearch() }
            )
        controller.setup()
        searchController = controller

        // The recorder is created here, on first use of the lazy.
        mPhoneRecorder.initPhoneRecorder()

        setupScrollListener()
    }

    // ================================  AI Todo Card  ================================
    private fun navigateToTodoList() {
        // Opens the home activity on its "note" tab.
        startActivity(HomeActivity.navIntent(requireContext(), tabId = "note"))
    }

    private fun clearChatScrollCallbacks() {
        // The pending no-more-data post and the paging listener are removed from the same view
        // that received them, then all three references are cleared.
        val scroll = noMoreDataScroll
        val h = chatScrollHost
        if (scroll != null && h != null) {
            h.removeCallbacks(scroll)
        }
        noMoreDataScroll = null
        val l = chatScrollListener
        if (l != null && h != null) {
            h.removeOnScrollListener(l)
        }
        chatScrollListener = null
        chatScrollHost = null
    }

    internal fun postNoMoreDataScroll(): Runnable? {
        // Nothing is posted unless the view is at least STARTED.
        val owner = viewLifecycleOwnerLiveData.value ?: return null
        if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return null
        val b = mBinding
        val rv = b.chatRecyclerView
        val lifecycleAdapter = adapter
        val lifecycleConversationId = currentConversationId()
        // Any earlier post is removed, so only the latest one runs.
        noMoreDataScroll?.let { chatScrollHost?.removeCallbacks(it) }
        // Assigned after the Runnable exists so the Runnable can compare itself with
        // noMoreDataScroll.
        var scrollTask: Runnable? = null
        val task = Runnable {
            // Ignore stale posts and posts whose view, adapter or conversation has changed.
            if (noMoreDataScroll !== scrollTask) return@Runnable
            noMoreDataScroll = null
            if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                return@Runnable
            }
            if (b.root != view) return@Runnable
            if (adapter !== lifecycleAdapter || rv.adapter !== lifecycleAdapter) {
                return@Runnable
            }
            if (currentConversationId() != lifecycleConversationId) return@Runnable
            // While searching, don't append the "no more data" tail.
            if (searchController?.isActive == true) return@Runnable
            // When paging has ended, the tail row is added and the list scrolls to the last index,
            // which in the reversed layout is the oldest message at the top.
            if (viewModel.isNoMoreData && messages.isNotEmpty()) {
                lifecycleAdapter.addNoMoreDataItemHeaderView()
                rv.smoothScrollToPosition(messages.size - 1)
            }
        }
        scrollTask = task
        noMoreDataScroll = task
        rv.post(task)
        return task
    }

    private fun setupScrollListener() {
        // Any earlier listener is removed first, so only one paging listener exists.
        clearChatScrollCallbacks()
        val owner = viewLifecycleOwner
        val b = mBinding
        chatScrollHost = b.chatRecyclerView
        val listener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
                // The list is reversed, so the top edge holds the oldest messages.
                if (!b.chatRecyclerView.canScrollVertically(-1) && hasMoreHistory()) {
                    loadMoreHistoryMsg()
                }
            }
        }
        chatScrollListener = listener
        b.chatRecyclerView.addOnScrollListener(listener)
    }

    /**
     * Canonicalizes [cursor] for history paging (see [MessageCursorNormalizer]).
     */
    private fun normalizeCursorForRequest(cursor: String?): String? {
        // All paging requests go through this, so the cursor has one canonical form.
        return MessageCursorNormalizer.normalize(cursor)
    }

    internal fun loadMoreHistoryMsg() {
        val owner = viewLifecycleOwner
        owner.lifecycleScope.launch {
            // The spinner row is shown for user-triggered paging.
            fetchMoreHistoryOnce(showSpinner = true)
        }
    }

    /**
     * Single history-page fetch attempt at the current cursor.
     *
     * Sets [ChatViewModel.isLoadingMore] to `true` on entry (after the
     * [ChatViewModel.isLoadingHistory] guard) and clears it in `finally` while the read is still
     * current. A failed page fetch is retried on the same cursor after a fixed delay, and a
     * response without success is treated as a retryable failure.
     */
    private suspend fun fetchMoreHistoryOnce(showSpinner: Boolean): Boolean {
        // One fetch at a time, never during a full history load, and never after the end.
        if (viewModel.isLoadingMore) return false
        if (viewModel.isLoadingHistory) return false
        if (viewModel.isNoMoreData) return false

        // No cursor means there are no further pages.
        val cursorToUse = normalizeCursorForRequest(viewModel.currentCursor) ?: return false
        val currentChannelId = ensureChannelId()?.takeIf { it.isNotEmpty() } ?: return false
        val cardIdFilter = anchoredCardId // anchor-card filter
        // Captured with the generation, so later switches and retirements make this fetch stale.
        val currentScope = historyReadScope()
        val generation = historyWindowGeneration

        viewModel.isLoadingMore = true
        if (showSpinner) adapter.showLoadingMore()

        var attempt = 0
        try {
            while (true) {
                // Checked before each attempt, so a retry loop stops as soon as the user moves on.
                if (!isHistoryReadCurrent(currentScope, generation, this)) return false
                val (response, cardDetails) = try {
                    withContext(Dispatchers.IO) {
                        val pageResponse = viewModel.getHistoryMessageSuspend(
                            cursor = cursorToUse,
                            channelId = currentChannelId,
                            cardId = cardIdFilter
                        )
                        // check throws, so an unsuccessful page takes the same retry path as a
                        // network error.
                        check(pageResponse.success) { "History continuation unavailable" }
                        pageResponse to queryReadCardDetails(pageResponse.data)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    if (!isHistoryReadCurrent(currentScope, generation, this)) return false
                    // Example: attempts 0, 1 and 2 fail and each waits 1 s. Attempt 3 fails with
                    // the budget used up, so the failure row is shown.
                    if (attempt < TRANSIENT_RECONNECT_STILL_DOWN_BUDGET) {
                        attempt += 1
                        delay(SNAPSHOT_TRANSIENT_RETRY_INTERVAL_MS)
                        continue
                    }
                    if (showSpinner) {
                        // Only user-triggered paging shows the failure row. Search loading just
                        // returns false.
                        adapter.showHistoryPageFailure {
                            if (isHistoryReadCurrent(currentScope, generation, this@ChatFragment)) {
                                loadMoreHistoryMsg()
                            }
                        }
                    }
                    e.printStackTrace()
                    return false
                }

                if (!isHistoryReadCurrent(currentScope, generation, this)) return false

                // Skip the writeback while a full history load is in progress.
                if (viewModel.isLoadingHistory) return false

                adapter.hideLoadingMore()
                val nextCursor = response.next_cursor
                viewModel.currentCursor = nextCursor

                val returnedCount = response.data?.size ?: 0
                Log.i(TAG, "load_more_history_success count=$returnedCount hasMore=${response.has_more}")

                // has_more with no cursor still counts as the end.
                if (response.has_more) {
                    viewModel.isNoMoreData = viewModel.currentCursor.isNullOrEmpty()
                } else {
                    viewModel.isNoMoreData = true
                }

                val newMessages = ChatMessageMapper.processMessages(response.data, cardDetails)
                // Older messages are appended at the end, which is the top of the screen.
                val startPosition = messages.size
                messages.addAll(newMessages)
                snapshotMessagesFiltered()
                adapter.notifyItemRangeInserted(startPosition, newMessages.size)

                // The raw page is saved to the channel's cache.
                response.data?.let { viewModel.saveToCache(it, currentChannelId) }
                return true
            }
        } finally {
            // Only restore the loading state if this read is still current.
            if (isHistoryReadCurrent(currentScope, generation, this)) {
                viewModel.isLoadingMore = false
                // The spinner row stays hidden unless a failure row replaced it.
                if (showSpinner && !adapter.hasHistoryPageFailure) adapter.hideLoadingMore()
            }
        }
    }

    /**
     * 为搜索把历史消息逐页加载完。
     * 全部加载完返回 true；某页加载失败或达到页数上限返回 false。
     */
    private suspend fun loadAllHistoryForSearch(): Boolean {
        // Example: with the limit of 50, a conversation needing 60 more pages stops after 50 and
        // search covers only the loaded part.
        var pages = 0
        while (!viewModel.isNoMoreData && viewModel.currentCursor != null) {
            if (pages >= MAX_SEARCH_SCOPE_PAGES) {
                Log.w("ChatFragment", "loadAllHistoryForSearch: 触到 50 页上限，搜索范围按已加载部分算")
                return false
            }
            // Fetches without the spinner row. Any failure stops the loop.
            if (!fetchMoreHistoryOnce(false)) {
                return false
            }
            pages++
        }
        return true
    }

    private fun hasMoreHistory(): Boolean {
        // More history exists while the ViewModel is ready, paging has not ended and a cursor is
        // set.
        return this::viewModel.isInitialized &&
            !viewModel.isNoMoreData &&
            viewModel.currentCursor != null
    }

    /** One history page of [channelId] with the card details its messages cite. */
    internal suspend fun loadHistoryPage(channelId: String, cardId: String?): Pair<HistoryMessageResponse, Map<String, CardVo>> {
        // First page of the channel, with the card details its tool-use messages cite.
        val response = viewModel.getHistoryMessageSuspend(channelId = channelId, cardId = cardId)
        return response to queryReadCardDetails(response.data)
    }

    /**
     * 查询消息中引用的卡片详情：先读本地缓存，缺失的再从仓库拉取（整体 15s 超时），
     * 拉到的结果写回缓存。
     */
    suspend fun queryReadCardDetails(messageList: List<ChatMessage>?): Map<String, CardVo> {
        // Card ids come only from messages whose text parses as a tool-use payload with a card id.
        // Duplicates collapse.
        val cardIds = messageList
            ?.mapNotNull { message -> ChatMessageMapper.parseToolUsePayload(message.content.text)?.cardId }
            ?.toSet()
            ?: emptySet()
        if (cardIds.isEmpty()) return emptyMap()
        // Without a context nothing can be read.
        val appContext = context?.applicationContext ?: return emptyMap()

        val result = LinkedHashMap<String, CardVo>()
        val missing = ArrayList<String>()
        // Cached cards are used as they are. Only the missing ones are fetched.
        for (id in cardIds) {
            val cached = CardDetailCache.load(appContext, id)
            if (cached != null) {
                result[id] = cached
            } else {
                missing.add(id)
            }
        }
        if (missing.isEmpty()) return result

        val repository = CardRepository.getInstance(appContext)
        // Fetched one after another. If all of them together pass 15 s, none of the fetched cards
        // are kept.
        val fetched = withTimeoutOrNull(15000L) {
            missing.map { id -> fetchCardWithTimeout(id, repository) }
        } ?: run {
            Log.w("ChatFragment", "queryReadCardDetails overall 15s timeout \u2014 return cached only")
            emptyList()
        }

        // Failed fetches are dropped. Successful ones are cached for next time.
        val fetchedCards = fetched
            .mapNotNull { (id, card) -> card?.let { id to it } }
            .toMap()
        if (fetchedCards.isNotEmpty()) {
            for (card in fetchedCards.values) {
                CardDetailCache.save(appContext, card)
            }
        }
        result.putAll(fetchedCards)
        return result
    }

    private fun handleFeedbackClick(message: Message.TextMessage, target: AiMessageFeedback) {
        val messageId = message.messageId
        val current = message.feedback
        Log.i(
            "ChatFragment",
            "[表态] 点击 target=$target messageId=$messageId 当前态=$current",
        )
        // Feedback needs a message id, otherwise an error toast is shown.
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
                // Like is shown at once and sent in the background. finishFeedback reverts it on
                // failure.
                reportAiFeedback("satisfied")
                val previous = message.feedback
                applyFeedback(message, AiMessageFeedback.LIKE) // optimistic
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
                // Dislike opens a reason sheet first. The bubble changes only when the sheet is
                // submitted.
                AiFeedbackSheet.newInstance().also { sheet ->
                    sheet.onSubmit = { reason, detail ->
                        reportAiFeedback("dissatisfied")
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
                // Clearing feedback follows the same optimistic pattern.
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

    /** Sends the dislike with its reason and detail, then settles it like the other feedback. */
    private suspend fun sendDislikeFeedback(
        message: Message.TextMessage,
        reason: AiFeedbackReason,
        detail: String?,
        host: ChatFragment,
        previous: AiMessageFeedback,
    ) {
        // A dislike thanks the user on success, unlike like and clear.
        host.finishFeedback(
            message = message,
            previous = previous,
            result = AiFeedbackGateway.submitDislike(message.messageId, reason, detail),
            showThanks = true,
        )
    }

    private fun finishFeedback(
        message: Message.TextMessage,
        previous: AiMessageFeedback,
        result: AiFeedbackResult,
        showThanks: Boolean,
    ) {
        // Failure restores the previous feedback and shows the error text for that result.
        when (result) {
            is AiFeedbackResult.Success -> {
                if (showThanks) {
                    ToastHelper.showMessage(
                        requireContext(),
                        getString(R.string.ai_feedback_thanks),
                    )
                }
            }
            is AiFeedbackResult.Failure -> {
                applyFeedback(message, previous)
                ToastHelper.showMessage(
                    requireContext(),
                    getString(AiFeedbackErrorText.of(result)),
                )
            }
        }
    }

    private fun applyFeedback(message: Message.TextMessage, feedback: AiMessageFeedback) {
        // The object is updated even if it is no longer in the list.
        message.feedback = feedback
        val messageId = message.messageId
        // Found by identity first, so the correct row is rebound.
        var idx = messages.indexOfFirst { it === message }
        if (idx < 0 && !messageId.isNullOrBlank()) {
            // Object-identity lookup can miss (defensive); fall back to messageId.
            idx = messages.indexOfFirst { it is Message.TextMessage && it.messageId == messageId }
            if (idx >= 0) {
                (messages[idx] as Message.TextMessage).feedback = feedback
                Log.w("ChatFragment", "[表态] 对象身份失配，按 messageId 重定位 idx=$idx messageId=$messageId")
            }
        }
        if (idx >= 0) {
            Log.i("ChatFragment", "[表态] 刷新气泡 idx=$idx feedback=$feedback")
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
        // Shares within the current channel. An empty id is passed when none is set.
        val channelId = ensureChannelId().orEmpty()
        viewLifecycleOwner.lifecycleScope.launch {
            ChatFragmentShareAiReply(channelId, this@ChatFragment, anchor).shareAiReply()
        }
    }

    private fun showMoreMenu(anchor: View) {
        // Anchored screens show an action sheet with history, new session, search, share and
        // delete. Other screens use the popup.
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
                            labelRes = R.string.entry_new_session,
                            iconRes = R.drawable.ic_fig_ai_new_chat,
                            onClick = { requestNewSession() },
                        ),
                    )
                    val sc = searchController
                    // Search is offered only when available.
                    if (sc != null && sc.isSearchAvailable) {
                        add(
                            FigActionSheet.Action(
                                labelRes = R.string.chat_more_menu_find,
                                iconRes = R.drawable.ic_fig_chat_menu_search,
                                onClick = { searchController?.enter() },
                            ),
                        )
                    }
                    add(
                        FigActionSheet.Action(
                            labelRes = R.string.ai_feedback_share,
                            iconRes = R.drawable.ic_fig_recording_menu_share,
                            onClick = { shareConversation() },
                        ),
                    )
                    // Delete is offered only when a conversation exists.
                    if (!ensureChannelId().isNullOrBlank()) {
                        add(
                            FigActionSheet.Action(
                                labelRes = R.string.ai_review_move_to_trash,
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
        val popupBinding = PopupChatMoreBinding.inflate(layoutInflater)
        // 212 dp wide. Example at density 3: 636 px.
        val widthPx = (212 * resources.displayMetrics.density).toInt()
        val pw = PopupWindow(popupBinding.root, widthPx, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = 6 * resources.displayMetrics.density
            isOutsideTouchable = true
        }
        val canFind = searchController?.isSearchAvailable == true
        popupBinding.chatMoreFind.visibility = if (canFind) View.VISIBLE else View.GONE
        popupBinding.chatMoreDividerFind.visibility = if (canFind) View.VISIBLE else View.GONE
        popupBinding.chatMoreShare.setOnClickListener {
            pw.dismiss()
            shareConversation()
        }
        popupBinding.chatMoreFind.setOnClickListener {
            pw.dismiss()
            searchController?.enter()
        }
        popupBinding.chatMoreDelete.setOnClickListener {
            pw.dismiss()
            confirmDeleteConversation()
        }
        // The x offset of anchor width minus popup width lines up the right edges. The popup sits
        // 4 dp below the anchor.
        pw.showAsDropDown(
            anchor,
            anchor.width - widthPx,
            (4 * resources.displayMetrics.density).toInt(),
        )
    }

    private fun shareConversation() {
        val channelId = ensureChannelId()
        if (channelId.isNullOrBlank()) {
            ToastHelper.showMessage(
                requireContext(),
                getString(R.string.ai_share_nothing_to_share)
            )
            return
        }
        // A copy is taken before the suspend call, so later list changes do not affect what is
        // shared.
        val snapshot = messages.toList()
        viewLifecycleOwner.lifecycleScope.launch {
            // Uses the stored title, or a default when none is set.
            val title = viewModel.conversations?.findByChannelId(channelId)?.title
                ?.takeIf { it.isNotBlank() }
                ?: getString(R.string.ai_share_default_conversation_title)
            aiShareController?.shareConversation(channelId, title, snapshot)
        }
    }

    private fun confirmDeleteConversation() {
        // Refused while busy, like navigation.
        if (!allowConversationNavigation()) return
        val channelId = ensureChannelId()
        // No conversation: a toast, then a reset to a blank chat.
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
                // Deleting runs in the view's lifecycle scope and stops if the view is destroyed.
                viewLifecycleOwner.lifecycleScope.launch {
                    deleteConversation(channelId)
                }
            }
            .show()
    }

    /** Moves [channelId] to the trash; once done the screen switches to a blank conversation. */
    private suspend fun deleteConversation(channelId: String) {
        val repository = viewModel.conversations ?: return
        // On success the screen moves to a blank conversation. On failure a toast shows the
        // reason.
        when (val result = repository.trash(channelId)) {
            is ChatConversationRepository.OpResult.Success -> switchToConversation(null)
            is ChatConversationRepository.OpResult.Failure ->
                ToastHelper.showMessage(requireContext(), ChatSessionErrorText.of(result))
        }
    }

    private fun handleCitationClick(citation: Citation?) {
        val context = requireContext()
        // A blank card id counts as missing.
        val cardId = citation?.cardId?.takeIf { it.isNotBlank() }
        if (citation == null || cardId == null) {
            ToastHelper.showMessage(context, getString(R.string.ai_chat_citation_unavailable))
            return
        }

        // Routed by card type, case-insensitive: transcripts open the meeting, notes the note,
        // facts a dialog. Other types are only logged.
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
        // Opens the meeting detail for the card, passing "cross_meeting_link" as the source.
        startActivity(
            RecordingDetailV3Activity.newInstance(
                context,
                HeraApp.getInstance().userId, null, cardId,
                1,
                "cross_meeting_link"
            )!!
        )
    }

    private fun openFactCitation(cardId: String) {
        val context = requireContext()
        // Needs a signed-in account and a valid token. Otherwise nothing happens.
        val accountId = HybridAuthManager.getInstance(context).currentUserId
            ?.takeIf { it.isNotBlank() }
            ?: return
        val accountGate = AccountEpochGates.get(context)
        val accountToken = accountGate.capture(AccountEpochGates.fingerprintFor(accountId))
            ?: return

        // A previous citation's dialog and load are cancelled first.
        factCitationDialog?.dismiss()
        factCitationJob?.cancel()
        val loadingDialog = FigDialog.Builder(context)
            .setTitle(R.string.ai_chat_reference)
            .setMessage(R.string.loading)
            .setPrimaryAction(R.string.cancel)
            .build()
        factCitationDialog = loadingDialog
        // Dismissing the loading dialog cancels its load, but only if it is still the current one.
        loadingDialog.setOnDismissListener {
            if (factCitationDialog === loadingDialog) {
                factCitationDialog = null
                factCitationJob?.cancel()
            }
        }
        loadingDialog.show()

        factCitationJob = viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { fetchFactResult(cardId, accountToken) }
            // The result is dropped if the loading dialog was dismissed or replaced.
            if (factCitationDialog !== loadingDialog || !loadingDialog.isShowing) {
                return@launch
            }
            factCitationDialog = null
            loadingDialog.dismiss()
            // The result is not shown if the account changed meanwhile.
            if (!accountGate.isTokenValid(accountToken)) return@launch

            val factSuccess = result as? MemoryResult.Success<*>
            // Only a fact with the requested id counts.
            val fact = (factSuccess?.data as? FactBean)
                ?.takeIf { it.factId == cardId }
            val factText = fact?.fact?.takeIf(String::isNotBlank)
            val sourceCardId = fact?.sourceMeeting?.cardId?.takeIf(String::isNotBlank)
            val builder = FigDialog.Builder(context)
                .setTitle(R.string.ai_chat_reference)
                .setSecondaryAction(R.string.ok)
                .setStackedActions(true)
            // The open-source button appears only when both the fact text and its source meeting
            // are known.
            if (factText != null && sourceCardId != null) {
                builder.setPrimaryAction(R.string.ai_chat_open_source_meeting) {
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
        // Large font means a font scale of at least 1.3. Example: at 1.3 and density 3, the
        // minimum height is 132 px.
        val largeFont = resources.configuration.fontScale >= 1.3f
        val desiredMinHeight = if (largeFont) (44 * metrics.density).toInt() else 0
        if (input.minimumHeight != desiredMinHeight) {
            input.minimumHeight = desiredMinHeight
        }
        // Large font with text caps the height by lines: one line with the keyboard up, three
        // without.
        if (largeFont && !input.text.isNullOrEmpty()) {
            val paint = input.paint.fontMetricsInt
            val lineHeight = input.layout?.takeIf { it.lineCount > 0 }?.getLineBottom(0) ?: 0
            val fontLineHeight = max(
                input.lineHeight,
                max(lineHeight, paint.bottom - paint.top)
            )
            // With a large font, allow one line while the keyboard is up and three otherwise.
            val largeFontLimit = if (imeVisible) 1 else 3
            // Example: line height 60 px, 20 px padding in total, keyboard up gives 80 px.
            // Keyboard down gives 200 px.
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
            // Otherwise a line count is used: 5 at normal size, 3 or 1 with a large font.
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

    private fun addGlobalLayoutListener() {
        // 监听 WindowInsets 变化以获取键盘高度
        ViewCompat.setOnApplyWindowInsetsListener(mRootView) { v, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom IME inset is the raw keyboard height.
            val keyboardHeight = imeInsets.bottom
            applyComposerTextBudget(insets.isVisible(WindowInsetsCompat.Type.ime()))

            // 扣除父容器底部 padding，保证键盘高度只反映真正的键盘遮挡
            val parentPaddingBottom = (mRootView.parent as? View)?.paddingBottom ?: 0
            // Example: a 900 px keyboard with 48 px parent bottom padding gives 852 px.
            val adjustedHeight = (keyboardHeight - parentPaddingBottom).coerceAtLeast(0)

            // Acts only when the height changed.
            if (adjustedHeight != lastKeyboardHeight) {
                // 键盘状态发生变化
                lastKeyboardHeight = adjustedHeight

                // 改变底部占位布局高度，键盘关闭时设置为 1 像素（不是 0）
                val bottomSpaceView = mBinding.bottomLayoutSpace
                val bottomSpaceParams = bottomSpaceView.layoutParams
                // 1 px when the keyboard is closed.
                bottomSpaceParams.height = if (adjustedHeight > 0) adjustedHeight else 1
                bottomSpaceView.requestLayout()

                // 仅在键盘真正弹出时兜底滚到底，收起时不自动滚动，也不接管用户正在进行的滑动
                if (adjustedHeight > 0) {
                    val recyclerView = mBinding.chatRecyclerView
                    // A new keyboard appearance allows the jumps below again.
                    userDraggedSinceImeShown = false

                    // 仅在首次插入键盘手势监听，避免重复累加 listener。
                    if (!imeDragWatcherInstalled) {
                        // The drag watcher is added once per view.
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
                        if (searchController?.isActive == true) return
                        // 仅在用户没有拖动且 RecyclerView 当前不处于滚动状态时才触发跳底。
                        if (userDraggedSinceImeShown ||
                            recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE
                        ) return

                        (recyclerView.layoutManager as? LinearLayoutManager)
                            ?.scrollToPositionWithOffset(0, 0)
                    }
                    // One jump after the next layout, then two more after 250 ms and 500 ms while
                    // the keyboard animates. Each is skipped during search, after a drag, or while
                    // the list is moving.
                    recyclerView.doOnNextLayout {
                        scrollToBottomSafely()
                    }
                    // 延迟再兜底两次。
                    recyclerView.postDelayed({ scrollToBottomSafely() }, 250L)
                    recyclerView.postDelayed({ scrollToBottomSafely() }, 500L)
                }
            }

            // Insets are returned so other listeners still get them.
            insets
        }

        // 手动请求一次，确保监听器立即生效
        ViewCompat.requestApplyInsets(mRootView)
    }

    private fun softRefreshLatestPage() {
        // Like a forced reconcile but without waiting. It returns when a load is running.
        val scope = historyReadScope()
        val channelId = ensureChannelId()
        if (channelId.isNullOrEmpty()) {
            return
        }
        if (viewModel.isLoadingHistory) {
            return
        }
        val anchorCardId = anchoredCardId
        viewModel.isLoadingHistory = true
        viewLifecycleOwner.lifecycleScope.launch {
            // The refresh runs with the scope and anchor captured here. Its isLoadingHistory reset
            // is left to the helper.
            ChatFragmentSoftRefreshLatestPage(this@ChatFragment, scope, channelId, anchorCardId).softRefreshLatestPage()
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen returns to keyboard mode, which stops the recorder.
        if (isCurrentInputModelVoice()) {
            switchInputModel()
        }
        // 退到后台 / 切页面时，取消录音并清理标志位。
        mPhoneRecorder.cancelRecorder()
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
        // Search is closed whenever the screen stops.
        searchController?.exit()
    }

    override fun onResume() {
        super.onResume()
        renderComposerLeadingAction()
        // Refreshes the quota only without a fixture.
        quotaFixture ?: refreshAiQuotaGuide()
        // Shows a retry prompt that was held back while not resumed.
        promptVoiceRetryIfNeeded()
    }

    override fun onDestroyView() {
        // Reset so the next view's RecyclerView gets its own drag watcher.
        imeDragWatcherInstalled = false
        // A POST still waiting is marked interrupted.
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
        // Recognition still running for this view is reported undelivered.
        if (viewModel.pendingVoiceInput.recognizing) {
            viewModel.pendingVoiceInput.onUndelivered()
        }
        super.onDestroyView()
        voiceRetryDialog?.dismiss()
        voiceRetryDialog = null
        sendRetryConsentDialog?.dismiss()
        sendRetryConsentDialog = null
        EventBusUtils.unregister(this)
        searchController?.onDestroyView()
        searchController = null
        aiShareController = null
        // Streaming stops with the view. The ViewModel flags are reset below so the next view
        // starts idle.
        cancelStreamingState()
        if (::adapter.isInitialized) {
            adapter.clearPendingCallbacks()
        }
        disposables.clear()
        quotaDisposables.clear()
        viewModel.isLoadingHistory = false
        viewModel.isLoadingMore = false
        viewModel.mCurrentTaskState = false
        viewModel.setInterruptAudioRecord(false)
    }

    /**
     * AppEvent 事件监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppEvent(event: AppEvent) {
        when (event) {
            is AppEvent.RefreshHomeMessageEvent -> {
                // Refreshes the latest page unless a stream is active.
                if (!viewModel.isSseActive) {
                    softRefreshLatestPage()
                }
            }

            // A purchase or a device benefit changed the plan: the quota is read again at once and
            // the quota guide's action is resolved anew.
            is AppEvent.SubscriptionEntitlementActivatedEvent -> {
                // Clears both so the quota and the upsell action are fetched again.
                quotaUpsellActionResolved = false
                aiQuotaCheckedAtMs = 0L
                refreshAiQuotaGuide()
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
        // A result without a valid owner token is dropped.
        if (view == null || !isAdded || owner == null ||
            !AccountEpochGates.get(requireContext()).isTokenValid(owner)
        ) {
            return false
        }
        Log.i(
            TAG,
            "recorder_complete hasFile=${!mp3FilePath.isNullOrBlank()} audioBase64Length=${mp3AudioBase64?.length ?: 0}"
        )
        // Without audio nothing is recognized.
        val audioBase64 = mp3AudioBase64 ?: return false
        awaitingVoiceRecordingResult = false
        // The recording is stored before the generation check, so it is kept even if it will not
        // be delivered.
        viewModel.pendingVoiceInput.onRecorded(audioBase64, owner)
        // 会话代次已变化：本轮结果作废，不派发语音识别。
        if (voiceConversationGeneration != conversationGeneration) {
            viewModel.pendingVoiceInput.onUndelivered()
            return false
        }
        // Any earlier recognition is disposed first.
        voiceRecognitionDisposable?.dispose()
        voiceRecognitionDisposable = mSpeechRecognitionEngine.audioToText(audioBase64, owner)
        return true
    }

    override fun onRecorderError() {
        if (view == null || !isAdded) return
        // The error clears the waiting state and busy flag and returns to keyboard mode.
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
        // created_at and timestamp share one ISO-8601 instant.
        val createAt = Instant.now().toString()
        val userId = HeraApp.getInstance().userId ?: ""
        val channelId = ensureChannelId()
        // client_message_id is set only for user turns. Empty citation and web source lists are
        // stored as null.
        return ChatMessage(
            message_id = messageId,
            user_id = userId,
            sender = role,
            role = role,
            channel_id = channelId,
            client_message_id = messageId.takeIf { role == "user" },
            created_at = createAt,
            content = MessageContent(
                text = content,
                taskStatus = taskStatus,
                citations = citations.ifEmpty { null },
                webSources = webSources.ifEmpty { null },
                reasonCode = reasonCode,
                reasonParams = reasonParams,
                answerContent = answerContent,
            ),
            timestamp = createAt,
        )
    }

    internal fun applyMessagesDiff(newMessages: List<Message>, history: List<ChatMessage> = emptyList()) {
        // Skip while SSE is active or a queued message of the current channel is still sending.
        val posting = viewModel.failedSends.pending(getCurrentChannelId(), viewModel::isRetryScopeCurrent)
        // Skipped while streaming or while a failed message of this channel is being sent.
        val hasSending = posting.any { it.sending }
        if (viewModel.isSseActive || hasSending) return

        // Server history resolves pending failed sends, for example ones the server did receive.
        viewModel.failedSends.resolve(history, getCurrentChannelId(), viewModel::isRetryScopeCurrent)

        val pending = viewModel.failedSends.pending(getCurrentChannelId(), viewModel::isRetryScopeCurrent)
        val pendingIds = pending.map { it.request.clientMessageId }.toSet()
        // Retry notices for messages no longer pending are removed.
        val finalList = newMessages.filter { message ->
            // Drop failed-send notices whose clientMessageId is no longer pending in the store.
            message !is Message.TextMessage ||
                message.retryClientMessageId == null ||
                message.retryClientMessageId in pendingIds
        }.toMutableList().apply {
            pending.forEach { failed ->
                val clientMessageId = failed.request.clientMessageId

                // Each pending message gets its bubble back if it is missing.
                if (none {
                        it is Message.SendTextMessage && it.clientMessageId == clientMessageId
                    }) {
                    add(
                        0,
                        Message.SendTextMessage(
                            text = failed.request.message,
                            clientMessageId = clientMessageId,
                        )
                    )
                }
                // Messages not being sent also get a retry notice, one per message.
                if (!failed.sending) {
                    // Skip if a retry notice for this clientMessageId already exists.
                    if (any { it is Message.TextMessage && it.retryClientMessageId == clientMessageId }) {
                        return@forEach
                    }
                    add(
                        0,
                        Message.TextMessage(
                            text = getString(R.string.chat_send_retry_notice),
                            isLocalNotice = true,
                            retryClientMessageId = clientMessageId,
                        )
                    )

                }
            }
            // Drop the load-more row once the adapter retires a failed history page.
            if (adapter.retireHistoryPageFailure()) {
                // The load-more row is removed when the adapter retires a failed history page.
                removeAll { it is Message.LoadingMore }
            }
        }

        // Use a copy of the current message list as the "old" list so
        // DiffUtil can compute the diff against the new list.
        val diffCb = MessageDiffCallback(messages.toList(), finalList)
        // The old list is a copy because messages is cleared and refilled below; diffing
        // against the live list would compare it with itself after the refill.
        val diffResult = DiffUtil.calculateDiff(diffCb)
        // The list is refilled in place, since the adapter holds this same object.
        messages.run {
            clear(); addAll(finalList)
        }
        snapshotMessagesFiltered()
        diffResult.dispatchUpdatesTo(adapter)
        // New history may contain an exhausted reply that needs the upsell.
        ensureQuotaUpsellForHistory()
    }

    fun showLoadingAnimationView(){
        // Sets the busy flag and replaces the composer with the thinking view.
        viewModel.mCurrentTaskState = true
        mBinding.loadingAnimationView.setLoadingText("AI is currently thinking ...")
        mBinding.loadingAnimationView.visibility = View.VISIBLE
        mBinding.loadingAnimationView.startAnimation()
        mBinding.audioAnimation.visibility = View.GONE
        mBinding.inputText.visibility = View.GONE
    }

    fun hideLoadingAnimationView(){
        // Does not clear the busy flag. Callers clear it themselves.
        mBinding.loadingAnimationView.visibility = View.GONE
        mBinding.loadingAnimationView.stopAnimation()
        // Restores the composer for the current input mode.
        if(viewModel.mCurrentInputModel == 2) {
            mBinding.audioAnimation.visibility = View.VISIBLE
        } else {
            mBinding.audioAnimation.visibility = View.GONE
            mBinding.inputText.visibility = View.VISIBLE
        }
    }

    /**
     * Inflates without attaching, so the base class decides where the root goes.
     */
    override val bindingInflater: (LayoutInflater, ViewGroup?, Bundle?) -> FragmentChatBinding
        get() = { layoutInflater, parent, _ ->
            FragmentChatBinding.inflate(layoutInflater, parent, false)
        }


    override fun onRecorderResult(pcmAudioData: ByteArray, opusAudioData: ByteArray?) {

    }

    override fun onRecorderComplete(mp3FilePath: String?, mp3AudioBase64: String?) {
    }
}
