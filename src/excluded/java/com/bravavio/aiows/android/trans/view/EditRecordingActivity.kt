package com.bravavio.aiows.android.trans.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupMenu
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.palette.SpeakerColorAllocator
import com.bravavio.aiows.android.databinding.ActivityFigEditRecordingBinding
import com.bravavio.aiows.android.databinding.ViewTranscriptFindReplaceBinding
import com.bravavio.aiows.android.home.viewmodel.CardViewModel
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.trans.edit.EditorSpeakerDraft
import com.bravavio.aiows.android.trans.edit.EditorTextSubmission
import com.bravavio.aiows.android.trans.edit.MeetingEditorSavePlan
import com.bravavio.aiows.android.trans.edit.TranscriptEditContext
import com.bravavio.aiows.android.trans.edit.TranscriptFindLayout
import com.bravavio.aiows.android.trans.edit.TranscriptReplacement
import com.bravavio.aiows.android.trans.edit.TranscriptReplacementPreviewDialog
import com.bravavio.aiows.android.trans.speaker.SpeakerBadge
import com.bravavio.aiows.android.trans.speaker.SpeakerDisplay
import com.bravavio.aiows.android.trans.speaker.SpeakerDisplayPolicy
import com.bravavio.aiows.android.trans.speaker.SpeakerJudgment
import com.bravavio.aiows.android.trans.speaker.toSpeakerJudgment
import com.bravavio.aiows.android.trans.view.detail.TranscriptSearchHit
import com.bravavio.aiows.android.voiceprint.VoiceprintFacts
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Transcript editor for one recording: speaker rows with editable bodies, an in-page
 * find/replace bar and an audio player.
 */
class EditRecordingActivity : BaseActivity() {
    private lateinit var mBinding: ActivityFigEditRecordingBinding

    internal var mCardId: String = ""
    internal var mCard: CardVo? = null
    private var mCardViewModel: CardViewModel? = null
    internal var transCache: TransDatabaseCache? = null
    internal var currentTitle = ""
    private var originalTitle = ""
    private var currentMetaDate = "—"
    private var currentMetaDuration = "—"
    private var currentSpeakersText = "—"
    private val segments = mutableListOf<EditableSpeakerSegment>()

    // Speaker identities confirmed on this page; they override the card's speakers.
    internal val acknowledgedSpeakers: MutableMap<String, SpeakerJudgment> = LinkedHashMap()

    /** Base transcript version passed in by the caller; null when none was given. */
    internal var editBaseVersion: String? = null

    internal var sourceWasReloaded = false
    internal var editorSourceComplete = false
    internal var editMetadataChecked = false
    internal var speakersWereSaved = false
    internal var textWasSaved = false

    internal val replacementSession = TranscriptReplacement()
    internal var audioOwner: AccountEpochToken? = null
    private var audioSourceVersion: Long = 0L
    private var lastAudioPath: String? = null
    private var sourceReadGeneration = 0
    internal var contentReplaced = false

    internal var activeSave: MeetingEditorSavePlan? = null
    internal var unconfirmedSave: MeetingEditorSavePlan? = null

    private var discardDialog: Dialog? = null
    private var adapter: EditRecordingAdapter? = null
    private val disposables = CompositeDisposable()

    /**
     * -1 when no speaker body holds focus.
     */
    private var focusedAdapterPosition: Int = -1

    // Body selection captured when the find bar opens: (adapter position, selection start, selection end).
    internal var findReturnSelection: Triple<Int, Int, Int>? = null

    // ── transcript search ────────────────────────
    private var editorSearchHits = emptyList<TranscriptSearchHit>()
    /**
     * -1 when no hit is current.
     */
    private var editorSearchIndex = -1
    private var replacingMode = false
    internal var initialFindStartMs = -1L
    private var initialFindOrdinal = 0
    private var initialFindSegmentIndex = -1
    internal var initialFindLocated = false
    private var hasAppliedStartPosition = false

    private var lastSeekedSegmentStartMs: Long = -1L
    private val speakerAllocator = SpeakerColorAllocator()

    // Dialogs opened by this page.
    private val pageDialogs = mutableListOf<Dialog>()

    /**
     * Card speakers with a null or blank speakerId are dropped. The map plus lets
     * acknowledgedSpeakers win on a shared id: if the card maps "s1" to A and this page confirmed
     * "s1" as B, the result holds B.
     */
    private fun speakerIdentities(): Map<String, SpeakerJudgment> =
        (mCard?.payload?.info?.speakers ?: emptyList())
            .mapNotNull { person -> person.speakerId?.ifBlank { null }?.let { it to person.toSpeakerJudgment() } }
            .toMap() + acknowledgedSpeakers

    /**
     * Trailing colons and spaces are trimmed from the name, e.g. "Alice: " becomes "Alice".
     */
    private fun speakerDisplay(speakerId: String, name: String?): SpeakerDisplay = SpeakerDisplayPolicy.resolveSpeaker(
        speakerId = speakerId,
        displayName = name?.trimEnd(':', ' '),
        identities = speakerIdentities(),
        fallback = getString(R.string.export_default_speaker_numbered),
    ) { getString(R.string.export_default_speaker_numbered, resolveSpeakerIndex(speakerId).toString()) }

    private fun annotatedSpeaker(name: String, badge: SpeakerBadge): String =
        if (badge.isPending) "$name · ${getString(R.string.speaker_pending_confirmation)}" else name

    internal val editorSearchBar: ViewTranscriptFindReplaceBinding
        get() = mBinding.editRecordingSearchBar

    // The last text submissions sent, with the edit context they were sent under.
    internal var lastTextIntent:
        Pair<List<EditorTextSubmission>, TranscriptEditContext>? = null

    internal var firstSavedSegmentIndex: Int? = null
    internal var firstSavedStartMs: Long? = null

    private var isCheckingEditVersion = false
    internal var needsEditVersionRefresh = false
    private var speakerDraft = EditorSpeakerDraft(emptyList())

    companion object {
        private const val TAG = "EditRecordingV3"

        private const val EXTRA_CARD = "extra_card"
        private const val EXTRA_CARD_ID = "extra_card_id"
        const val EXTRA_EDIT_VERSION = "extra_edit_version"
        const val EXTRA_EDIT_CHECKED = "extra_edit_checked"
        const val EXTRA_RESULT_TEXT_SAVED = "extra_result_text_saved"
        const val EXTRA_RESULT_TEXT_RAW_ID = "extra_result_text_raw_id"
        const val EXTRA_RESULT_FIRST_TEXT_INDEX = "extra_result_first_text_index"
        const val EXTRA_RESULT_FIRST_TEXT_MS = "extra_result_first_text_ms"
        const val EXTRA_RESULT_POSITION_MS = "extra_result_position_ms"
        const val EXTRA_START_POSITION_MS = "extra_start_position_ms"
        const val EXTRA_RESULT_SPEAKERS_CHANGED = "extra_result_speakers_changed"
        const val EXTRA_RESULT_SAVE_UNCONFIRMED = "extra_result_save_unconfirmed"
        const val EXTRA_RESULT_CONTENT_REPLACED = "extra_result_content_replaced"
        const val EXTRA_FIND_QUERY = "extra_find_query"
        const val EXTRA_FIND_START_MS = "extra_find_start_ms"
        const val EXTRA_FIND_ORDINAL = "extra_find_ordinal"
        const val EXTRA_FIND_SEGMENT_INDEX = "extra_find_segment_index"
        const val EXTRA_REPLACE_MODE = "extra_replace_mode"
        private const val TYPE_HEADER = 0
        private const val TYPE_SPEAKER = 1
    }

    /**
     * No-op defaults, so listeners only override afterTextChanged.
     */
    private abstract class SimpleTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    // ========== Lifecycle ==========

    override fun onCreate(savedInstanceState: Bundle?) {
        // onActivityPreCreated runs before super.onCreate and is paired with onActivityPostCreated
        // as the last step of onCreate.
        ActivityInjector.onActivityPreCreated(this)

        // Light system bars with transparent scrims.
        enableEdgeToEdge(SystemBarStyle.light(0, 0), SystemBarStyle.light(0, 0))
        super.onCreate(savedInstanceState)
        // Captured once, right after super.onCreate, before any audio or transcript work starts.
        audioOwner = RecordingAudioSource.captureAccount(this)

        mBinding = ActivityFigEditRecordingBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        mBinding.editRecordingPlayer.setPlaybackWindow(window)

        mCardId = intent.getStringExtra(EXTRA_CARD_ID) ?: ""
        mCard = intent.getSerializableExtra(EXTRA_CARD) as? CardVo
        // The id extra wins; the card's own id is used only when that extra is absent or empty.
        // Without either, the id stays "".
        if (mCardId.isEmpty()) {
            mCardId = mCard?.card_id ?: ""
        }

        transCache = TransDatabaseCache.getInstance(this)
        mCardViewModel = ViewModelProvider(this)[CardViewModel::class.java]

        attachSystemBarInsets()

        disposables.add(VoiceprintFacts.prewarm(mCardId))

        renderInitialFromCard()
        setupRecyclerView()
        editBaseVersion = intent.getStringExtra(EXTRA_EDIT_VERSION)
        editMetadataChecked = intent.getBooleanExtra(EXTRA_EDIT_CHECKED, false)
        // The source counts as complete only when the caller already checked the edit metadata.
        editorSourceComplete = editMetadataChecked

        // -1 marks a start time or segment index the caller did not pass. The ordinal defaults to
        // 0.
        initialFindStartMs = intent.getLongExtra(EXTRA_FIND_START_MS, -1L)
        initialFindOrdinal = intent.getIntExtra(EXTRA_FIND_ORDINAL, 0)
        initialFindSegmentIndex = intent.getIntExtra(EXTRA_FIND_SEGMENT_INDEX, -1)
        // The watchers must be attached before the initial query is set below, so that the setText
        // call refreshes the hits.
        setupEditorSearch()
        intent.getStringExtra(EXTRA_FIND_QUERY)?.let { initialQuery ->
            replacingMode = intent.getBooleanExtra(EXTRA_REPLACE_MODE, false)
            openEditorFind()
            // Set after the bar is visible; this fires the search watcher, which refreshes with
            // true.
            editorSearchBar.transcriptSearchInput.setText(initialQuery)
        }

        loadCardFromCache()

        mBinding.editRecordingCancel.setOnClickListener {
            requestDismiss()
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back first closes the in-page search, then defers to requestDismiss().
                    if (editorSearchBar.root.visibility == View.VISIBLE) {
                        closeEditorFind()
                        return
                    }
                    requestDismiss()
                }
            },
        )

        // After a replacement, Save compares against the latest source instead of saving directly.
        mBinding.editRecordingSave.setOnClickListener {
            // After a replacement, Save compares against the latest source instead of saving.
            if (contentReplaced) {
                compareLatestSource()
                return@setOnClickListener
            }
            onSaveClicked()
        }
        // Run once after the Save listener is attached.
        updateSaveAvailability()

        setupAudioPlayer()

        loadTranscriptFromCache()

        ActivityInjector.onActivityPostCreated(this)
    }

    // ========== Transcript search ==========

    private fun setupEditorSearch() {
        TranscriptFindLayout.configure(editorSearchBar.root)
        mBinding.editRecordingSearch.setOnClickListener { openEditorFind() }
        editorSearchBar.transcriptSearchInput.addTextChangedListener(
            object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    // A new query invalidates the undo snapshot, and the current hit resets to
                    // none.
                    replacementSession.clearUndo()
                    editorSearchIndex = -1
                    refreshEditorSearch(true)
                }
            },
        )
        editorSearchBar.transcriptReplaceInput.addTextChangedListener(
            object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    // Replacement text does not change the hits, so only the bar is re-rendered,
                    // with no refresh.
                    replacementSession.clearUndo()
                    renderEditorSearch(false)
                }
            },
        )
        editorSearchBar.transcriptSearchClear.setOnClickListener {
            editorSearchBar.transcriptSearchInput.setText("")
        }
        editorSearchBar.transcriptSearchClose.setOnClickListener { closeEditorFind() }
        editorSearchBar.transcriptSearchMode.setOnClickListener { chip ->
            // Item 1 = find only, item 2 = find and replace.
            val menu = PopupMenu(this, chip)
            menu.menu.add(0, 1, 0, R.string.transcript_find_label)
            menu.menu.add(0, 2, 1, R.string.transcript_find_replace)
            menu.setOnMenuItemClickListener { item ->
                replacingMode = item.itemId == 2
                replacementSession.clearUndo()
                syncEditorFindLayout()
                renderEditorSearch(false)
                true
            }
            menu.show()
        }
        editorSearchBar.transcriptReplaceOne.setOnClickListener {
            // In find-only mode, the first tap only switches to replace mode and replaces nothing.
            if (!replacingMode) {
                replacingMode = true
                syncEditorFindLayout()
                renderEditorSearch(false)
                return@setOnClickListener
            }
            val preview = replacementCandidate() ?: return@setOnClickListener
            val index = editorSearchIndex
            // editorSearchIndex is -1 when no hit is current, so Replace One then does nothing.
            if (index >= 0 && index < preview.hits.size) {
                applyReplacement(preview, setOf(index))
            }
        }
        editorSearchBar.transcriptReplaceAll.setOnClickListener {
            // Replace-all needs a candidate, a complete editor source, a known base version and a
            // current owner. Otherwise the tap does nothing.
            val destructive = replacementCandidate()
            if (destructive == null ||
                !editorSourceComplete ||
                editBaseVersion == null ||
                !isEditorOwnerCurrent()
            ) {
                return@setOnClickListener
            }
            // Focus is cleared and the keyboard hidden before the preview dialog opens.
            currentFocus?.clearFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(mBinding.root.windowToken, 0)
            // One row per segment, in segments order, labelled like "name · time".
            val speakerRows = segments.map { segment -> "${segment.name} · ${segment.time}" }
            TranscriptReplacementPreviewDialog.show(
                this,
                destructive,
                speakerRows,
            ) { selection -> applyReplacement(destructive, selection) }
        }
        editorSearchBar.transcriptReplaceUndo.setOnClickListener {
            // Once content was replaced, or the owner is no longer current, undo history is
            // dropped instead of applied.
            if (!isEditorOwnerCurrent() || contentReplaced) {
                replacementSession.clearUndo()
                renderEditorSearch(false)
                return@setOnClickListener
            }
            val currentBodies = segments.map { it.body }
            val restored = replacementSession.undo(currentBodies)
            if (restored != null) {
                applyDraftBodies(restored)
                // After undo, the current hit goes to the first one, or -1 when there are none.
                editorSearchIndex = if (editorSearchHits.isEmpty()) -1 else 0
                renderEditorSearch(true)
            }
        }
        editorSearchBar.transcriptSearchPrev.setOnClickListener { stepEditorSearch(-1) }
        editorSearchBar.transcriptSearchNext.setOnClickListener { stepEditorSearch(1) }
    }

    private fun openEditorFind() {
        // Find cannot open while a save is running or still unconfirmed.
        if (activeSave != null || unconfirmedSave != null) return
        var focused = currentFocus as? EditText
        // Only a speaker body at an adapter position above 0 is remembered. -1 means nothing is
        // focused.
        if (focused?.id != R.id.editSpeakerBody || focusedAdapterPosition <= 0) focused = null
        focused?.let {
            // Saved as (adapter position, selectionStart, selectionEnd).
            findReturnSelection = Triple(focusedAdapterPosition, it.selectionStart, it.selectionEnd)
        }
        editorSearchBar.root.visibility = View.VISIBLE
        syncEditorFindLayout()
        refreshEditorSearch()
        editorSearchBar.transcriptSearchInput.requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(editorSearchBar.transcriptSearchInput, InputMethodManager.SHOW_IMPLICIT)
    }
}
