package com.bravavio.aiows.android.home.view

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseFragment
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.google.IRecorderResult
import com.bravavio.aiows.android.common.google.PhoneRecorder
import com.bravavio.aiows.android.common.google.SpeechRecognitionEngine
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.QuotaCheckFacts
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.network.bean.QuotaCheckRequest
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.gift.NewCustomerGiftController
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import com.bravavio.aiows.android.home.aichat.AiShareController
import com.bravavio.aiows.android.home.aichat.ChatSearchController
import com.bravavio.aiows.android.home.aichat.ChatTerminationReason
import com.bravavio.aiows.android.home.viewmodel.ChatViewModel
import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import com.bravavio.aiows.android.home.viewmodel.HomeViewModelFactory

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class ChatFragment : BaseFragment<FragmentChatBinding>(), IRecorderResult {

    companion object {
        fun newInstance() = ChatFragment()
        private const val AI_QUOTA_FETCH_THROTTLE_MS = 5 * 60 * 1000L
    }

    lateinit var viewModel: ChatViewModel
    private lateinit var mRootView: View

    lateinit var adapter: ConversationAdapter

    private val mSpeechRecognitionEngine: SpeechRecognitionEngine = SpeechRecognitionEngine()
    private val mPhoneRecorder: PhoneRecorder by lazy { PhoneRecorder() }

    private var aiQuotaCheckedAtMs = 0L
    private var aiQuotaExhausted = false
    lateinit var aiShareController: AiShareController
    private var anchoredCardId: String? = null
    private var conversationGeneration = 0L
    private lateinit var homeViewModel: HomeViewModel
    private var newCustomerGift: NewCustomerGiftController? = null
    private var quotaUpsellActionResolved = false
    var searchController: ChatSearchController? = null
    private var voiceConversationGeneration = 0L
    private var voiceRecognitionDisposable: Disposable? = null
    private var voiceRetryDialog: FigDialog? = null
    private val quotaDisposables = CompositeDisposable()

    /**
     * When a failed voice attempt awaits a decision, asks the user to retry the kept recording
     * or discard it. Does nothing if the retry dialog is already on screen.
     */
    private fun promptVoiceRetryIfNeeded() {
        // Only a voice attempt that failed and is still waiting on the user gets the prompt.
        if (!viewModel.pendingVoiceInput.awaitsDecision) return
        // This guard stops a second dialog from stacking when the prompt is triggered again while
        // one is showing.
        if (voiceRetryDialog?.isShowing == true) return

        val fragment = this
        // The dialog cannot be cancelled, so the user has to choose retry or discard. The
        // reference is cleared on dismiss, which allows a later prompt.
        voiceRetryDialog = FigDialog.Builder(requireContext())
            .setTitle(R.string.chat_voice_retry_title)
            .setMessage(R.string.chat_voice_retry_message)
            .setPrimaryAction(R.string.retry) { fragment.retryVoiceRecognition() }
            .setSecondaryAction(R.string.chat_voice_retry_discard) { fragment.viewModel.pendingVoiceInput.discard() }
            .setCancelable(false)
            .setOnDismissListener { fragment.voiceRetryDialog = null }
            .show()
    }

    private fun retryVoiceRecognition() {
        // Retry only while the recording's owner token is still valid; otherwise report the
        // attempt as failed.
        val retry = viewModel.pendingVoiceInput.beginRetryWithOwner() ?: return
        val owner = retry.owner
        // A missing owner or one whose account epoch has moved on counts as a failed retry, which
        // keeps the audio from being sent under a different account.
        if (owner == null || !AccountEpochGates.get(requireContext()).isTokenValid(owner)) {
            viewModel.pendingVoiceInput.onFailed(false)
            return
        }
        // Remember which conversation this retry belongs to.
        voiceConversationGeneration = conversationGeneration
        showLoadingAnimationView()
        // Cancel any recognition still in flight before starting a new one.
        voiceRecognitionDisposable?.dispose()
        //再次请求识别接口
        voiceRecognitionDisposable = mSpeechRecognitionEngine.audioToText(retry.audio, owner)
    }

    fun audioToTextModel(transcript: String) {
        // Voice input leaves voice mode so the transcript appears in the text field and can be
        // edited before sending.
        viewModel.mCurrentTaskState = false
        if (isCurrentInputModelVoice()) {
            switchInputModel()
        }
        mBinding.inputText.setText(transcript)
        changeStatus(transcript)
    }

    fun changeStatus(text: String?) {
        if (!text.isNullOrEmpty()) {
            // Status 2 shows the send button when there is text; status 1 shows the mic when the
            // text is null or empty.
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
        // Recording is tagged with the generation that is current when it starts, the same way a
        // retry is tagged.
        voiceConversationGeneration = conversationGeneration
        return mPhoneRecorder.startRecorder(requireActivity(), this)
    }

    private fun revertVoiceRecordingUi() {
        mBinding.audioAnimation.stopAnimation()
        mBinding.rightAudioBtn.setImageResource(R.mipmap.audio_model)
    }

    override fun initView() {
        mRootView = mBinding.main

        val basePaddingTop = mBinding.topPanel.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.topPanel) { view, insets ->
            val t = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            // The base padding is captured once, which stops insets from piling up each time they
            // are applied again.
            view.setPadding(view.paddingLeft, basePaddingTop + t, view.paddingRight, view.paddingBottom)
            insets
        }

        addGlobalLayoutListener()

        initViewUI()
        initListeners()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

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
        EventBusUtils.register(this)
        searchController?.attachBackHandler()
        aiShareController = AiShareController(requireContext(), viewLifecycleOwner)

        val factory = HomeViewModelFactory.forContext(requireContext())
        homeViewModel = ViewModelProvider(requireActivity(), factory).get(HomeViewModel::class.java)
        viewModel = ViewModelProvider(this).get(ChatViewModel::class.java)
        viewModel.initCache(requireContext())
        // The anchor card id is the hosting activity's recording id, if it has a non-blank one.
        anchoredCardId = (activity as? ChatHostActivity)?.recordingId?.takeIf { it.isNotBlank() }
        renderComposerLeadingAction()
        mBinding.chatWebSearch.setOnClickListener {
            val enabled = !isWebSearchEnabled()
            // The toggle is persisted before re-rendering, so the composer reads the new value.
            SharedPreferencesUtil.putBoolean("chat_web_search_enabled", enabled)
            renderComposerLeadingAction()
            val message = if (enabled) R.string.chat_web_search_enabled else R.string.chat_web_search_disabled
            ToastHelper.showMessage(requireContext(), message)
        }

        applyHostSearchIntents()

        initViewModelObserve()
        observeStreamEvents()

        //从viewmodel中还原数据
        val restored = viewModel.messages.value
        // Restoring only into an empty list keeps messages from being duplicated when the view is
        // recreated but the list survived.
        if (restored.isNotEmpty() && messages.isEmpty()) {
            messages.addAll(restored)
            adapter.notifyDataSetChanged()
            searchController?.onMessagesChanged()
        }
        //还原输入未发的数据
        val pending = viewModel.failedSends.pending(currentChannelId, viewModel::errorMessage)
        // Re-render when any failed send is not currently being sent.
        if (pending.any { !it.sending }) {
            // The diff is applied to a copy so that later edits to the live list do not change the
            // snapshot being compared.
            applyMessagesDiff(messages.toList())
        }

        applyQuotaFixtureIfAny()
    }

    /**
     * If a quota fixture is set and marks chat as exhausted, inserts its server reply at the top
     * and drives the quota upsell for it.
     */
    private fun applyQuotaFixtureIfAny() {
        val fixture = getQuotaFixture() ?: return
        if (!fixture.chatExhausted) return

        // The fixture reply goes at position 0, which is why the adapter is told about a single
        // insert there rather than a full refresh.
        messages.add(
            0,
            Message.TextMessage(
                null,
                fixture.serverChatReply,
                false,
                channelId = "fixture_quota_exhausted",
                terminationReason = ChatTerminationReason.QUOTA_EXHAUSTED,
            ),
        )
        snapshotMessagesFiltered()
        adapter.notifyItemInserted(0)
        aiQuotaExhausted = true
        // The upsell action is marked resolved before the fixture's own action is applied, so it
        // is not looked up again.
        quotaUpsellActionResolved = true
        applyQuotaUpsellAction(fixture.upsellAction)
    }

    private fun onTerminationReason(reason: ChatTerminationReason?) {
        when (reason) {
            // Only QUOTA_EXHAUSTED sets the flag and only a null reason clears it; any other
            // reason leaves it unchanged.
            ChatTerminationReason.QUOTA_EXHAUSTED -> setAiQuotaExhausted(true)
            null -> setAiQuotaExhausted(false)
            else -> {}
        }
    }

    private fun refreshAiQuotaGuide() {
        val now = SystemClock.elapsedRealtime()
        // The throttle is five minutes (5 * 60 * 1000 = 300000 ms) on the elapsed-realtime clock,
        // so device clock changes do not affect it. A stamp of 0 means "never checked" and always
        // lets the fetch through.
        if (aiQuotaCheckedAtMs != 0L && now - aiQuotaCheckedAtMs < ChatFragment.AI_QUOTA_FETCH_THROTTLE_MS) return
        // The stamp is set before the request is made, so a failed request still holds off the
        // next fetch for the full window.
        aiQuotaCheckedAtMs = now

        val request = QuotaCheckRequest()
        val call = ApiClient.apiService.checkQuota(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (!isAdded || view == null) return@subscribe
                // An unsuccessful response is treated like no data, so the reset date is
                // remembered as null and exhaustion is judged from null.
                val data = response.data.takeIf { response.success }
                QuotaResetDate.remember(requireContext(), data?.resetAt)
                setAiQuotaExhausted(QuotaCheckFacts.isAiChatExhausted(data))
            }, { })
        // The subscription is kept so it can be disposed together with the other quota calls.
        quotaDisposables.add(call)
    }

}
