/*
 * Drives the detail page for one meeting card, from the intent extras through a set of page
 * controllers to the screen. onCreate reads the card id, optional card and flags from the intent,
 * builds every controller, runs their setup, wires the buttons and tabs, and renders once before
 * starting the observers and loads. renderCard is the single fan-out point: any path that changes
 * mCard calls it, and it pushes the card into each controller. The dirty flag is raised by editor
 * results, transcript replacement and revoked access, and finish turns it into a RESULT_OK
 * carrying the card id. The lifecycle callbacks only forward to the controllers, and the companion
 * builds the launch intents.
 */
package com.bravavio.aiows.android.trans.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.AiNoteController
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.alibaba.AlibabaViewModel
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.search.NoteSearchTarget
import com.bravavio.aiows.android.home.view.ChatHostActivity
import com.bravavio.aiows.android.home.viewmodel.CardViewModel
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.trans.export.ExportAnalysis
import com.bravavio.aiows.android.trans.retranscribe.RetranscribeFixture
import com.bravavio.aiows.android.trans.retranscribe.RetranscribeFixtureLoader
import com.bravavio.aiows.android.trans.translation.MeetingTranslationController
import com.bravavio.aiows.android.trans.translation.TranslationReadingBlocks
import com.bravavio.aiows.android.trans.view.detail.ActionItemController
import com.bravavio.aiows.android.trans.view.detail.DetailAudioController
import com.bravavio.aiows.android.trans.view.detail.DetailDataLoader
import com.bravavio.aiows.android.trans.view.detail.DetailExportController
import com.bravavio.aiows.android.trans.view.detail.FirstTimeGuideController
import com.bravavio.aiows.android.trans.view.detail.MeetingTabRenderer
import com.bravavio.aiows.android.trans.view.detail.NoteSearchInlineBinding
import com.bravavio.aiows.android.trans.view.detail.RetranscribeController
import com.bravavio.aiows.android.trans.view.detail.SpeakerEditEntryController
import com.bravavio.aiows.android.trans.view.detail.SpeakerInsightController
import com.bravavio.aiows.android.trans.view.detail.SummaryRetryController
import com.bravavio.aiows.android.trans.view.detail.TranscriptController
import com.bravavio.aiows.android.trans.view.detail.TranscriptSearchController
import com.bravavio.aiows.android.trans.view.detail.VoiceprintPromptController
import com.bravavio.aiows.android.trans.view.detail.analysis.AnalysisRenderer
import com.bravavio.aiows.android.trans.view.detail.analysis.AnalysisRunner
import com.bravavio.aiows.android.trans.view.detail.analysis.AnalysisTabController
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The recording-detail screen: one meeting card with its title, summary, action items, analyses
 * and transcript. It opens from a card id, with the card the caller already holds shown at once
 * while the stored or fetched copy loads. Each part of the page has its own controller in
 * trans/view/detail; this activity holds the card and wires them together.
 */
class RecordingDetailV3Activity : BaseActivity() {

    /**
     * Inflated in onCreate before any controller is built, so every controller receives a live
     * binding.
     */
    internal lateinit var mBinding: ActivityFigRecordingDetailBinding

    /**
     * Comes from EXTRA_CARD_ID, or from the passed card's card_id when that extra is blank; it may
     * still be empty, and then loadStored does nothing.
     */
    internal var mCardId: String = ""
    /**
     * Null until the intent carries a card or a load fills it; renderCard treats null as the
     * loading state unless the data loader reports an error.
     */
    internal var mCard: CardVo? = null
    internal var mTaskId: String = ""

    /** True while the page has changes the list behind it has not seen yet. */
    internal var dirty = false

    /**
     * The property dirty already produces a JVM setter named setDirty(boolean), so this explicit
     * function is renamed to markDirty on the JVM to avoid a clashing signature.
     */
    @JvmName("markDirty")
    internal fun setDirty(value: Boolean) {
        dirty = value
    }

    /**
     * Both view models are created on first access and scoped to this activity through
     * ViewModelProvider(this).
     */
    internal val mCardViewModel: CardViewModel by lazy { ViewModelProvider(this)[CardViewModel::class.java] }
    internal val mAlibabaViewModel: AlibabaViewModel by lazy { ViewModelProvider(this)[AlibabaViewModel::class.java] }
    /**
     * Cleared in onDestroy, which disposes every subscription added to it.
     */
    internal val disposables = CompositeDisposable()
    internal val transCache: TransDatabaseCache by lazy { TransDatabaseCache.getInstance(this) }
    internal val retranscribeFixture: RetranscribeFixture? by lazy { RetranscribeFixtureLoader.resolve(null, false, null) }

    /** Sample cards are read-only demos: writes are intercepted with a notice. */
    internal val isSampleCard: Boolean get() = SampleCards.isSample(mCard)

    /** Opened from a long recording's review, which lands on the transcript. */
    internal var longRecordingContext = false
    /** Set once a search hit passed in by the caller has been revealed. */
    internal var noteSearchNavigationConsumed = false
    /** The card, audio source and revision that the player's audio was last bound for. */
    private var boundAudio: Triple<String, AudioRefData?, String?>? = null
    /** The user's own speaker name, when known; offers voiceprint enrolment after self-naming. */
    internal var meName: String? = null
    /** Completes once the fetched card is cached, so a player handoff reads the fresh copy. */
    internal val playerHandoffReadReady = CompletableDeferred<Unit>()

    /**
     * Written only by selectSubtab; selectTopTab reads it to restore the last subtab when the
     * meeting tab is shown again.
     */
    internal var currentSubtab: View? = null
        private set

    /**
     * Every controller is assigned in onCreate, before onStart and the other callbacks that touch
     * them run.
     */
    internal lateinit var dataLoader: DetailDataLoader
    internal lateinit var transcriptController: TranscriptController
    internal lateinit var transcriptSearchController: TranscriptSearchController
    internal lateinit var audioController: DetailAudioController
    internal lateinit var aiNoteController: AiNoteController
    internal lateinit var retranscribeController: RetranscribeController
    internal lateinit var voiceprintPromptController: VoiceprintPromptController
    internal lateinit var translationController: MeetingTranslationController
    private lateinit var actionItemController: ActionItemController
    private lateinit var summaryRetryController: SummaryRetryController
    private lateinit var speakerInsightController: SpeakerInsightController
    private lateinit var speakerEditEntryController: SpeakerEditEntryController
    private lateinit var guideController: FirstTimeGuideController
    private lateinit var meetingTabRenderer: MeetingTabRenderer
    private lateinit var exportController: DetailExportController
    private lateinit var analysisTabController: AnalysisTabController
    private lateinit var analysisRunner: AnalysisRunner

    /**
     * Registered as a field initializer so that registration happens before the activity is
     * started, as the Activity Result API requires.
     */
    private val editorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data ?: return@registerForActivityResult
        // Results that are not RESULT_OK, or that carry no data, leave the page untouched.
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // A content replacement takes priority over the text-saved and speaker flags and triggers
        // the full refresh path instead.
        if (data.getBooleanExtra(EditRecordingActivity.EXTRA_RESULT_CONTENT_REPLACED, false)) {
            dirty = true
            dataLoader.refreshAfterContentReplaced()
        } else if (data.getBooleanExtra(EditRecordingActivity.EXTRA_RESULT_TEXT_SAVED, false) ||
            data.getBooleanExtra(EditRecordingActivity.EXTRA_RESULT_SPEAKERS_CHANGED, false)
        ) {
            dirty = true
            // The first saved segment is handed to the transcript controller for after the
            // refresh; the -1 defaults become null, so 0 ms is kept while an absent extra gives
            // null.
            transcriptController.pendingSavedTextRawId = data.getStringExtra(EditRecordingActivity.EXTRA_RESULT_TEXT_RAW_ID)
            transcriptController.pendingSavedTextStart =
                data.getLongExtra(EditRecordingActivity.EXTRA_RESULT_FIRST_TEXT_MS, -1L).takeIf { it >= 0 }
            transcriptController.pendingSavedTextIndex =
                data.getIntExtra(EditRecordingActivity.EXTRA_RESULT_FIRST_TEXT_INDEX, -1).takeIf { it >= 0 }
            // Saved text and renamed speakers share this one refresh.
            dataLoader.refreshCardAfterSpeakerRename()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityFigRecordingDetailBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        // The as? cast yields null when the extra is missing or is not a CardVo.
        mCard = intent.getSerializableExtra(EXTRA_CARD) as? CardVo
        // For example, a blank card-id extra with a passed card whose id is "c1" gives "c1"; with
        // neither, the id is empty.
        mCardId = intent.getStringExtra(EXTRA_CARD_ID).orEmpty().ifBlank { mCard?.card_id.orEmpty() }
        mTaskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
        // Picks the transcript subtab as the opening one further down.
        longRecordingContext = intent.getBooleanExtra(EXTRA_OPEN_TRANSCRIPT, false)

        // Controllers are built in dependency order: search takes the transcript controller, and
        // the analysis renderer is shared by the tab controller and the runner.
        translationController = MeetingTranslationController(this)
        aiNoteController = AiNoteController(this)
        transcriptController = TranscriptController(this, mBinding)
        transcriptSearchController = TranscriptSearchController(this, mBinding, transcriptController)
        audioController = DetailAudioController(this)
        retranscribeController = RetranscribeController(this, mBinding)
        voiceprintPromptController = VoiceprintPromptController(this, mBinding)
        actionItemController = ActionItemController(this, mBinding)
        summaryRetryController = SummaryRetryController(this)
        speakerInsightController = SpeakerInsightController(this, mBinding)
        speakerEditEntryController = SpeakerEditEntryController(this, mBinding)
        guideController = FirstTimeGuideController(this, mBinding)
        meetingTabRenderer = MeetingTabRenderer(this, mBinding)
        exportController = DetailExportController(this)
        val analysisRenderer = AnalysisRenderer(this, mBinding)
        analysisTabController = AnalysisTabController(this, mBinding, analysisRenderer)
        analysisRunner = AnalysisRunner(this, analysisTabController, analysisRenderer)
        // The runner is built after the tab controller that it takes, so the tab controller gets
        // its runner reference here to close the loop.
        analysisTabController.runner = analysisRunner
        dataLoader = DetailDataLoader(this)

        // Setup runs only after every controller is constructed, so a controller that reaches
        // another through the activity finds it assigned rather than hitting an uninitialized
        // lateinit.
        aiNoteController.start()
        transcriptController.setup()
        transcriptSearchController.setup()
        retranscribeController.setup()
        voiceprintPromptController.setup()
        speakerEditEntryController.setup()
        meetingTabRenderer.renderCanvasGrid()

        mBinding.recordingBackBtn.setOnClickListener { finish() }
        mBinding.recordingMenuBtn.setOnClickListener { exportController.showMoreMenu() }
        mBinding.recordingShareBtn.setOnClickListener { exportController.showShareSheet() }
        mBinding.recordingEditBtn.setOnClickListener { openEditor() }
        mBinding.recordingAnalysisAdd.setOnClickListener { analysisTabController.showNewAnalysisSheet() }
        mBinding.recordingAnalysisManage.setOnClickListener { analysisTabController.showAnalysisManagementMenu() }
        mBinding.recordingAnalysisEmptyCta.setOnClickListener { analysisTabController.showNewAnalysisSheet() }
        mBinding.recordingAnalysisEmptyRestore.setOnClickListener { analysisTabController.showAnalysisManagementMenu() }
        // Sample cards show the notice instead of the create sheet.
        mBinding.recordingCreateTodo.setOnClickListener { if (!interceptWrite()) actionItemController.openCreateSheet() }
        // Switching to the meeting tab restores the current subtab, which can exit search; enter
        // runs after that, so that exit does not undo it.
        mBinding.recordingSearchBtn.setOnClickListener { selectTopTab(mBinding.recordingTabMeeting); transcriptSearchController.enter() }
        mBinding.recordingTabMeeting.setOnClickListener { selectTopTab(it) }
        mBinding.recordingTabCanvas.setOnClickListener { selectTopTab(it) }
        // The AI chat tab opens a separate screen and does not change the selected tab.
        mBinding.recordingTabAiChat.setOnClickListener { ChatHostActivity.start(this, recordingId = mCardId) }
        // currentSubtab is still null here, so no subtab is restored; the initial subtab is chosen
        // below without animation.
        selectTopTab(mBinding.recordingTabMeeting)
        mBinding.recordingSummaryTab.setOnClickListener { selectSubtab(it, true) }
        mBinding.recordingTranscriptTab.setOnClickListener { selectSubtab(it, true) }
        mBinding.recordingAnalysisTab.setOnClickListener { selectSubtab(it, true) }
        selectSubtab(if (longRecordingContext) mBinding.recordingTranscriptTab else mBinding.recordingSummaryTab, false)
        mBinding.root.addOnLayoutChangeListener(TranscriptQueryLayoutListener(this))

        // The first render uses the intent's card or null, which shows the loading state.
        renderCard()
        transcriptController.startObservingTranscript()
        // Runs in lifecycleScope, so the observation is cancelled when the activity is destroyed.
        lifecycleScope.launch { CardDetailRoomObserver(this@RecordingDetailV3Activity).observe() }
        // A missing EXTRA_FROM defaults to 1, the stored-card case described at newInstance.
        dataLoader.startInitialLoad(intent.getIntExtra(EXTRA_FROM, 1))
        // A stored copy is looked up only when the caller passed no card.
        if (mCard == null) loadStored()
    }

    /** Shows the stored copy of the card while the remote read runs. */
    private fun loadStored() {
        val cardId = mCardId.takeIf { it.isNotBlank() } ?: return
        lifecycleScope.launch {
            // Any failure in the lookup becomes null, so the page keeps whatever state the data
            // loader shows.
            val card = runCatching { CardDetailCache.loadOrFetch(this@RecordingDetailV3Activity, cardId) }
                .getOrNull()
            // The result is dropped if the activity is going away, the id changed meanwhile, or
            // another path already set a card, so an older stored copy never overwrites it.
            if (isFinishing || isDestroyed || cardId != mCardId || mCard != null) return@launch
            // A null result leaves the page as it is.
            mCard = card ?: return@launch
            renderCard()
        }
    }

    override fun onStart() {
        super.onStart()
        dataLoader.onStart()
        retranscribeController.onStart()
        analysisRunner.onDisplayStarted()
    }

    override fun onPause() {
        super.onPause()
        transcriptController.onPause()
    }

    /**
     * Controllers stop before super.onStop, and in onDestroy they are torn down before
     * super.onDestroy.
     */
    override fun onStop() {
        dataLoader.onStop()
        retranscribeController.onStop()
        transcriptController.onDisplayStopped()
        analysisRunner.onDisplayStopped()
        super.onStop()
    }

    override fun onDestroy() {
        dataLoader.onDestroy()
        transcriptController.onDestroy()
        retranscribeController.onDestroy()
        voiceprintPromptController.onDestroy()
        summaryRetryController.onDestroy()
        analysisRunner.onDestroy()
        aiNoteController.close()
        translationController.close()
        exportController.close()
        disposables.clear()
        super.onDestroy()
    }

    /** Renders the card into every part of the page. */
    internal fun renderCard() {
        val card = mCard
        aiNoteController.onCardRendering()
        // The player's audio is bound again only when the card, its audio source or its revision changed, so a
        // render of the same card leaves what plays alone.
        val audio = card?.let { Triple(it.card_id, it.payload?.info?.audioRef, it.updated_at) }
        // For example, a second render with the same card id, audio reference and updated_at skips
        // the rebind; a new updated_at rebinds the player.
        if (audio != null && audio != boundAudio) {
            boundAudio = audio
            audioController.bindAudioSource()
        }
        // The AI-note title, when present, wins over the card title; otherwise an empty string is
        // shown.
        mBinding.figRecordingTitle.text = aiNoteController.detailTitle() ?: card?.title.orEmpty()
        // A blank summary counts as absent: "  " gives null, so the body is hidden.
        val summary = card?.payload?.info?.summary?.takeIf { it.isNotBlank() }
        mBinding.figSummaryBody.text = summary.orEmpty()
        mBinding.figSummaryBody.visibility = if (summary != null) View.VISIBLE else View.GONE
        // A translation is looked up under the key "summary" only when there is a summary.
        TranslationReadingBlocks.bind(mBinding.figSummaryBody, summary.orEmpty(), summary?.let { translationController.translation("summary", it) })
        // The empty-summary notice needs a loaded card, so neither the body nor the notice appears
        // while loading.
        mBinding.figSummaryEmpty.visibility = if (summary == null && card != null) View.VISIBLE else View.GONE
        mBinding.recordingSampleBanner.visibility = if (isSampleCard) View.VISIBLE else View.GONE
        // A load error turns loading off, so the action-item and speaker binders then see a null
        // card that is not loading.
        val loading = card == null && !dataLoader.hasCardLoadError
        actionItemController.bindActionItems(card, loading)
        speakerInsightController.bindSpeakerInsights(card, loading)
        speakerEditEntryController.bind(card)
        voiceprintPromptController.bind(card)
        summaryRetryController.render()
        retranscribeController.onCardRendered(card)
        translationController.bind()
        dataLoader.maybeLoadTranscriptOnce(card?.payload?.temp?.meetingTaskStatus)
        // Passes the transcript id currently known to the analysis tab controller.
        analysisRunner.maybeLoadLatestComponentAnalysis(analysisTabController.currentRawTranscriptId())
        aiNoteController.onCardRendered()
        // Runs last so the summary and analysis text are bound before the search match is looked
        // for.
        revealNoteSearchTarget()
    }

    /** Meeting shows the subtabs' content, canvas its suggestions; the indicator sits under the tab. */
    private fun selectTopTab(tab: View) {
        // Identity comparison selects exactly the tapped tab and clears the other.
        listOf(mBinding.recordingTabMeeting, mBinding.recordingTabCanvas).forEach { it.isSelected = it === tab }
        val canvas = tab === mBinding.recordingTabCanvas
        mBinding.recordingMeetingSubtabBar.visibility = if (canvas) View.GONE else View.VISIBLE
        mBinding.recordingCanvasContent.visibility = if (canvas) View.VISIBLE else View.GONE
        // The canvas view hides every meeting surface, including both analysis empty states and
        // the custom tab view.
        if (canvas) {
            mBinding.recordingSummaryView.visibility = View.GONE
            mBinding.recordingTranscriptScroll.visibility = View.GONE
            mBinding.recordingAnalysisEmpty.visibility = View.GONE
            mBinding.recordingAnalysisAllEmpty.visibility = View.GONE
            mBinding.recordingCustomTabView.visibility = View.GONE
            transcriptController.syncCompactTransportVisibility()
        } else {
            // Returning to the meeting tab reapplies the remembered subtab without animation.
            currentSubtab?.let { selectSubtab(it, false) }
        }
        // Posted so that widths are measured; e.g. a tab at x 100 and width 200 with a 40-wide
        // indicator puts it at 100 + 80 = 180.
        mBinding.recordingTopTabIndicator.post {
            mBinding.recordingTopTabIndicator.x = tab.x + (tab.width - mBinding.recordingTopTabIndicator.width) / 2f
        }
    }

    /** A global search hit in the note: its text is highlighted where the page shows it, once. */
    private fun revealNoteSearchTarget() {
        // The target is read from the intent on every call; without it, nothing happens.
        val target = intent.getSerializableExtra(EXTRA_NOTE_SEARCH_TARGET) as? NoteSearchTarget ?: return
        val card = mCard ?: return
        // Checked after the card, so until a card exists, each render retries.
        if (noteSearchNavigationConsumed) return
        // Null when the text is not available yet, such as an analysis source that has not loaded;
        // recheckAiNoteAnalysisSources calls back in later.
        val source = target.sourceText(card, analysisTabController.knownAiNoteSources()) ?: return
        val analysisKey = target.analysisKey
        // An analysis hit without a key falls through to the summary subtab.
        if (target.module == "analysis" && analysisKey != null) {
            analysisTabController.selectSearchComponent(analysisKey)
        } else {
            selectSubtab(mBinding.recordingSummaryTab, false)
        }
        // The translated projection of the same text, or empty when there is none, so a match can
        // be placed in translated text too.
        val projected = translationController.translation(target.module, source).orEmpty()
        // The flag is set only once a match view is found, so a render without a match tries again
        // next time.
        val match = NoteSearchInlineBinding.bind(mBinding.recordingScroll, target, source, projected) ?: return
        noteSearchNavigationConsumed = true
        // Posted until after layout; requestRectangleOnScreen with immediate true scrolls the
        // whole match into view without animating.
        match.post { match.requestRectangleOnScreen(android.graphics.Rect(0, 0, match.width, match.height), true) }
    }

    /** Renders the translated or original text of the page again. */
    internal fun renderTranslationContent() {
        renderCard()
        transcriptController.renderTranscriptSpeakers()
        analysisTabController.refreshSelectedTranslation()
    }

    /**
     * The summary and transcript views are toggled here, while the analysis surfaces are left to
     * the analysis tab controller in both branches.
     */
    internal fun selectSubtab(tab: View, animate: Boolean) {
        currentSubtab = tab
        listOf(mBinding.recordingSummaryTab, mBinding.recordingTranscriptTab, mBinding.recordingAnalysisTab)
            .forEach { it.isSelected = it === tab }
        mBinding.recordingSummaryView.visibility =
            if (tab === mBinding.recordingSummaryTab) View.VISIBLE else View.GONE
        mBinding.recordingTranscriptScroll.visibility =
            if (tab === mBinding.recordingTranscriptTab) View.VISIBLE else View.GONE
        // The underline moves to the tab's x over 200 ms, or jumps there at once when animate is
        // false.
        mBinding.recordingSubtabUnderline.animate()
            .x(tab.x)
            .setDuration(if (animate) 200L else 0L)
            .start()
        if (tab === mBinding.recordingAnalysisTab) {
            analysisTabController.onAnalysisTabSelected()
        } else {
            analysisTabController.syncAnalysisSurface()
        }
        transcriptController.syncCompactTransportVisibility()
        aiNoteController.onMeetingTabChanged()
        // Leaving the transcript subtab ends any in-transcript search.
        if (tab !== mBinding.recordingTranscriptTab) transcriptSearchController.exit()
    }

    internal fun selectedAnalysisExport(): ExportAnalysis? = analysisTabController.selectedExport()

    /** Opens the editor on the transcript prepared for editing; with [findQuery], replacing on that match. */
    internal fun openEditor(findQuery: String? = null, findStartMs: Long = -1L, findOrdinal: Int = 0, findSegmentIndex: Int = -1) {
        // Sample cards and a running retranscription both block the editor.
        if (interceptWrite() || retranscribeController.interceptWhileProcessing()) return
        lifecycleScope.launch {
            // Suspends while the transcript is prepared; false aborts without opening the editor.
            if (!transcriptController.prepareForEditor()) return@launch
            editorLauncher.launch(
                EditRecordingActivity.intentOf(
                    this@RecordingDetailV3Activity,
                    cardId = mCardId,
                    card = mCard,
                    editVersion = transcriptController.preparedEditVersion,
                    editChecked = transcriptController.preparedEditVersion != null,
                    findQuery = findQuery,
                    findStartMs = findStartMs,
                    findOrdinal = findOrdinal,
                    replacing = findQuery != null,
                    findSegmentIndex = findSegmentIndex,
                )
            )
        }
    }

    /** True, with a notice, when the page shows a sample card, which takes no edits. */
    internal fun interceptWrite(): Boolean {
        // A non-sample card passes through with no notice.
        if (!isSampleCard) return false
        interceptSampleWrite()
        return true
    }

    internal fun interceptSampleWrite() {
        Toast.makeText(this, R.string.sample_recording_not_editable, Toast.LENGTH_SHORT).show()
    }

    internal fun reportMeetingValueAction(action: String) {
        // Only writes a debug log line with the action and the card id.
        android.util.Log.d(TAG, "meeting value action=$action card=$mCardId")
    }

    internal fun toastTodo() {
        Toast.makeText(this, R.string.fig_common_feature_in_progress, Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses the first locale of the current configuration.
     */
    internal fun uiLocale(): Locale = resources.configuration.locales[0]

    /**
     * An empty card id maps to the fixed "default_session" key, so every id-less page shares it.
     */
    internal fun cacheSessionId(): String = mCardId.ifEmpty { "default_session" }

    internal fun dismissGuide() = guideController.dismiss()

    internal fun notifyTranscriptDisplayed() = guideController.maybeShow()

    internal fun clearFindForReplacedTranscript() {
        transcriptSearchController.exit()
    }

    /** A new transcript replaces the old one: analyses of the old transcript are dropped. */
    internal fun onTranscriptReplaced(previousRawTranscriptId: String?, rawTranscriptId: String?) {
        // The same id, including both being null, changes nothing.
        if (previousRawTranscriptId == rawTranscriptId) return
        dirty = true
        // The old analysis tabs are dropped before the latest analysis for the new transcript id
        // is requested.
        analysisTabController.removeAllAnalysisTabs()
        analysisRunner.maybeLoadLatestComponentAnalysis(rawTranscriptId)
    }

    internal fun onFreshPlayerHandoffCardCached() {
        // CompletableDeferred completes once; later calls return false and leave it completed.
        playerHandoffReadReady.complete(Unit)
    }

    /** The card can no longer be read by this account: the page closes. */
    internal fun onAiNoteAccessRevoked() {
        // Guards against finishing twice or after destruction.
        if (isFinishing || isDestroyed) return
        // Set before finish so the list behind receives the card id and refreshes.
        dirty = true
        finish()
    }

    internal fun recheckAiNoteAnalysisSources() {
        // New analysis sources may now hold the search hit, so the reveal is retried.
        aiNoteController.onAnalysisSourcesChanged(analysisTabController.knownAiNoteSources())
        revealNoteSearchTarget()
    }

    internal fun refreshAiNoteSources() {
        analysisRunner.refreshLatestForAiNoteSourceMismatch()
    }

    override fun finish() {
        // Without changes, no result is set and the caller gets the default canceled result.
        if (dirty) setResult(RESULT_OK, Intent().putExtra(EXTRA_CARD_ID, mCardId))
        super.finish()
    }

    companion object {
        private const val TAG = "RecordingDetailV3"
        private const val EXTRA_CARD = "extra_card"
        private const val EXTRA_CARD_ID = "extra_card_id"
        private const val EXTRA_USER_ID = "extra_user_id"
        private const val EXTRA_TASK_ID = "extra_task_id"
        private const val EXTRA_FROM = "extra_from"
        private const val EXTRA_ENTRY_SOURCE = "extra_entry_source"
        private const val EXTRA_OPEN_TRANSCRIPT = "extra_open_transcript"
        private const val EXTRA_LOCAL_ONLY = "extra_local_only"
        private const val EXTRA_BACKGROUND_COMPLETION = "extra_background_completion"
        private const val EXTRA_HANDOFF_OWNER = "extra_handoff_owner"
        private const val EXTRA_HANDOFF_GENERATION = "extra_handoff_generation"
        /**
         * Public so that other classes can put or read these extras.
         */
        const val EXTRA_TRANSCRIPT_QUERY = "extra_transcript_query"
        const val EXTRA_NOTE_SEARCH_TARGET = "extra_note_search_target"

        /**
         * The detail screen for a card, or null when neither [cardId] nor [sourceCard] names one.
         * [from] is 1 to open a stored card and 0 to stop a realtime meeting first.
         */
        fun newInstance(
            context: Context,
            userId: String? = null,
            sourceCard: CardVo? = null,
            cardId: String? = null,
            from: Int = 1,
            entrySource: String? = null,
            openTranscript: Boolean = false,
            localOnly: Boolean = false,
            fromBackgroundCompletion: Boolean = false,
        ): Intent? {
            // A non-blank cardId wins; otherwise the source card's id is used; for example cardId
            // " " with source "c2" gives "c2", and both blank give null.
            val id = cardId?.takeIf { it.isNotBlank() } ?: sourceCard?.card_id?.takeIf { it.isNotBlank() }
                ?: return null
            return Intent(context, RecordingDetailV3Activity::class.java)
                .putExtra(EXTRA_CARD_ID, id)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_FROM, from)
                .putExtra(EXTRA_ENTRY_SOURCE, entrySource)
                .putExtra(EXTRA_OPEN_TRANSCRIPT, openTranscript)
                .putExtra(EXTRA_LOCAL_ONLY, localOnly)
                .putExtra(EXTRA_BACKGROUND_COMPLETION, fromBackgroundCompletion)
                .apply { sourceCard?.takeIf { it.card_id == id }?.let { putExtra(EXTRA_CARD, it) } }
        }

        /**
         * The detail screen for a recording that started from the player; null unless the card
         * belongs to [owner]'s account.
         */
        fun newInstanceForStartedRecording(context: Context, card: CardVo, owner: AccountEpochToken): Intent? {
            // A blank user_id gives a null fingerprint, which fails the owner comparison and
            // returns null.
            val cardOwner = card.user_id.takeIf { it.isNotBlank() }?.let(AccountEpochGates::fingerprintFor)
            if (cardOwner != owner.ownerFingerprint) return null
            // Opens on the transcript; the ?. chain keeps the handoff extras off a null intent
            // when the card has no usable id.
            return newInstance(context, card.user_id, card, card.card_id, openTranscript = true)
                ?.putExtra(EXTRA_HANDOFF_OWNER, owner.ownerFingerprint)
                ?.putExtra(EXTRA_HANDOFF_GENERATION, owner.generation)
        }
    }
}
