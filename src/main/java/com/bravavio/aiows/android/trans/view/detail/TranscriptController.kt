/*
 * Loads the transcript named by the card's rawTranscriptId, shows its segments in the detail list,
 * mirrors them into the Room cache, and handles speaker renaming, batch speaker saves and playback
 * following. Both network reads (loadTranscript and prepareForEditor) apply a result only while a
 * currency check passes: the visible-read ticket is still accepted, the account snapshot is
 * unchanged and the owner token is still valid. renderSegments is the single place that replaces
 * _transcriptSegments; it then rebuilds the adapter list and the header from that list and from
 * speakersIndex. speakersIndex is merged from card people in onCardFetched and patched locally
 * after each successful save. setup must run before anything touches transcriptPlayer, because the
 * player and all list callbacks are wired there.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.network.VisibleReadSession
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.PersonData
import com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment
import com.bravavio.aiows.android.common.network.bean.VoiceprintEnrollStatus
import com.bravavio.aiows.android.common.network.bean.effectiveSpeakerId
import com.bravavio.aiows.android.common.palette.SpeakerColorAllocator
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.common.view.FigRecordingAudioPlayerView
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.trans.adapter.TranscriptSpeakerAdapter
import com.bravavio.aiows.android.trans.adapter.TranscriptSpeakerVo
import com.bravavio.aiows.android.trans.edit.SpeakerRenameHandler
import com.bravavio.aiows.android.trans.edit.TranscriptEditError
import com.bravavio.aiows.android.trans.edit.messageRes
import com.bravavio.aiows.android.trans.speaker.BatchSpeakerMember
import com.bravavio.aiows.android.trans.speaker.BatchSpeakerRow
import com.bravavio.aiows.android.trans.speaker.BatchSubmitPlan
import com.bravavio.aiows.android.trans.speaker.ContactLinkAction
import com.bravavio.aiows.android.trans.speaker.SpeakerDisplay
import com.bravavio.aiows.android.trans.speaker.SpeakerDisplayPolicy
import com.bravavio.aiows.android.trans.speaker.SpeakerJudgment
import com.bravavio.aiows.android.trans.speaker.SpeakerLabelSource
import com.bravavio.aiows.android.trans.speaker.SpeakerRowKey
import com.bravavio.aiows.android.trans.speaker.applyingSingleSpeakerNameReceipt
import com.bravavio.aiows.android.trans.speaker.applyingSpeakerIdentityReceipt
import com.bravavio.aiows.android.trans.speaker.labelReceiptIdentity
import com.bravavio.aiows.android.trans.speaker.mergeSpeakerJudgments
import com.bravavio.aiows.android.trans.speaker.peopleWithConfirmedSelfLabels
import com.bravavio.aiows.android.trans.speaker.toSpeakerJudgment
import com.bravavio.aiows.android.trans.view.FigEditSpeakersSheet
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.trans.view.SpeakerEditMode
import com.bravavio.aiows.android.trans.view.SpeakerRenameSheet
import com.bravavio.aiows.android.trans.view.SpeakerSuggestion
import com.bravavio.aiows.android.voiceprint.VoiceprintEnrollFeedback
import com.bravavio.aiows.android.voiceprint.VoiceprintFacts
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * 详情页逐字稿控制器：按 rawTranscriptId 读取逐字稿并渲染到列表，负责说话人改名/批量保存、
 * 播放跟随与 Room 缓存写入。读取结果只在当前 display ticket 与账号 epoch 仍有效时生效。
 */
class TranscriptController(
    private val activity: RecordingDetailV3Activity,
    private val binding: ActivityFigRecordingDetailBinding
) {

    /** Activity 级逐字稿 Room 缓存入口。 */
    internal val transCache: TransDatabaseCache get() = activity.transCache

    /**
     * Assigned only in setup; reading transcriptPlayer earlier throws, which is why onPause and
     * onDestroy check isPlayerInitialized first.
     */
    private lateinit var _transcriptPlayer: FigRecordingAudioPlayerView
    internal val transcriptPlayer: FigRecordingAudioPlayerView get() = _transcriptPlayer
    internal val isPlayerInitialized get() = ::_transcriptPlayer.isInitialized
    /**
     * True once the AppBar offset has pushed the header player fully off screen;
     * syncCompactTransportVisibility combines it with the transcript scroll view's visibility.
     */
    private var compactPlayerScrolledOut = false
    /**
     * Keeps the last save toast so that a new save cancels it before showing its own, instead of
     * stacking toasts.
     */
    private var speakerSaveToast: Toast? = null

    internal val speakerAdapter = TranscriptSpeakerAdapter()
    /**
     * Built from the adapter's current list, not from _transcriptSegments, so it reflects what was
     * last submitted to the adapter.
     */
    internal val transcriptBodyTexts: List<String> get() = speakerAdapter.currentList.map { it.bodyText }

    /** 当前渲染的逐字稿段落。 */
    private val _transcriptSegments = mutableListOf<RawTranscriptSegment>()
    /**
     * Returns the backing list itself as a read-only view, so callers see later in-place edits
     * such as the speaker renames applied after a save.
     */
    internal val transcriptSegments: List<RawTranscriptSegment> get() = _transcriptSegments

    /** segment 列表提交完成回调。 */
    internal var onSegmentsRendered: (() -> Unit)? = null

    /** 逐字稿 loading 状态变化回调。 */
    internal var onLoadingChanged: ((Boolean) -> Unit)? = null
    /**
     * The setter notifies onLoadingChanged only on a real change, so repeated true or repeated
     * false assignments fire no callback.
     */
    internal var isTranscriptLoading: Boolean = false
        private set(value) {
            if (field != value) {
                field = value
                onLoadingChanged?.invoke(value)
            }
        }

    /** 编辑准备成功时记录的 data.edit_version。 */
    var preparedEditVersion: String? = null
        /**
         * The prepared* fields form one snapshot written together by prepareForEditor after a
         * successful cache write; prepareForEditor later compares it to decide whether a refetch
         * can be skipped.
         */
        internal set
    /**
     * Cleared together with the owner, segments and edit version in discardReplacedTranscript when
     * the transcript identity changes.
     */
    internal var preparedRawId: String? = null
    internal var preparedOwner: AccountEpochToken? = null
    internal var preparedReadTicket: VisibleReadSession.Ticket? = null
    internal var preparedSegments: List<RawTranscriptSegment>? = null

    internal var pendingSavedTextRawId: String? = null
    internal var pendingSavedTextStart: Long? = null
    internal var pendingSavedTextIndex: Int? = null

    /**
     * The non-blank rawTranscriptId from the last onCardFetched call, or null when that id was
     * blank; prepareForEditor waits until it equals the card's current id.
     */
    private var fetchedRawID: String? = null

    /** 至少处理过一次 onCardFetched。 */
    private var hasFetchedCard: Boolean = false

    /**
     * Tracks which transcript identity is on screen; onFetched reports changes and isCurrent
     * confirms that a loaded id still matches.
     */
    private val transcriptIdentity = TranscriptIdentity()

    /**
     * A null id never counts as current, so results without an id are always dropped.
     */
    internal fun isCurrentTranscript(rawTranscriptId: String?): Boolean =
        rawTranscriptId != null && transcriptIdentity.isCurrent(rawTranscriptId, currentRawTranscriptId())

    /** 首次加载若检测到 segment 的 speakerId 为空，自动重拉一次；只允许一次。 */
    private var hasRetriedEmptySpeakerIdsThisSession = false

    /** 按首次出现顺序为说话人分配颜色与占位序号（仅用于详情渲染）。 */
    private val speakerAllocator = SpeakerColorAllocator()

    /**
     * Paired with the recording id as the Room cache key for every read and write in this
     * controller.
     */
    private fun cacheSessionId(): String = activity.cacheSessionId()

    /**
     * The compact transport is shown only when the header player has scrolled out and the
     * transcript scroll view is visible; if either condition fails it is hidden.
     */
    internal fun syncCompactTransportVisibility() {
        activity.mBinding.transcriptCompactTransport.root.visibility =
            if (compactPlayerScrolledOut && activity.mBinding.recordingTranscriptScroll.visibility == View.VISIBLE) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * A null server message falls back to the generic rename error string.
     */
    private fun toastResponseFailure(message: String?) {
        Toast.makeText(
            activity,
            message ?: activity.getString(R.string.fig_speaker_rename_error_generic),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * TranscriptEditError.parse maps the throwable to a message resource, shown with the long
     * toast duration.
     */
    private fun toastEditError(error: Throwable) {
        Toast.makeText(activity, TranscriptEditError.parse(error).messageRes(), Toast.LENGTH_LONG).show()
    }

    /** 在 Activity 初始化视图时调用一次。 */
    fun setup() {
        // The prewarm disposable joins activity.disposables, so it is disposed together with the
        // activity's other subscriptions.
        activity.disposables.add(
            VoiceprintFacts.prewarm(activity.mCardId)
        )
        // Must come first in setup: every later listener reads _transcriptPlayer.
        _transcriptPlayer = binding.recordingTranscriptHeader.transcriptHeaderPlayer
        _transcriptPlayer.bindCompactTransport(
            binding.transcriptCompactTransport.root
        )
        binding.recordingTranscriptAppBar.addOnOffsetChangedListener { _, verticalOffset ->
            val headerPlayer = binding.recordingTranscriptHeader.transcriptHeaderPlayer
            // verticalOffset goes negative as the AppBar collapses; with the header bottom at
            // 300px, an offset of -320 gives 320 >= 300, so the player counts as scrolled out.
            // Requiring bottom > 0 keeps an unlaid-out header (bottom 0, where -0 >= 0 holds) from
            // counting as scrolled out.
            compactPlayerScrolledOut =
                -verticalOffset >= headerPlayer.bottom && headerPlayer.bottom > 0
            syncCompactTransportVisibility()
        }
        // Position updates arrive in milliseconds and are narrowed to Int before the current
        // segment is looked up.
        _transcriptPlayer.onPositionUpdate = { currentMs ->
            updatePlayingTranscriptSegment(currentMs.toInt())
        }
        // Stopping clears the highlight with index -1. Starting re-enables following and resets
        // lastFollowedIndex, so the next position update scrolls even if the current segment has
        // not changed.
        _transcriptPlayer.onPlayingStateChanged = { isPlaying ->
            if (!isPlaying) {
                speakerAdapter.setPlayingIndex(-1)
            } else {
                followPlayback = true
                lastFollowedIndex = -1
            }
        }
        binding.recordingTranscriptSpeakerList.let { rv ->
            rv.layoutManager = LinearLayoutManager(activity)
            rv.adapter = speakerAdapter
            rv.setHasFixedSize(false)
            // With no item animator, highlight and list updates redraw directly without change
            // animations.
            rv.itemAnimator = null
            rv.setItemViewCacheSize(16)
            // Adds a 12dp top spacing between items, converted to pixels by dp().
            rv.addItemDecoration(TranscriptSpeakerAdapter.TopSpacingDecoration(dp(12)))
            // 用户手动拖动列表 -> 暂停自动跟播；点击段落或重新开始播放时恢复。
            rv.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(
                    recyclerView: androidx.recyclerview.widget.RecyclerView,
                    newState: Int
                ) {
                    // Only a user drag turns following off; scrollToPositionWithOffset in
                    // updatePlayingTranscriptSegment never enters the dragging state, so
                    // auto-scroll does not disable itself.
                    if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING) {
                        followPlayback = false
                    }
                }
            })
        }
        // Applied during setup so a sample card is read-only before the user can tap anything.
        applySampleReadOnly()
        // Speakers 整行是编辑说话人入口
        binding.recordingTranscriptHeader.transcriptSpeakersHeaderRow.setOnClickListener {
            // 引导浮层可见时先关闭引导
            if (binding.recordingGuideOverlay.visibility == View.VISIBLE) activity.dismissGuide()
            // showEditSpeakersSheet itself returns early for a blank card id, an intercepted write
            // or an empty transcript.
            showEditSpeakersSheet()
        }
        // The adapter position is used as an index into _transcriptSegments; getOrNull ignores a
        // position that no longer exists after a re-render.
        speakerAdapter.onSpeakerNameClick = { position ->
            _transcriptSegments.getOrNull(position)?.let { segment ->
                showSpeakerRenameSheetFromDetail(position, segment)
            }
        }
        speakerAdapter.onSegmentClick = onSegmentClick@{ segmentIndex ->
            // 逐字稿与音频未对齐时禁止点行定位音频。
            if (!transcriptAudioAligned()) return@onSegmentClick
            // A stale segment index is ignored and does not change follow state.
            val seg = _transcriptSegments.getOrNull(segmentIndex) ?: return@onSegmentClick
            // 用户点行 -> 恢复跟播
            followPlayback = true
            lastFollowedIndex = -1
            // Tapping the row that is already playing toggles pause and play instead of seeking
            // again.
            if (segmentIndex == playingSegmentIdx) {
                if (_transcriptPlayer.isPlaying()) _transcriptPlayer.pause()
                else {
                    _transcriptPlayer.play()
                    speakerAdapter.setPlayingIndex(playingSegmentIdx)
                }
            } else {
                // The start prefers beginTime, then startMs, then 0, and is clamped at 0; for
                // example beginTime null and startMs 5200 seeks to 5200.
                val startMs = (seg.beginTime ?: seg.startMs ?: 0L).coerceAtLeast(0L).toInt()
                _transcriptPlayer.seekToAndPlay(startMs)
                // playingSegmentIdx is set at once, so a second tap on the same row toggles
                // playback even before the next position update arrives.
                playingSegmentIdx = segmentIndex
                speakerAdapter.setPlayingIndex(segmentIndex)
            }
        }
    }

    fun startObservingTranscript() {
        // The card id falls back to the card's card_id and then to "default_recording", the same
        // fallback used by every cache read and write here, so all of them share one key.
        val detailRecordingId = activity.mCardId.ifBlank { activity.mCard?.card_id ?: "default_recording" }
        val detailCacheSessionId = cacheSessionId()
        // repeatOnLifecycle starts the observer block each time the activity reaches STARTED and
        // cancels it when the activity drops below STARTED.
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The recording id and session id are captured once, before launching, and are not
                // re-read when the block restarts.
                ObserveTranscriptBlock(this@TranscriptController, detailRecordingId, detailCacheSessionId)(this)
            }
        }
    }

    fun onPause() {
        // Any exception thrown by pause is swallowed so that onPause always completes.
        try {
            if (isPlayerInitialized) _transcriptPlayer.pause()
        } catch (_: Throwable) {
            // 播放器异常时忽略
        }
    }

    fun onDestroy() {
        // Release is skipped when setup never assigned the player.
        if (isPlayerInitialized) _transcriptPlayer.release()
    }

    /** 可见期间对当前 rawTranscriptId 只自动刷新一次。 */
    fun maybeRefreshOnce() {
        // Does nothing while display reads are not visible or while the card has no transcript id.
        if (!activity.dataLoader.displayReads.isVisible) return
        val rawId = currentRawTranscriptId() ?: return
        // The guard decides whether this id may be fetched; rawId is passed on as guardKey, and
        // loadTranscript calls onFinished on every exit path, so the guard is always released.
        if (refreshGuard.beginFetchIfNeeded(rawId)) {
            loadTranscript(rawId)
        }
    }

    /** onCardFetched 建立的 id 仍是当前 id 且已有非空正文时返回该 id。 */
    fun displayedRawTranscriptId(): String? {
        // Returns null until onCardFetched has run and its id matches the card's current
        // transcript id.
        val rawId = fetchedRawID
            ?.takeIf { hasFetchedCard && it == currentRawTranscriptId() }
            ?: return null
        // Also returns null when no segment has non-blank content, for example when every
        // segment's content is empty.
        return rawId.takeIf { _transcriptSegments.any { !it.content.isNullOrBlank() } }
    }

    internal fun currentRawTranscriptId(): String? {
        // A blank id is treated the same as a missing one.
        return activity.mCard?.payload?.links?.rawTranscriptId?.takeIf { it.isNotBlank() }
    }

    /**
     * 处理 card 拉取结果；逐字稿身份变化时清空当前显示与缓存。返回身份是否变化。
     */
    internal fun onCardFetched(
        card: CardVo,
        ticket: VisibleReadSession.Ticket,
        owner: AccountEpochToken,
        current: () -> Boolean
    ): Boolean {
        val newId = card.payload?.links?.rawTranscriptId
        // Set before the identity check so that prepareForEditor's waiting loop can end as soon as
        // any card result has arrived.
        hasFetchedCard = true
        fetchedRawID = newId?.takeIf { it.isNotBlank() }
        // onFetched compares the new id with the current card's id and reports whether the
        // displayed transcript must be replaced.
        val identityChanged = transcriptIdentity.onFetched(newId, currentRawTranscriptId())
        if (identityChanged) {
            // Clears the in-memory transcript and queues a cache clear that is tied to this card
            // response's ticket.
            discardReplacedTranscript(
                ticket,
                owner,
                current
            )
            // Forgetting the new id in the guard lets maybeRefreshOnce fetch it even if it was
            // fetched before.
            newId?.let { refreshGuard.forget(it) }
        }
        // Runs on every card result, changed or not; after a discard speakersIndex is null, so the
        // merge starts from the fresh people alone.
        mergeSpeakersIndexFromPeople(card.peopleWithConfirmedSelfLabels())
        return identityChanged
    }

    private fun discardReplacedTranscript(
        responseTicket: VisibleReadSession.Ticket,
        openEpochToken: AccountEpochToken,
        cachePermit: () -> Boolean
    ) {
        // Clearing the prepared snapshot forces the next prepareForEditor call to refetch.
        preparedRawId = null
        preparedOwner = null
        preparedSegments = null
        preparedEditVersion = null
        activity.clearFindForReplacedTranscript()
        speakersIndex = null
        enrollStatusBySpeakerId = emptyMap()
        // Resetting the flag allows one empty-speakerId retry for the new transcript.
        hasRetriedEmptySpeakerIdsThisSession = false
        // Rendering an empty list also hides the list and the speakers header through
        // syncTranscriptEmptyState.
        renderSegments(emptyList())
        val recordingId = activity.mCardId.ifBlank {
            activity.mCard?.card_id ?: "default_recording"
        }
        val sessionId = cacheSessionId()
        // The cache clear runs under transCache's write lock, so it cannot interleave with other
        // writes that take the same lock; cachePermit is passed in so the write can check that
        // this result is still current.
        val clearJob = activity.lifecycleScope.launch {
            try {
                transCache.withWriteLock {
                    discardReplacedTranscriptWrite(
                        current = cachePermit,
                        controller = this@TranscriptController,
                        recordingId = recordingId,
                        sessionId = sessionId,
                        owner = openEpochToken
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels; any other failure is
                // only logged and the in-memory clear stays in place.
                throw error
            } catch (error: Exception) {
                Log.e("RecordingDetailV3", "clear replaced transcript cache failed", error)
            }
        }
        // The clear job is tracked under the ticket of the card response that caused it.
        activity.dataLoader.displayReads.track(responseTicket, clearJob)
    }

    fun loadTranscript(guardKey: String? = null) {
        // No ticket means no display read is allowed now; the guard is released and nothing is
        // fetched.
        val ticket = activity.dataLoader.displayReads.ticket()
        if (ticket == null) {
            guardKey?.let { refreshGuard.onFinished(it) }
            return
        }
        val accountGate = AccountEpochGates.get(activity.applicationContext)
        val account = accountGate.snapshot()
        // The owner token is null when the account has no fingerprint or capture fails; in both
        // cases the load is skipped.
        val owner = account.ownerFingerprint?.let { accountGate.capture(it) }
        if (owner == null) {
            guardKey?.let { refreshGuard.onFinished(it) }
            return
        }
        val rawId = currentRawTranscriptId()
        if (rawId == null) {
            Log.d("RecordingDetailV3", "loadTranscript: rawTranscriptId blank, skip fetch")
            guardKey?.let { refreshGuard.onFinished(it) }
            return
        }
        // Loading is set only after every precondition has passed, so the early returns above
        // never change it.
        isTranscriptLoading = true
        // Building the request can throw; that path clears loading, releases the guard and reports
        // the failure before any subscription exists.
        val request = try {
            activity.mCardViewModel.getRawTranscripts(rawId)
        } catch (e: Throwable) {
            Log.e("RecordingDetailV3", "getRawTranscripts build failed, release guard", e)
            isTranscriptLoading = false
            guardKey?.let { refreshGuard.onFinished(it) }
            activity.dataLoader.onTranscriptLoadFailed(e)
            return
        }

        // 读取结果仅在 ticket 仍被接受且账号未切换时生效
        fun current(): Boolean =
            activity.dataLoader.displayReads.accepts(ticket) &&
                account == accountGate.snapshot() &&
                accountGate.isTokenValid(owner)

        val d = request.subscribeOn(Schedulers.io())
            .withDetailLoadPolicy()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // Loading is cleared only when this request is still current, which leaves the
                // flag to a newer request; the guard is released in every case.
                if (current()) isTranscriptLoading = false
                guardKey?.let { refreshGuard.onFinished(it) }
            }
            .subscribe({ response ->
                if (!current() || !isCurrentTranscript(rawId)) return@subscribe
                val data = response.data
                // Rejected when the response is not successful, has no data, or echoes a different
                // rawTranscriptId; a null echoed id is accepted.
                if (response.success != true || data == null ||
                    (data.rawTranscriptId != null && data.rawTranscriptId != rawId)
                ) {
                    activity.dataLoader.onTranscriptLoadFailed(IllegalStateException("Transcript load unsuccessful"))
                    return@subscribe
                }
                // The enroll-status map is replaced only when the response carries speakers;
                // speakers without a status are left out of it.
                data.speakers?.let { speakers ->
                    enrollStatusBySpeakerId = speakers.mapNotNull { (id, speaker) -> speaker.voiceprintEnrollStatus?.let { id to it } }.toMap()
                }
                // Sorted by beginTime, then startMs, then 0, the order
                // updatePlayingTranscriptSegment depends on for its early break; sortedBy is
                // stable, so ties keep the server order.
                val segments = data.segments.orEmpty().sortedBy { it.beginTime ?: it.startMs ?: 0L }
                renderSegments(segments)
                // The cache write receives the same current() check and the ticket, so a write
                // that has gone stale can be skipped; the edit version goes along with it.
                persistTranscriptToCache(segments, guardKey, { current() }, ticket, owner, data.editVersion)
                activity.dataLoader.onTranscriptLoadSucceeded()
                // Runs after rendering and may start one more loadTranscript without a guard key.
                maybeRetryFetchForEmptySpeakerIds()
            }, { error ->
                if (current()) {
                    Log.e("RecordingDetailV3", "loadTranscript failed", error)
                    if (isCurrentTranscript(rawId)) {
                        activity.dataLoader.onTranscriptLoadFailed(error)
                    }
                }
            })
        // The subscription is tracked under the ticket that authorised it.
        activity.dataLoader.displayReads.track(ticket, d)
    }

    /**
     * 进入编辑前准备：等待 card 给出当前逐字稿 id，校验已准备的段落与缓存一致；
     * 否则重新读取并在写锁内落库。返回 true 表示可以进入编辑。
     */
    suspend fun prepareForEditor(): Boolean {
        // Returns false at once when there is no display ticket, no owner fingerprint or no
        // captured token.
        val ticket = activity.dataLoader.displayReads.ticket() ?: return false
        val gate = AccountEpochGates.get(activity.applicationContext)
        val account = gate.snapshot()
        val ownerFingerprint = account.ownerFingerprint ?: return false
        val owner = gate.capture(ownerFingerprint) ?: return false
        val cardId = activity.mCardId

        // On top of the load currency rules, this also requires that the activity's card id is
        // unchanged since the call began.
        fun active(): Boolean =
            activity.dataLoader.displayReads.accepts(ticket) &&
                account == gate.snapshot() &&
                gate.isTokenValid(owner) &&
                activity.mCardId == cardId

        // A rawId stays valid only while the card still names it and the identity tracker agrees.
        fun current(rawId: String): Boolean =
            active() && currentRawTranscriptId() == rawId && isCurrentTranscript(rawId)

        // Waits only when the card has no transcript id yet; otherwise it goes straight to
        // checking the prepared snapshot.
        if (currentRawTranscriptId() == null) {
            // 等待 card 拉取结果（最多 15s）
            val ready = withTimeoutOrNull(15_000L) {
                while (active() && !activity.dataLoader.hasCardLoadError &&
                    (!hasFetchedCard || currentRawTranscriptId() != fetchedRawID)
                ) {
                    delay(25L)
                }
                active() && hasFetchedCard && !activity.dataLoader.hasCardLoadError &&
                    currentRawTranscriptId() == fetchedRawID
            }
            if (ready != true) return false
        }
        // If the card still has no transcript id, editing is allowed as long as the call is active
        // and a card exists, since there is no transcript to prepare.
        val rawId = currentRawTranscriptId() ?: return active() && activity.mCard != null
        val prepared = preparedSegments
        // The snapshot is reused only when it matches this rawId and owner and either carries an
        // edit version or came from this same ticket.
        if (current(rawId) && preparedRawId == rawId && preparedOwner == owner && prepared != null &&
            (preparedEditVersion != null || preparedReadTicket == ticket)
        ) {
            // A failed cache read becomes null and falls through to a refetch; cancellation is
            // still rethrown.
            val cached = try {
                cachedCardsToRenderSegments(transCache.getCardList(cardId, cacheSessionId()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Compares segment by segment using the start time (same fallback chain), the content
            // (null as empty) and the effective speaker id; any difference, or a different count,
            // leads to a refetch.
            if (current(rawId) && cached != null && prepared.size == cached.size &&
                prepared.zip(cached).all { (old, new) ->
                    (old.beginTime ?: old.startMs ?: 0L) == (new.beginTime ?: new.startMs ?: 0L) &&
                        old.content.orEmpty() == new.content.orEmpty() &&
                        old.effectiveSpeakerId == new.effectiveSpeakerId
                }
            ) {
                return true
            }
        }
        try {
            // The network read is limited to 15 seconds and suspends until it finishes, fails or
            // times out.
            val response = activity.mCardViewModel.getRawTranscripts(rawId)
                .timeout(15L, TimeUnit.SECONDS)
                .await()
            if (!current(rawId)) return false
            val data = response.data
            // error() throws IllegalStateException, which the catch below reports as a load
            // failure when the id is still current.
            if (response.success != true || data == null) error("Transcript load unsuccessful")
            val responseRawId = data.rawTranscriptId
            // Each echoed field that is null is not checked; a non-null value must match this
            // transcript, card or user, or the call fails.
            if (responseRawId != null && responseRawId != rawId) error("Transcript replaced")
            val resultingCardId = data.resultingCardId
            if (resultingCardId != null && resultingCardId != cardId) error("Transcript card mismatch")
            val userId = data.userId
            if (userId != null && userId != activity.mCard?.user_id) error("Transcript owner mismatch")
            val segments = (data.segments ?: emptyList()).sortedBy { it.beginTime ?: it.startMs ?: 0L }
            // Currency is checked again inside the lock, and replaceCardListIfCurrent receives the
            // same predicate, so a switch during the write is still caught.
            val stored = transCache.withWriteLock {
                if (!current(rawId)) return@withWriteLock false
                transCache.replaceCardListIfCurrent(
                    cardId,
                    cacheSessionId(),
                    segmentsToPersistCards(segments),
                    owner
                ) { current(rawId) }
            }
            // The snapshot is recorded only when the write succeeded and the id is still current;
            // otherwise the result is false with no failure report.
            if (stored && current(rawId)) {
                preparedEditVersion = data.editVersion
                preparedRawId = rawId
                preparedReadTicket = ticket
                preparedOwner = owner
                preparedSegments = segments
                activity.dataLoader.onTranscriptLoadSucceeded()
                return true
            }
            return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure is reported only when it belongs to the transcript still on screen.
            if (current(rawId)) {
                activity.dataLoader.onTranscriptLoadFailed(e)
            }
            return false
        }
    }

    fun prepareForegroundRead() {
        // Forgetting the current id lets the next maybeRefreshOnce fetch it again.
        currentRawTranscriptId()?.let { refreshGuard.forget(it) }
    }

    fun onDisplayStopped() {
        // Goes through the setter, so onLoadingChanged fires when loading was true.
        isTranscriptLoading = false
    }

    fun loadTranscriptFromCache() {
        val recordingId = activity.mCardId.ifBlank { activity.mCard?.card_id ?: "default_recording" }
        val sessionId = cacheSessionId()
        activity.lifecycleScope.launch {
            // A read error is logged and treated as an empty cache.
            val cached = try {
                transCache.getCardList(recordingId, sessionId)
            } catch (e: Exception) {
                Log.e("RecordingDetailV3", "loadTranscriptFromCache error", e)
                emptyList()
            }
            // An empty cache leaves whatever is on screen untouched.
            if (cached.isEmpty()) {
                Log.d(
                    "RecordingDetailV3",
                    "loadTranscriptFromCache: no cached transcript for recordingId=" + recordingId + "" + sessionId
                )
                return@launch
            }
            renderSegments(cachedCardsToRenderSegments(cached))
        }
    }

    internal fun renderSegments(segments: List<RawTranscriptSegment>) {
        // The list is replaced in place, so the transcriptSegments view keeps pointing at the live
        // data.
        _transcriptSegments.clear()
        _transcriptSegments.addAll(segments)
        // The allocator is reset so that colours and placeholder numbers are reassigned in
        // first-appearance order for the new list.
        speakerAllocator.reset()
        renderTranscriptSpeakers()
        syncTranscriptHeaderMeta()
    }

    /** 说话人判定索引（speakerId → judgment），由 card 的 people 合并而来。 */
    @Volatile
    internal var speakersIndex: Map<String, SpeakerJudgment>? = null

    /** 声纹注册状态（speakerId → status）。 */
    @Volatile
    internal var enrollStatusBySpeakerId: Map<String, VoiceprintEnrollStatus> = emptyMap()

    private fun judgmentFor(speakerId: String?): SpeakerJudgment? =
        speakerId?.takeIf { it.isNotBlank() }?.let { speakersIndex?.get(it) }

    private fun mergeSpeakersIndexFromPeople(people: List<PersonData>?) {
        if (people.isNullOrEmpty()) return
        // People without a non-blank speakerId are skipped; when two people share a speakerId,
        // toMap keeps the last one.
        val fresh = people.mapNotNull { p -> p.speakerId?.takeIf { it.isNotBlank() }?.let { it to p.toSpeakerJudgment() } }.toMap()
        if (fresh.isEmpty()) return
        val old = speakersIndex
        val merged = mergeSpeakerJudgments(old ?: emptyMap(), fresh)
        // An unchanged merge returns without re-rendering or syncing the header.
        if (merged == old) return // 合并结果未变 → 不重渲染
        speakersIndex = merged
        // The list is re-rendered only when a shown field differs for some id; an id new to the
        // index differs unless all its fields are null. The header is synced after any change.
        val displayChanged = merged.keys.any { id ->
            val o = old?.get(id); val n = merged[id]
            !(o?.name == n?.name && o?.currentSelfLabel == n?.currentSelfLabel && o?.role == n?.role && o?.roleDisplay == n?.roleDisplay && o?.source == n?.source && o?.roleSource == n?.roleSource && o?.nameConfidence == n?.nameConfidence)
        }
        if (displayChanged) renderTranscriptSpeakers()
        syncTranscriptHeaderMeta()
    }

    /**
     * 保存成功后把对应 judgment 就地标为人工确认：改名/确认名字 → 高置信 + manual；确认角色 → roleSource=manual。
     */
    private fun markJudgmentsConfirmed(
        renames: Map<String, String>,
        confirmNameSpeakerIds: Collection<String>,
        confirmRoleSpeakerIds: Collection<String>
    ) {
        // Does nothing when no index exists yet, so confirmations are not recorded before the
        // first merge.
        val old = speakersIndex ?: return
        val updated = old.toMutableMap()
        (renames.keys + confirmNameSpeakerIds).forEach { id ->
            val cur = updated[id] ?: SpeakerJudgment()
            updated[id] = cur.copy(name = renames[id] ?: cur.name, nameConfidence = "high", source = "manual")
        }
        // Role confirmation changes only roleSource.
        confirmRoleSpeakerIds.forEach { id ->
            val cur = updated[id] ?: SpeakerJudgment()
            updated[id] = cur.copy(roleSource = "manual")
        }
        speakersIndex = updated
    }

    /**
     * 把逐字稿段落写入 Room 缓存；displayTicket 非空时写入任务随该 ticket 跟踪。
     */
    internal fun persistTranscriptToCache(
        segments: List<RawTranscriptSegment>,
        guardKey: String? = null,
        current: () -> Boolean = { true },
        displayTicket: VisibleReadSession.Ticket? = null,
        owner: AccountEpochToken? = null,
        editVersion: String? = null
    ) {
        // Segments are converted on the calling thread before the coroutine starts.
        val records = segmentsToPersistCards(segments)
        val detailRecordingId = activity.mCardId.ifBlank { activity.mCard?.card_id ?: "default_recording" }
        val detailCacheSessionId = cacheSessionId()
        val writeJob = activity.lifecycleScope.launch {
            writeTranscriptCache(
                current = current,
                controller = this@TranscriptController,
                displayTicket = displayTicket,
                owner = owner,
                segments = segments,
                editVersion = editVersion,
                guardKey = guardKey,
                cards = records,
                recordingId = detailRecordingId,
                sessionId = detailCacheSessionId
            )
        }
        // Without a ticket, the write job is bound only to lifecycleScope.
        if (displayTicket != null) activity.dataLoader.displayReads.track(displayTicket, writeJob)
    }

    /**
     * Header：总时长优先取 info.meetingDuration，缺失时取逐字稿内最晚时间；参与者按身份去重后列出。
     */
    fun syncTranscriptHeaderMeta() {
        val header = binding.recordingTranscriptHeader
        // A duration of zero or less counts as missing.
        val infoDurationMs = activity.mCard?.payload?.info?.meetingDuration?.takeIf { it > 0 }
        if (_transcriptSegments.isEmpty()) {
            // An empty transcript shows the info duration, or null when there is none, and clears
            // the speaker names.
            header.transcriptHeaderPlayer.setTotalDurationMs(infoDurationMs?.toInt()?.coerceAtLeast(0))
            header.transcriptHeaderSpeakersList.text = ""
            return
        }
        // 段落结束时间取 endMs / time / beginTime 中最大者
        fun RawTranscriptSegment.segmentEndMs(): Long =
            listOfNotNull(endMs, time, beginTime).maxOrNull() ?: 0L
        val longestMs = _transcriptSegments.maxOf { it.segmentEndMs() }
        // The info duration wins whenever it is present, even if the segments run longer.
        val durationMs = infoDurationMs ?: longestMs
        header.transcriptHeaderPlayer.setTotalDurationMs(durationMs.toInt().coerceAtLeast(0))
        val seenIdentities = LinkedHashSet<String>()
        val speakerNames = mutableListOf<String>()
        val index = speakersIndex
        for (segment in _transcriptSegments) {
            // A null speaker id becomes the empty string for the index lookup and the dedup key.
            val speakerId = segment.effectiveSpeakerId ?: ""
            val rawName = segment.speakerName?.takeIf { it.isNotBlank() }?.trimEnd(*charArrayOf())
            val judgment = index?.get(speakerId)
            val display = SpeakerDisplayPolicy.resolveSpeaker(
                speakerId, rawName, index ?: emptyMap(),
                activity.getString(R.string.export_default_speaker_numbered)
            ) { placeholderName(speakerId) }
            val contactCardId = judgment?.contactCardId
            // 去重键：待确认 → speakerId；已关联联系人 → contactCardId；有名字 → 规范化名字；否则 speakerId
            val identity = when {
                display.badge.isPending -> "" + speakerId
                !contactCardId.isNullOrBlank() -> "" + contactCardId
                display.labelSource == SpeakerLabelSource.NAME ->
                    "" + display.label.trim().lowercase(Locale.ROOT)
                else -> "" + speakerId
            }
            // Insertion order keeps names in the order speakers first appear.
            if (seenIdentities.add(identity)) {
                speakerNames.add(
                    if (display.badge.isPending) {
                        // Pending speakers get the pending-confirmation string appended to their
                        // label.
                        display.label + "" + activity.getString(R.string.speaker_pending_confirmation)
                    } else {
                        display.label
                    }
                )
            }
        }
        header.transcriptHeaderSpeakersList.text =
            if (speakerNames.isEmpty()) "" else speakerNames.joinToString(", ")
    }

    private fun resolveSpeakerColorInt(speakerId: String?): Int = speakerAllocator.colorFor(speakerId)
    private fun resolveSpeakerIndex(speakerId: String?): Int = speakerAllocator.indexFor(speakerId)

    private fun placeholderName(speakerId: String?): String =
        activity.getString(
            R.string.export_default_speaker_numbered,
            resolveSpeakerIndex(speakerId).toString()
        )

    /** 若当前 segment 中存在空 speakerId，则重拉一次（只允许一次）。 */
    fun maybeRetryFetchForEmptySpeakerIds() {
        // The flag allows one retry until discardReplacedTranscript resets it for a new
        // transcript.
        if (hasRetriedEmptySpeakerIdsThisSession) return
        if (_transcriptSegments.isEmpty()) return
        // A null or empty effective speaker id counts as missing.
        val hasEmpty = _transcriptSegments.any { (it.effectiveSpeakerId ?: "").isEmpty() }
        if (hasEmpty) {
            hasRetriedEmptySpeakerIdsThisSession = true
            Log.d("RecordingDetailV3", "Detected empty speakerId in transcript segments, refetching /v3/raw-transcripts/{id} once")
            // Called without a guard key, so refreshGuard is not involved in this retry.
            loadTranscript()
        }
    }

    /**
     * 打开说话人改名面板（点击逐字稿行内说话人名）。
     * [position] 是逐字稿 item 位置，[segment] 是点击所属的 segment。
     */
    private fun showSpeakerRenameSheetFromDetail(position: Int, segment: RawTranscriptSegment) {
        // A blank card id or an intercepted write stops the sheet from opening at all.
        if (activity.mCardId.isBlank() || activity.interceptWrite()) return
        val speakerId = segment.effectiveSpeakerId ?: ""
        // Counts every segment sharing the tapped speaker id, for example 4 when the id appears in
        // 4 segments; a segment without an id affects only itself.
        val affectedCount = if (speakerId.isNotEmpty()) {
            _transcriptSegments.count { (it.effectiveSpeakerId ?: "") == speakerId }
        } else {
            1
        }
        val currentName = segment.speakerName?.takeIf { it.isNotBlank() }?.trimEnd(*charArrayOf())
        val display = SpeakerDisplayPolicy.resolveSpeaker(
            speakerId, currentName, originalSpeakerJudgments(),
            activity.getString(R.string.export_default_speaker_numbered)
        ) { placeholderName(speakerId) }
        // AI 推断的名字作为推荐项
        val suggestion = display.takeIf {
            // A suggestion is offered only for an AI-badged, name-sourced label of an identified
            // speaker.
            it.showAiBadge && it.labelSource == SpeakerLabelSource.NAME && speakerId.isNotEmpty()
        }?.let { d -> SpeakerSuggestion(d.label, d.badge) }
        val facts = VoiceprintFacts.snapshot(activity.mCardId)
        val sheet = SpeakerRenameSheet().apply {
            initialName = display.label
            this.affectedSegmentCount = affectedCount
            // Linking a contact needs a speaker id to attach to.
            this.canLinkContact = speakerId.isNotBlank()
            this.suggestion = suggestion
            learningFacts = facts
            // Choosing a contact with a submission goes through batch save with both a rename and
            // a link; every other confirm goes through the single rename path.
            onConfirm = { newName, mode, contactSuggestion, submission, complete ->
                if (contactSuggestion != null && submission != null) {
                    // 选择了联系人：按批量保存写入改名与联系人关联
                    applyBatchSaveInDetail(
                        BatchSubmitPlan(
                            mapOf(speakerId to contactSuggestion.name),
                            emptyList(),
                            emptyList(),
                            mapOf(speakerId to ContactLinkAction(contactSuggestion.contactId, submission))
                        ), complete
                    )
                } else {
                    applySpeakerRenameInDetail(position, segment, speakerId, newName, mode, complete)
                }
            }
            // 确认推荐名字：仅名字来源可确认
            onConfirmSuggestion = { complete ->
                val ids = listOf(speakerId)
                when (display.labelSource) {
                    SpeakerLabelSource.NAME -> applyBatchSaveInDetail(BatchSubmitPlan(emptyMap(), ids, emptyList()), complete)
                    SpeakerLabelSource.ROLE -> complete(false)
                    SpeakerLabelSource.PLACEHOLDER -> complete(false)
                }
            }
        }
        // The fragment tag is the item position as text.
        sheet.showSafe(activity.supportFragmentManager, "$position")
    }

    private fun applySpeakerRenameInDetail(
        position: Int,
        segment: RawTranscriptSegment,
        targetSpeakerId: String,
        newName: String,
        mode: SpeakerEditMode,
        complete: (Boolean) -> Unit
    ) {
        // 应用到全部：走批量保存
        if (mode == SpeakerEditMode.APPLY_TO_ALL && targetSpeakerId.isNotEmpty()) {
            applyBatchSaveInDetail(BatchSubmitPlan(mapOf(targetSpeakerId to newName), emptyList(), emptyList()), complete)
            return
        }
        // The write check happens only here, after the batch path above has done its own check.
        if (blockedAtSave(complete)) return
        val recordingId = activity.mCardId.ifBlank {
            activity.mCard?.card_id ?: "default_recording"
        }
        val cacheSessionId = cacheSessionId()
        // The start time (with the usual fallback) and the original text are passed to the handler
        // along with the speaker id.
        val beginTimeMs = segment.beginTime ?: segment.startMs ?: 0L
        // 无正文时传 null
        val contentOrNull = segment.content?.takeIf { it.isNotEmpty() }
        activity.disposables.add(
            SpeakerRenameHandler.rename(
                appContext = activity.applicationContext,
                cardViewModel = activity.mCardViewModel,
                scope = activity.lifecycleScope,
                cardId = activity.mCardId,
                recordingId = recordingId,
                sessionId = cacheSessionId,
                speakerId = targetSpeakerId,
                beginTimeMs = beginTimeMs,
                originalText = contentOrNull,
                newName = newName,
                mode = mode,
                onSuccess = { newCard ->
                    SharedPreferencesUtil.putBoolean("fig_recording_speaker_renamed_ever", true)
                    var renamedSpeakerId: String? = null
                    if (mode == SpeakerEditMode.APPLY_TO_ALL && targetSpeakerId.isNotEmpty()) {
                        // 整人改名：确认 judgment、清除自报标签并同步卡片与所有段落
                        val lbls = mapOf(targetSpeakerId to newName)
                        markJudgmentsConfirmed(lbls, emptyList(), emptyList())
                        retireSelfLabels(lbls.keys)
                        activity.mCard = activity.mCard?.applyingSpeakerIdentityReceipt(lbls)
                        activity.renderCard()
                        for (i in _transcriptSegments.indices) {
                            val s = _transcriptSegments[i]
                            if ((s.effectiveSpeakerId ?: "") == targetSpeakerId) {
                                _transcriptSegments[i] = s.copy(speakerName = newName)
                            }
                        }
                    } else {
                        // 仅该句改名：更新该段；服务端返回新的 speakerId 时记录为人工确认
                        val cur = _transcriptSegments.getOrNull(position)
                        if (cur != null) {
                            // A blank override counts as no new speaker id.
                            renamedSpeakerId = newCard?.speakerIdOverride?.takeIf { it.isNotBlank() }
                            _transcriptSegments[position] = cur.applyingSingleSpeakerNameReceipt(
                                newName,
                                renamedSpeakerId
                            )
                            renamedSpeakerId?.let { sid ->
                                val old = speakersIndex ?: emptyMap()
                                // The new id gets a manual, high-confidence judgment, overwriting
                                // any existing entry for it.
                                speakersIndex = old + (sid to SpeakerJudgment(name = newName, nameConfidence = "high", source = "manual"))
                            }
                        }
                    }
                    renderTranscriptSpeakers()
                    syncTranscriptHeaderMeta()
                    showSpeakerSaveFeedback()
                    activity.voiceprintPromptController.maybeOfferAfterSelfNamed(listOf(newName))
                    activity.dataLoader.refreshCardAfterSpeakerRename()
                    // 返回的卡片有效时作为当前卡片
                    if (newCard?.card_id?.isNotBlank() == true) {
                        // The server card replaces mCard after the local updates and the card
                        // refresh request, just before complete(true).
                        activity.mCard = newCard
                    }
                    complete(true)
                },
                onResponseFailure = { msg -> toastResponseFailure(msg); complete(false) },
                onError = { err -> toastEditError(err); complete(false) }
            )
        )
    }

    /** 写入被拦截时回调 complete(false) 并返回 true。 */
    private fun blockedAtSave(complete: (Boolean) -> Unit): Boolean {
        // complete(false) is called synchronously, before the caller returns.
        if (activity.interceptWrite()) {
            complete(false)
            return true
        }
        return false
    }

    /** 样例卡片只读：隐藏编辑图标、禁用说话人入口与改名。 */
    fun applySampleReadOnly() {
        val isReadOnly = activity.isSampleCard
        binding.recordingTranscriptHeader.transcriptHeaderSpeakersEditIcon.visibility =
            if (isReadOnly) View.GONE else View.VISIBLE
        binding.recordingTranscriptHeader.transcriptSpeakersHeaderRow.apply {
            isClickable = !isReadOnly
            isFocusable = !isReadOnly
            // Resource 0 removes the row's background.
            if (isReadOnly) setBackgroundResource(0)
        }
        speakerAdapter.renamable = !isReadOnly
    }

    /**
     * 清除指定说话人的自报标签（currentSelfLabel）。
     */
    private fun retireSelfLabels(targetSpkIds: Collection<String>) {
        if (targetSpkIds.isEmpty()) return
        // Targets and index keys are both mapped through labelReceiptIdentity, so matching uses
        // that value rather than raw ids.
        val targetIds = targetSpkIds.mapTo(HashSet()) { labelReceiptIdentity(it) }
        val cur = speakersIndex
        // Only entries that have a self label are copied; a null index stays null.
        speakersIndex = cur?.mapValues { (id, j) ->
            if (j.currentSelfLabel != null && labelReceiptIdentity(id) in targetIds) j.copy(currentSelfLabel = null) else j
        }
    }

    /** 去掉自报标签后的判定副本。 */
    private fun originalSpeakerJudgments(): Map<String, SpeakerJudgment> =
        speakersIndex.orEmpty().mapValues { (_, judgment) -> judgment.copy(currentSelfLabel = null) }

    /**
     * 编辑说话人面板：按逐字稿中出现的说话人分行（按行键合并同一身份），附声纹注册提示。
     */
    fun showEditSpeakersSheet() {
        if (activity.mCardId.isBlank()) return
        if (activity.interceptWrite()) return
        if (_transcriptSegments.isEmpty()) return
        val groups = LinkedHashMap<String, MutableList<BatchSpeakerMember>>()
        val displays = LinkedHashMap<String, SpeakerDisplay>()
        val originalJudgments = originalSpeakerJudgments()
        for (segment in _transcriptSegments) {
            val id = segment.effectiveSpeakerId ?: ""
            // Segments without a speaker id are skipped; if all of them lack one, groups stays
            // empty and no sheet is shown.
            if (id.isEmpty()) continue
            // The fallback here is a literal "Speaker N" using the allocator index, and the
            // placeholder lambda returns that same name.
            val name = segment.speakerName?.takeIf { it.isNotBlank() }?.trimEnd(*charArrayOf())
                ?: "Speaker ${resolveSpeakerIndex(id)}"
            val judgment = originalJudgments[id]
            val display = SpeakerDisplayPolicy.resolveSpeaker(
                id, name, originalJudgments,
                activity.getString(R.string.export_default_speaker_numbered)
            ) { name }
            // Speakers whose row keys are equal share one row; each speaker id is added only once
            // to a row's members.
            val key = SpeakerRowKey.of(id, display.label, display.labelSource, judgment?.contactCardId, display.badge)
            val members = groups.getOrPut(key) {
                displays[key] = display
                mutableListOf()
            }
            if (members.none { it.speakerId == id }) members += BatchSpeakerMember(id, display.label)
        }
        if (groups.isEmpty()) return
        val rows = groups.map { (key, members) ->
            val d = displays.getValue(key)
            // The row colour comes from the first member, and the enroll message from the first
            // member that has a status.
            BatchSpeakerRow(
                key,
                members,
                d.label, d.labelSource, d.badge, resolveSpeakerColorInt(members.first().speakerId),
                VoiceprintEnrollFeedback.message(
                    activity,
                    members.firstNotNullOfOrNull { enrollStatusBySpeakerId[it.speakerId] },
                    d.label
                )
            )
        }
        presentSpeakerEditor(rows)
    }

    /**
     * 按 speakerId 打开单人说话人编辑；仅当卡片 meetingTaskStatus == 2 且 info.speakers 中有该说话人时。
     */
    fun showSpeakerEditor(speakerId: String) {
        if (activity.mCardId.isBlank()) return
        if (activity.interceptWrite()) return
        // Requires the temp payload, meetingTaskStatus 2 and a matching speaker in info.speakers;
        // ids are compared after trimming.
        val temp = activity.mCard?.payload?.temp ?: return
        if (temp.meetingTaskStatus != 2) return
        val speakers = activity.mCard?.payload?.info?.speakers ?: return
        val p = speakers.firstOrNull { it.speakerId?.trim() == speakerId.trim() } ?: return
        val sid = p.speakerId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val judgment = p.toSpeakerJudgment()
        val n = SpeakerDisplayPolicy.resolve(
            p.name, judgment,
            activity.getString(R.string.export_default_speaker_numbered)
        ) { placeholderName(sid) }
        // The row key is the trimmed speaker id; the member name is the raw name, or the resolved
        // label when the raw name is null.
        presentSpeakerEditor(listOf(BatchSpeakerRow(
            "$sid",
            listOf(BatchSpeakerMember(sid, p.name ?: n.label)),
            n.label, n.labelSource, n.badge, resolveSpeakerColorInt(sid),
            VoiceprintEnrollFeedback.message(
                activity,
                enrollStatusBySpeakerId[sid],
                n.label
            )
        )))
    }

    private fun presentSpeakerEditor(rows: List<BatchSpeakerRow>) {
        val sheet = FigEditSpeakersSheet.newInstance(
            rows,
            VoiceprintFacts.snapshot(activity.mCardId)
        )
        // Saving from the sheet follows the same batch path as the detail rename sheet.
        sheet.onSaveChanges = { plan, complete ->
            applyBatchSaveInDetail(plan, complete)
        }
        sheet.showSafe(activity.supportFragmentManager, "FigEditSpeakersSheet")
    }

    /**
     * 批量保存说话人改名/确认/联系人关联；成功后同步段落、判定索引与当前卡片。
     */
    private fun applyBatchSaveInDetail(plan: BatchSubmitPlan, complete: (Boolean) -> Unit) {
        if (blockedAtSave(complete)) return
        val recordingId = activity.mCardId.ifBlank {
            activity.mCard?.card_id ?: "default_recording"
        }
        activity.disposables.add(
            SpeakerRenameHandler.saveSpeakerChanges(
                appContext = activity.applicationContext,
                cardViewModel = activity.mCardViewModel,
                scope = activity.lifecycleScope,
                cardId = activity.mCardId,
                recordingId = recordingId,
                sessionId = cacheSessionId(),
                speakerRenames = plan.renames,
                confirmNameSpeakerIds = plan.confirmNameSpeakerIds,
                confirmRoleSpeakerIds = plan.confirmRoleSpeakerIds,
                contactLinks = plan.contactLinks,
                onSuccess = { newCard ->
                    if (plan.renames.isNotEmpty()) {
                        SharedPreferencesUtil.putBoolean("fig_recording_speaker_renamed_ever", true)
                    }
                    for (i in _transcriptSegments.indices) {
                        val s = _transcriptSegments[i]
                        val spk = s.effectiveSpeakerId ?: ""
                        val v = plan.renames[spk]
                        if (v != null) {
                            _transcriptSegments[i] = s.copy(speakerName = v)
                        }
                    }
                    markJudgmentsConfirmed(plan.renames, plan.confirmNameSpeakerIds, plan.confirmRoleSpeakerIds)
                    // 被改名或关联联系人的说话人清除自报标签
                    retireSelfLabels(plan.renames.keys + plan.contactLinks.keys)
                    activity.mCard = activity.mCard?.applyingSpeakerIdentityReceipt(
                        plan.renames,
                        plan.confirmNameSpeakerIds,
                        plan.confirmRoleSpeakerIds,
                        plan.contactLinks.mapValues { it.value.contactId }
                    )
                    activity.renderCard()
                    // 关联联系人：把 contactId 写入对应 judgment
                    if (plan.contactLinks.isNotEmpty()) {
                        // Applied after retireSelfLabels, so linked ids get manual source and a
                        // contactCardId; missing ids start from a default judgment.
                        val old = speakersIndex ?: emptyMap()
                        speakersIndex = old.toMutableMap().apply {
                            plan.contactLinks.forEach { (id, action) ->
                                val existing = this[id] ?: SpeakerJudgment()
                                this[id] = existing.copy(source = "manual", contactCardId = action.contactId)
                            }
                        }
                    }
                    renderTranscriptSpeakers()
                    syncTranscriptHeaderMeta()
                    showSpeakerSaveFeedback()
                    activity.voiceprintPromptController.maybeOfferAfterSelfNamed(plan.renames.values)
                    activity.dataLoader.refreshCardAfterSpeakerRename()
                    if (newCard?.card_id?.isNotBlank() == true) {
                        activity.mCard = newCard
                    }
                    complete(true)
                },
                onResponseFailure = { msg -> toastResponseFailure(msg); complete(false) },
                onError = { err -> toastEditError(err); complete(false) }
            )
        )
    }

    private fun showSpeakerSaveFeedback() {
        // Cancelling first means at most one save toast from this controller is on screen.
        speakerSaveToast?.cancel()
        speakerSaveToast = Toast.makeText(
            activity,
            R.string.voiceprint_feedback_identity_only,
            Toast.LENGTH_SHORT,
        ).also(Toast::show)
    }

    fun renderTranscriptSpeakers() {
        val index = speakersIndex
        val list = _transcriptSegments.map {
            val speakerId = it.effectiveSpeakerId
            // Trailing whitespace and one trailing colon are stripped; for example "Bob :" becomes
            // "Bob".
            val rawName = it.speakerName?.takeIf(String::isNotBlank)?.trimEnd()?.removeSuffix(":")?.trimEnd()
            val display = SpeakerDisplayPolicy.resolveSpeaker(
                speakerId, rawName, index ?: emptyMap(),
                activity.getString(R.string.export_default_speaker_numbered)
            ) { placeholderName(speakerId) }
            TranscriptSpeakerVo(
                display.label,
                formatTimeMs(it.beginTime ?: it.startMs),
                it.content.orEmpty(),
                resolveSpeakerColorInt(speakerId),
                display.badge,
                activity.translationController.translation("transcript", it.content.orEmpty(), startMs = it.startMs ?: it.beginTime ?: 0L),
                it.startMs ?: it.beginTime ?: 0L,
            )
        }
        // The callback runs once the adapter has committed the list, and only then tells listeners
        // and the activity that the transcript is shown.
        speakerAdapter.submitList(list) {
            onSegmentsRendered?.invoke()
            // 通知 Activity 逐字稿已上屏
            activity.notifyTranscriptDisplayed()
        }
        // Resetting the index makes the next position update re-highlight, because any match
        // differs from -1.
        playingSegmentIdx = -1
        syncTranscriptEmptyState()
    }

    /** 有段落时显示列表与 Speakers 区域，否则隐藏；空占位始终隐藏。 */
    fun syncTranscriptEmptyState() {
        val placeholder = binding.recordingTranscriptEmpty
        val recycler = binding.recordingTranscriptSpeakerList
        // The empty placeholder is hidden whether or not there are segments.
        placeholder.visibility = View.GONE
        val hasSegments = _transcriptSegments.isNotEmpty()
        recycler.visibility = if (hasSegments) View.VISIBLE else View.GONE
        val headerRow = binding.recordingTranscriptHeader.transcriptSpeakersHeaderRow
        headerRow.visibility = if (hasSegments) View.VISIBLE else View.GONE
        binding.recordingTranscriptHeader.transcriptHeaderSpeakersList.visibility =
            if (hasSegments) View.VISIBLE else View.GONE
        binding.recordingTranscriptHeader.transcriptHeaderSpeakersScroll.visibility =
            if (hasSegments) View.VISIBLE else View.GONE
    }

    // ---- 跟随播放 ----

    private var playingSegmentIdx = -1

    /** 播放中自动滚到当前句；用户手动拖动列表后暂停，点击段落/重新开始播放后恢复。 */
    private var followPlayback = true
    /**
     * Remembers the index last scrolled to, so the list scrolls once per segment change and not on
     * every position tick.
     */
    private var lastFollowedIndex = -1

    /** info.liveTranscriptAudioAligned 明确为 false 时，逐字稿与音频视为未对齐。 */
    private fun transcriptAudioAligned(): Boolean =
        activity.mCard?.payload?.info?.liveTranscriptAudioAligned != false

    /**
     * 当前句 = 最后一个 beginTime（缺省取 startMs）≤ positionMs 的段落（段落按该时间升序，线性扫描）。
     */
    private fun updatePlayingTranscriptSegment(positionMs: Int) {
        if (_transcriptSegments.isEmpty()) return
        var matchIdx = -1
        // A negative position or a transcript that is not aligned leaves matchIdx at -1, which
        // clears the highlight.
        if (positionMs >= 0 && transcriptAudioAligned()) {
            for (i in _transcriptSegments.indices) {
                // Relies on the ascending sort: with begin times 0, 4000 and 9000 and position
                // 5000, index 1 matches and the scan stops at 9000.
                val beginTime = _transcriptSegments[i].let { it.beginTime ?: it.startMs } ?: 0L
                if (beginTime <= positionMs) {
                    matchIdx = i
                } else {
                    break
                }
            }
        }
        if (matchIdx != playingSegmentIdx) {
            speakerAdapter.setPlayingIndex(matchIdx)
            playingSegmentIdx = matchIdx
        }
        // 当前段变化时滚动跟随
        if (matchIdx >= 0 && matchIdx != lastFollowedIndex && followPlayback && _transcriptPlayer.isPlaying() &&
            binding.recordingTranscriptScroll.visibility == View.VISIBLE
        ) {
            // 搜索栏可见时不跟随滚动
            if (binding.transcriptSearchBar.root.visibility == View.VISIBLE) return
            val rv = binding.recordingTranscriptSpeakerList
            val lm = rv.layoutManager as? LinearLayoutManager ?: return
            lastFollowedIndex = matchIdx
            val first = lm.findFirstCompletelyVisibleItemPosition()
            val last = lm.findLastCompletelyVisibleItemPosition()
            // With no completely visible item both ends are -1, so any match falls outside the
            // range and the list scrolls.
            if (matchIdx !in first..last) {
                // 先收起 AppBar 再滚动列表
                binding.recordingTranscriptAppBar.setExpanded(false, false)
                lm.scrollToPositionWithOffset(matchIdx, 0)
            }
        }
    }

    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).roundToInt()

    companion object {
        // 跨 controller 实例共享的逐字稿刷新防重
        internal val refreshGuard = TranscriptRefreshGuard()
        private const val TRANSCRIPT_SAMPLE_MS = 400L
    }
}
