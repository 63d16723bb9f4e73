/*
 * Runs a transcript editor for one recording card: a RecyclerView with a header row (title, date,
 * duration, speaker list) above one editable row per transcript segment, plus an in-page
 * find/replace bar and a compact audio player. Segments come from the local transcript cache
 * first, or from the card and raw-transcript APIs, and both paths end in applyTranscriptSegments,
 * which rebuilds the segments and the speaker draft. Title, text and speaker edits stay as draft
 * state until onSaveClicked builds a MeetingEditorSavePlan, whose results are applied only while
 * that plan is still activeSave and the account in audioOwner is current. Counters such as
 * sourceReadGeneration and audioSourceVersion let late asynchronous results be dropped, and
 * finish() reports what changed through result extras.
 */
package com.bravavio.aiows.android.trans.view

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnNextLayout
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment
import com.bravavio.aiows.android.common.network.bean.getEffectiveSpeakerId
import com.bravavio.aiows.android.common.palette.SpeakerColorAllocator
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityFigEditRecordingBinding
import com.bravavio.aiows.android.databinding.ViewTranscriptFindReplaceBinding
import com.bravavio.aiows.android.home.viewmodel.CardViewModel
import com.bravavio.aiows.android.memory.network.AboutYouCache
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.trans.edit.EditorSaveResult
import com.bravavio.aiows.android.trans.edit.EditorSingleSpeakerSubmission
import com.bravavio.aiows.android.trans.edit.EditorSourceChanged
import com.bravavio.aiows.android.trans.edit.EditorSpeakerDraft
import com.bravavio.aiows.android.trans.edit.EditorTextSubmission
import com.bravavio.aiows.android.trans.edit.FrequentSpeakersStore
import com.bravavio.aiows.android.trans.edit.MeetingEditorSave
import com.bravavio.aiows.android.trans.edit.MeetingEditorSavePlan
import com.bravavio.aiows.android.trans.edit.TranscriptEditBaseline
import com.bravavio.aiows.android.trans.edit.TranscriptEditBaselinePolicy
import com.bravavio.aiows.android.trans.edit.TranscriptEditContext
import com.bravavio.aiows.android.trans.edit.TranscriptEditError
import com.bravavio.aiows.android.trans.edit.TranscriptEditUnavailable
import com.bravavio.aiows.android.trans.edit.TranscriptEditUnconfirmed
import com.bravavio.aiows.android.trans.edit.TranscriptFindLayout
import com.bravavio.aiows.android.trans.edit.TranscriptReplacement
import com.bravavio.aiows.android.trans.edit.TranscriptReplacementPreview
import com.bravavio.aiows.android.trans.edit.TranscriptReplacementPreviewDialog
import com.bravavio.aiows.android.trans.retranscribe.CardContentReplaced
import com.bravavio.aiows.android.trans.speaker.SpeakerBadge
import com.bravavio.aiows.android.trans.speaker.SpeakerBadgeChip
import com.bravavio.aiows.android.trans.speaker.SpeakerDisplay
import com.bravavio.aiows.android.trans.speaker.SpeakerDisplayPolicy
import com.bravavio.aiows.android.trans.speaker.SpeakerJudgment
import com.bravavio.aiows.android.trans.speaker.SpeakerLabelSource
import com.bravavio.aiows.android.trans.speaker.toSpeakerJudgment
import com.bravavio.aiows.android.trans.view.detail.TranscriptSearchHit
import com.bravavio.aiows.android.trans.view.detail.segmentsToPersistCards
import com.bravavio.aiows.android.voiceprint.VoiceprintFacts
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.Serializable
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await

/**
 * Transcript editor for one recording: speaker rows with editable bodies, an in-page
 * find/replace bar and an audio player.
 */
class EditRecordingActivity : BaseActivity() {
    /**
     * View binding inflated in onCreate; the list, header, player and find bar are all reached
     * through it.
     */
    private lateinit var mBinding: ActivityFigEditRecordingBinding

    /**
     * Card id from EXTRA_CARD_ID, or the passed card's card_id when that extra is missing. It
     * stays empty if neither was given, and the cache, network and save paths all key on it.
     */
    internal var mCardId: String = ""

    /**
     * Card snapshot from the intent. It is replaced by the cached copy in loadCardFromCache, or by
     * the network copy in loadEditorSourceFromNetwork, but only while the editor still has no
     * segments.
     */
    internal var mCard: CardVo? = null

    /**
     * ViewModel handed to MeetingEditorSave.execute whenever a save plan runs.
     */
    private lateinit var mCardViewModel: CardViewModel

    /**
     * Shared transcript cache. It is read at startup and seeded under its write lock when it holds
     * no rows for this card.
     */
    internal lateinit var transCache: TransDatabaseCache

    /**
     * Live title text, kept up to date by the header's title watcher. It is compared trimmed
     * against originalTitle to decide whether the title is a pending change.
     */
    internal var currentTitle = ""

    /**
     * Last title known to be stored. renderInitialFromCard sets it, and it takes the submitted
     * title once a Title save result succeeds, which makes the title clean again.
     */
    private var originalTitle = ""

    /**
     * Header meta values shown by HeaderViewHolder.bind. The em dash is the placeholder until the
     * card or the segments supply real values.
     */
    private var currentMetaDate = "—"

    private var currentMetaDuration = "—"

    private var currentSpeakersText = "—"

    /**
     * One editable entry per transcript segment, in display order. The adapter position of a
     * segment is its index plus one, because position 0 is the header row.
     */
    private val segments = mutableListOf<EditableSpeakerSegment>()

    // Speaker identities confirmed on this page; they override the card's speakers.
    internal val acknowledgedSpeakers: MutableMap<String, SpeakerJudgment> = LinkedHashMap()

    /** Base transcript version passed in by the caller; null when none was given. */
    internal var editBaseVersion: String? = null

    /**
     * Reported by finish() under the content-replaced result flag, OR-ed with contentReplaced.
     */
    internal var sourceWasReloaded = false

    /**
     * True once the full editor source is known, either from the intent's edit-checked flag or
     * from a successful network read. Replace all stays disabled until then.
     */
    internal var editorSourceComplete = false

    /**
     * Whether the server edit version has been fetched. After a cache load it decides whether the
     * network source is still read, and it picks which scope message renderEditorSearch shows when
     * replacement is unavailable.
     */
    internal var editMetadataChecked = false

    /**
     * Set when any speaker change was acknowledged. finish() reports it only while the editor's
     * account is still current.
     */
    internal var speakersWereSaved = false

    /**
     * Set by the first successful text result. Like speakersWereSaved, finish() reports it only
     * while the account is current.
     */
    internal var textWasSaved = false

    /**
     * Find/replace engine: it builds previews, applies replacements and keeps undo state. Undo is
     * cleared whenever the query, replacement text, mode, account or source changes, so an undo
     * can only restore bodies it produced.
     */
    internal val replacementSession = TranscriptReplacement()

    /**
     * Account token captured in onCreate. Network reads, saves and ownership checks use it, and
     * while it is null those paths return without doing anything.
     */
    internal var audioOwner: AccountEpochToken? = null

    /**
     * Incremented by each syncAudioSource call. A resolved audio path is used only if no newer
     * call has started since.
     */
    private var audioSourceVersion: Long = 0L

    /**
     * Last resolved local audio path. While it is blank, seekToSegment shows a toast instead of
     * seeking.
     */
    private var lastAudioPath: String? = null

    /**
     * Incremented by each network source read. Results and cache seeding from an older read are
     * dropped once a newer read has started.
     */
    private var sourceReadGeneration = 0

    /**
     * Set when the server transcript no longer matches what the page loaded. It blocks saving and
     * replacing, and it turns the Save button into a compare action.
     */
    internal var contentReplaced = false

    /**
     * Plan currently being executed. While it is non-null, editing, find, renaming, cancelling and
     * a second save are all blocked.
     */
    internal var activeSave: MeetingEditorSavePlan? = null

    /**
     * Plan whose outcome could not be confirmed. The next Save re-sends it with recoveringText
     * set, and newer drafts are not included.
     */
    internal var unconfirmedSave: MeetingEditorSavePlan? = null

    /**
     * Discard confirmation dialog while it is showing. ownedByPage resets it to null on dismiss,
     * so back can open a new one later.
     */
    private var discardDialog: Dialog? = null

    /**
     * Adapter created in setupRecyclerView, which runs before any path that notifies it.
     */
    private lateinit var adapter: EditRecordingAdapter

    /**
     * Rx subscriptions for the voiceprint prewarm and for save executions; onDestroy clears them.
     */
    private val disposables = CompositeDisposable()

    /**
     * Adapter position of the body field that has focus, or -1 when none does. The IME inset
     * handler scrolls to it, and openEditorFind records it so focus can return there.
     */
    private var focusedAdapterPosition: Int = -1

    // Body selection captured when the find bar opens: (adapter position, selection start, selection end).
    internal var findReturnSelection: Triple<Int, Int, Int>? = null

    // ── transcript search ────────────────────────
    private var editorSearchHits = emptyList<TranscriptSearchHit>()

    /**
     * Index of the active hit in editorSearchHits, or -1 when there are no hits.
     */
    private var editorSearchIndex = -1

    /**
     * Whether the find bar shows its replace row and Replace all button.
     */
    private var replacingMode = false

    /**
     * Start time of the segment where the caller wants the first match to be active; -1 turns this
     * off.
     */
    internal var initialFindStartMs = -1L

    /**
     * Zero-based position of the wanted hit among the hits in the segment that initialFindStartMs
     * selects.
     */
    private var initialFindOrdinal = 0

    /**
     * Optional segment index filter used together with initialFindStartMs; a negative value
     * matches any index.
     */
    private var initialFindSegmentIndex = -1

    /**
     * One-shot flag, so the caller's requested hit is applied once and later refreshes keep the
     * user's own position.
     */
    internal var initialFindLocated = false

    /**
     * Ensures the start position from the intent is applied only to the first audio path that
     * resolves.
     */
    private var hasAppliedStartPosition = false

    /**
     * Start time of the last segment seeked to. Repeated taps on the same body do not restart
     * playback, while a tap on the time label forces a seek.
     */
    private var lastSeekedSegmentStartMs: Long = -1L

    /**
     * Assigns colours and palette indices per speaker id. It is reset on every
     * applyTranscriptSegments, so numbering follows the order in the current source.
     */
    private val speakerAllocator = SpeakerColorAllocator()

    // Dialogs opened by this page.
    private val pageDialogs = mutableListOf<Dialog>()

    /**
     * Builds a speaker id to judgment map from the card's speakers, dropping entries whose id is
     * null or blank, then adds acknowledgedSpeakers. Map plus keeps the right-hand value when a
     * key repeats, which is how a page-confirmed identity wins.
     */
    private fun speakerIdentities(): Map<String, SpeakerJudgment> =
        (mCard?.payload?.info?.speakers ?: emptyList())
            .mapNotNull { person -> person.speakerId?.ifBlank { null }?.let { it to person.toSpeakerJudgment() } }
            .toMap() + acknowledgedSpeakers

    /**
     * Trims trailing colons and spaces from the paragraph name before resolving, so a name like
     * "Speaker 2:" compares as "Speaker 2". The lambda makes the numbered fallback label from the
     * allocator's palette index for this speaker id.
     */
    private fun speakerDisplay(speakerId: String?, name: String?): SpeakerDisplay = SpeakerDisplayPolicy.resolveSpeaker(
        speakerId = speakerId,
        paragraphName = name?.trimEnd(':', ' '),
        identities = speakerIdentities(),
        numberedPlaceholderFormat = getString(R.string.export_default_speaker_numbered),
    ) { getString(R.string.export_default_speaker_numbered, resolveSpeakerIndex(speakerId).toString()) }

    /**
     * Appends the pending-confirmation text after a middle dot when the badge is pending, for
     * example "Speaker 2 · <pending text>"; otherwise the name is returned unchanged.
     */
    private fun annotatedSpeaker(name: String, badge: SpeakerBadge): String =
        if (badge.isPending) "$name · ${getString(R.string.speaker_pending_confirmation)}" else name

    /**
     * Binding of the find/replace bar included in the page layout.
     */
    internal val editorSearchBar: ViewTranscriptFindReplaceBinding

        get() = mBinding.editRecordingSearchBar

    // The last text submissions sent, with the edit context they were sent under.
    internal var lastTextIntent:

        Pair<List<EditorTextSubmission>, TranscriptEditContext>? = null

    /**
     * Segment index of the first submitted segment in the first successful text save. Later saves
     * leave it unchanged, and finish() returns -1 when no text save succeeded.
     */
    internal var firstSavedSegmentIndex: Int? = null

    /**
     * Start time, in ms, of that same first submitted segment; finish() returns -1 when it is
     * unset.
     */
    internal var firstSavedStartMs: Long? = null

    /**
     * True while onSaveClicked waits for revalidateEditVersion. Saving, text editing, renaming,
     * find and replace are disabled during that time.
     */
    private var isCheckingEditVersion = false

    /**
     * Set after a speaker save while other drafts are still pending. The next Save revalidates the
     * edit base version before it sends anything.
     */
    internal var needsEditVersionRefresh = false

    /**
     * Per-segment speaker draft: names, group ids, pending renames and confirmations. It is
     * rebuilt from segments on each load, and speaker edits go through it until a save
     * acknowledges them.
     */
    private var speakerDraft = EditorSpeakerDraft(emptyList())

    /**
     * Intent keys, view types and the intent factory shared by callers of this page.
     */
    companion object {
        private const val TAG = "EditRecordingV3"

        private const val EXTRA_CARD = "extra_card"

        private const val EXTRA_CARD_ID = "extra_card_id"

        // Base transcript edit version passed in by the caller; it becomes editBaseVersion.
        const val EXTRA_EDIT_VERSION = "extra_edit_version"

        // Caller's statement that the edit version was already checked. It seeds both
        // editMetadataChecked and editorSourceComplete.
        const val EXTRA_EDIT_CHECKED = "extra_edit_checked"

        // Result keys; finish() writes results under the same key strings.
        const val EXTRA_RESULT_TEXT_SAVED = "extra_result_text_saved"

        const val EXTRA_RESULT_TEXT_RAW_ID = "extra_result_text_raw_id"

        const val EXTRA_RESULT_FIRST_TEXT_INDEX = "extra_result_first_text_index"

        const val EXTRA_RESULT_FIRST_TEXT_MS = "extra_result_first_text_ms"

        const val EXTRA_RESULT_POSITION_MS = "extra_result_position_ms"

        // Playback start position, applied once when the first audio path resolves; intentOf
        // writes it only for values above zero.
        const val EXTRA_START_POSITION_MS = "extra_start_position_ms"

        const val EXTRA_RESULT_SPEAKERS_CHANGED = "extra_result_speakers_changed"

        const val EXTRA_RESULT_SAVE_UNCONFIRMED = "extra_result_save_unconfirmed"

        const val EXTRA_RESULT_CONTENT_REPLACED = "extra_result_content_replaced"

        // Find query to open the bar with. A null value reads back as null, and then the bar stays
        // closed.
        const val EXTRA_FIND_QUERY = "extra_find_query"

        const val EXTRA_FIND_START_MS = "extra_find_start_ms"

        const val EXTRA_FIND_ORDINAL = "extra_find_ordinal"

        const val EXTRA_FIND_SEGMENT_INDEX = "extra_find_segment_index"

        // When true together with a find query, the bar opens in replace mode.
        const val EXTRA_REPLACE_MODE = "extra_replace_mode"

        // Adapter view types: position 0 is the header and every later position is a speaker row.
        private const val TYPE_HEADER = 0

        private const val TYPE_SPEAKER = 1

        /** Whether a source read started at [generation] still belongs to this live editor. */
        internal fun seedEmptyEditorCacheCurrent(activity: EditRecordingActivity, generation: Int): Boolean =
            activity.isEditorOwnerCurrent() &&
                generation == activity.sourceReadGeneration &&
                !activity.isFinishing &&
                !activity.isDestroyed

        // Builds the launch intent. The card id is written only when non-blank, the card only when
        // non-null and the start position only when above zero; the other extras are always
        // written, with -1, 0 or false meaning nothing requested.
        fun intentOf(
            context: Context,
            cardId: String? = null,
            card: CardVo? = null,
            startPositionMs: Int = 0,
            findQuery: String? = null,
            findStartMs: Long = -1L,
            findOrdinal: Int = 0,
            replacing: Boolean = false,
            editVersion: String? = null,
            editChecked: Boolean = false,
            findSegmentIndex: Int = -1
        ): Intent = Intent(context, EditRecordingActivity::class.java).apply {
            // A blank id is left out, so onCreate falls back to the passed card's card_id.
            if (!cardId.isNullOrBlank()) {
                putExtra(EXTRA_CARD_ID, cardId)
            }
            if (card != null) {
                // The card travels as a Serializable extra and is read back with
                // getSerializableExtra.
                putExtra(EXTRA_CARD, card as Serializable)
            }
            if (startPositionMs > 0) {
                putExtra(EXTRA_START_POSITION_MS, startPositionMs)
            }
            // Always written; -1 lets refreshEditorSearch accept a hit in any segment at the
            // requested start time.
            putExtra(EXTRA_FIND_SEGMENT_INDEX, findSegmentIndex)
            putExtra(EXTRA_FIND_QUERY, findQuery)
                .putExtra(EXTRA_FIND_START_MS, findStartMs)
                .putExtra(EXTRA_FIND_ORDINAL, findOrdinal)
                .putExtra(EXTRA_REPLACE_MODE, replacing)
                .putExtra(EXTRA_EDIT_VERSION, editVersion)
                .putExtra(EXTRA_EDIT_CHECKED, editChecked)
        }

    }

    /**
     * TextWatcher with no-op before and on callbacks; subclasses implement only afterTextChanged.
     */
    internal abstract class SimpleTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    // ========== Lifecycle ==========


    override fun onCreate(savedInstanceState: Bundle?) {
        // Injector hooks bracket every lifecycle callback on this page; pre-create runs before
        // anything else.
        ActivityInjector.onActivityPreCreated(this)

        // Light system bars with transparent scrims.
        enableEdgeToEdge(SystemBarStyle.light(0, 0), SystemBarStyle.light(0, 0))
        // Edge-to-edge is enabled before super.onCreate; attachSystemBarInsets later pads the
        // header and root for the bars and the keyboard.
        super.onCreate(savedInstanceState)
        // Captures the account right after super, so every later load and save is checked against
        // the account that was active when the page opened.
        audioOwner = RecordingAudioSource.captureAccount(this)

        mBinding = ActivityFigEditRecordingBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        // Gives the player the window it uses while playing.
        mBinding.editRecordingPlayer.playbackWindow = window

        // Resolution order for the card id: the explicit extra, then the passed card's id,
        // otherwise an empty string.
        mCardId = intent.getStringExtra(EXTRA_CARD_ID) ?: ""
        mCard = intent.getSerializableExtra(EXTRA_CARD) as? CardVo
        if (mCardId.isEmpty()) {
            mCardId = mCard?.card_id ?: ""
        }

        transCache = TransDatabaseCache.getInstance(this)
        mCardViewModel = ViewModelProvider(this)[CardViewModel::class.java]

        // Installed before any content loads, so the first inset pass already pads the header and
        // root.
        attachSystemBarInsets()

        // Warms the voiceprint facts that the rename sheet reads later through
        // VoiceprintFacts.snapshot; the subscription is cleared in onDestroy.
        disposables.add(VoiceprintFacts.prewarm(mCardId))

        // The header values and the adapter must exist before the find bar or any loader touches
        // the list.
        renderInitialFromCard()
        setupRecyclerView()
        // These two extras decide whether replacement is possible before any network read;
        // editorSourceComplete starts equal to the checked flag.
        editBaseVersion = intent.getStringExtra(EXTRA_EDIT_VERSION)
        editMetadataChecked = intent.getBooleanExtra(EXTRA_EDIT_CHECKED, false)
        editorSourceComplete = editMetadataChecked

        // The caller's target hit is read before setupEditorSearch so the first refresh can locate
        // it.
        initialFindStartMs = intent.getLongExtra(EXTRA_FIND_START_MS, -1L)
        initialFindOrdinal = intent.getIntExtra(EXTRA_FIND_ORDINAL, 0)
        initialFindSegmentIndex = intent.getIntExtra(EXTRA_FIND_SEGMENT_INDEX, -1)
        setupEditorSearch()
        // openEditorFind runs before setText because refreshEditorSearch returns early while the
        // bar is hidden; setText then fires the query watcher, which refreshes and scrolls to the
        // hit.
        intent.getStringExtra(EXTRA_FIND_QUERY)?.let { initialQuery ->
            replacingMode = intent.getBooleanExtra(EXTRA_REPLACE_MODE, false)
            openEditorFind()
            editorSearchBar.transcriptSearchInput.setText(initialQuery)
        }

        // Fills a missing title or creation date from the local card cache, asynchronously.
        loadCardFromCache()

        mBinding.editRecordingCancel.setOnClickListener {
            requestDismiss()
        }

        // Back closes the find bar first and otherwise takes the same dismiss path as the Cancel
        // button.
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
            // Once contentReplaced is set, Save compares instead of writing;
            // updateSaveAvailability keeps the button clickable in that state even though it is
            // drawn dimmed.
            if (contentReplaced) {
                compareLatestSource()
                return@setOnClickListener
            }
            onSaveClicked()
        }
        // Initial button state: Save is disabled until a draft change exists or a save is
        // unconfirmed.
        updateSaveAvailability()

        // Audio is resolved before the transcript loads; both run on lifecycleScope and may finish
        // in either order.
        setupAudioPlayer()

        // Loads segments from the cache, falling back to the network when the cache is empty.
        loadTranscriptFromCache()

        ActivityInjector.onActivityPostCreated(this)
    }

    // ========== Transcript search ==========


    private fun setupEditorSearch() {
        // Wires the find/replace bar. Every path that changes the query, replacement text or mode
        // clears undo first, so an undo cannot restore bodies computed for other input.
        TranscriptFindLayout.configure(editorSearchBar.root)
        mBinding.editRecordingSearch.setOnClickListener { openEditorFind() }
        // A new query resets the index to -1, so refreshEditorSearch finds no previous hit,
        // coerces the index to 0 and scrolls to the first hit.
        editorSearchBar.transcriptSearchInput.addTextChangedListener(
            object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    replacementSession.clearUndo()
                    editorSearchIndex = -1
                    refreshEditorSearch(true)
                }
            },
        )
        // The hits depend only on the query, so a replacement-text change just re-renders the
        // button states.
        editorSearchBar.transcriptReplaceInput.addTextChangedListener(
            object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    replacementSession.clearUndo()
                    renderEditorSearch(false)
                }
            },
        )
        editorSearchBar.transcriptSearchClear.setOnClickListener {
            editorSearchBar.transcriptSearchInput.setText("")
        }
        editorSearchBar.transcriptSearchClose.setOnClickListener { closeEditorFind() }
        // Menu item id 2 switches on replace mode; any other item switches back to find only.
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
        // In find mode the first tap only switches to replace mode. In replace mode it replaces
        // just the active hit, using its index in the preview's hits.
        editorSearchBar.transcriptReplaceOne.setOnClickListener {
            if (!replacingMode) {
                replacingMode = true
                syncEditorFindLayout()
                renderEditorSearch(false)
                return@setOnClickListener
            }
            val preview = replacementCandidate() ?: return@setOnClickListener
            val index = editorSearchIndex
            if (index >= 0 && index < preview.hits.size) {
                applyReplacement(preview, setOf(index))
            }
        }
        // Replace all requires a preview, the complete source, a base version and the current
        // account. The keyboard is hidden and a preview dialog lists one "name · time" row per
        // segment; the selection returned by the dialog goes to applyReplacement.
        editorSearchBar.transcriptReplaceAll.setOnClickListener {
            val destructive = replacementCandidate()
            if (destructive == null ||
                !editorSourceComplete ||
                editBaseVersion == null ||
                !isEditorOwnerCurrent()
            ) {
                return@setOnClickListener
            }
            currentFocus?.clearFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(mBinding.root.windowToken, 0)
            val speakerRows = segments.map { segment -> "${segment.name} · ${segment.time}" }
            TranscriptReplacementPreviewDialog.show(
                this,
                destructive,
                speakerRows,
            ) { selection -> applyReplacement(destructive, selection) }
        }
        // If the account changed or the source was replaced, the undo state is discarded instead
        // of applied. Otherwise the restored bodies are written back and the first hit becomes
        // active.
        editorSearchBar.transcriptReplaceUndo.setOnClickListener {
            if (!isEditorOwnerCurrent() || contentReplaced) {
                replacementSession.clearUndo()
                renderEditorSearch(false)
                return@setOnClickListener
            }
            val currentBodies = segments.map { it.body }
            val restored = replacementSession.undo(currentBodies)
            if (restored != null) {
                applyDraftBodies(restored)
                editorSearchIndex = if (editorSearchHits.isEmpty()) -1 else 0
                renderEditorSearch(true)
            }
        }
        editorSearchBar.transcriptSearchPrev.setOnClickListener { stepEditorSearch(-1) }
        editorSearchBar.transcriptSearchNext.setOnClickListener { stepEditorSearch(1) }
    }

    /**
     * Not available during a save or while a save is unconfirmed. The body selection is remembered
     * only when focus is in a speaker body row, i.e. at adapter position 1 or later.
     */
    private fun openEditorFind() {
        if (activeSave != null || unconfirmedSave != null) return
        var focused = currentFocus as? EditText
        if (focused?.id != R.id.editSpeakerBody || focusedAdapterPosition <= 0) focused = null
        focused?.let {
            findReturnSelection = Triple(focusedAdapterPosition, it.selectionStart, it.selectionEnd)
        }
        editorSearchBar.root.visibility = View.VISIBLE
        syncEditorFindLayout()
        refreshEditorSearch()
        editorSearchBar.transcriptSearchInput.requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(editorSearchBar.transcriptSearchInput, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Clearing the query fires the watcher while the bar is still visible, which empties the hits;
     * only then is the bar hidden, so rows lose their highlights.
     */
    private fun closeEditorFind() {
        replacementSession.clearUndo()
        replacingMode = false
        editorSearchBar.transcriptSearchInput.setText("")
        editorSearchBar.transcriptSearchInput.clearFocus()

        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(editorSearchBar.root.windowToken, 0)
        editorSearchBar.root.visibility = View.GONE
        syncEditorFindLayout()

        val previous = findReturnSelection
        findReturnSelection = null
        if (previous != null) {
            // The remembered row may not be laid out yet, so a one-shot layout listener finds it
            // after scrollToPositionWithOffset and clamps the saved selection to the body's
            // current length, because a replacement may have shortened it.
            val (pos, start, end) = previous
            // Restore focus and selection in the body once the list has laid out the row again
            mBinding.editRecordingList.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        mBinding.editRecordingList.removeOnLayoutChangeListener(this)
                        val body = mBinding.editRecordingList.findViewHolderForAdapterPosition(pos)
                            ?.itemView
                            ?.findViewById<EditText>(R.id.editSpeakerBody)
                        body?.requestFocus()
                        body?.setSelection(
                            start.coerceIn(0, body.text.length),
                            end.coerceIn(0, body.text.length)
                        )
                    }
                }
            )
            (mBinding.editRecordingList.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(pos, 0)
        }

        // Re-highlights the attached rows against the now empty hit list, which removes the old
        // search spans.
        for (i in 0 until mBinding.editRecordingList.childCount) {
            val holder =
                mBinding.editRecordingList.getChildViewHolder(mBinding.editRecordingList.getChildAt(i))
            if (holder is SpeakerViewHolder) holder.highlightSearch()
        }
    }

    /**
     * Collapses the header while the bar is open, shows the replace controls only when open in
     * replace mode, hides the player and ties the list's bottom to whichever of the bar or the
     * player is showing; reassigning layoutParams makes the new constraint take effect.
     */
    private fun syncEditorFindLayout() {
        val open = editorSearchBar.root.visibility == View.VISIBLE
        (mBinding.editRecordingList.findViewHolderForAdapterPosition(0) as? HeaderViewHolder)
            ?.syncFindVisibility()
        editorSearchBar.transcriptReplaceRow.visibility =
            if (open && replacingMode) View.VISIBLE else View.GONE
        editorSearchBar.transcriptReplaceAll.visibility =
            if (open && replacingMode) View.VISIBLE else View.GONE
        mBinding.editRecordingPlayer.visibility = if (open) View.GONE else View.VISIBLE
        (mBinding.editRecordingList.layoutParams as ConstraintLayout.LayoutParams).bottomToTop =
            if (open) R.id.editRecordingSearchBar else R.id.editRecordingPlayer
        mBinding.editRecordingList.layoutParams = (mBinding.editRecordingList.layoutParams as ConstraintLayout.LayoutParams)
    }

    /**
     * Preview for the current bodies, query and replacement text; a null result disables the
     * replace buttons and makes the replace handlers return.
     */
    private fun replacementCandidate(): TranscriptReplacementPreview? =
        replacementSession.preview(
            segments.map { it.body },
            editorSearchBar.transcriptSearchInput.text.toString(),
            editorSearchBar.transcriptReplaceInput.text.toString()
        )

    /**
     * Ignored without a base version, with a stale account, after a source replacement, or during
     * an active or unconfirmed save. applyDraftBodies has already recomputed the hits before the
     * new active index is chosen.
     */
    private fun applyReplacement(preview: TranscriptReplacementPreview, selected: Set<Int>) {
        if (editBaseVersion == null || !isEditorOwnerCurrent() || contentReplaced || activeSave != null ||
            unconfirmedSave != null
        ) return
        val currentHit = editorSearchHits.getOrNull(editorSearchIndex)
        val bodies = replacementSession.apply(
            segments.map { it.body },
            preview,
            selected
        ) ?: return
        applyDraftBodies(bodies)
        // After a single replacement the next hit is the first one past the replaced text.
        // Example: active hit in segment 2 at start 10, replacement "abc" of length 3 → first hit
        // in segment 2 starting at 13 or later, else in a later segment, else index 0.
        editorSearchIndex = if (selected.size == 1 && currentHit != null) {
            editorSearchHits.indexOfFirst { h ->
                h.segmentIndex > currentHit.segmentIndex ||
                        h.segmentIndex == currentHit.segmentIndex && h.start >= currentHit.start + preview.replacement.length
            }.takeIf { it >= 0 } ?: 0
        } else {
            0
        }
        renderEditorSearch(true)
    }

    /**
     * bodies must line up with segments index by index. Only changed rows are rebound; the draft
     * and the hits are then refreshed.
     */
    private fun applyDraftBodies(bodies: List<String>) {
        bodies.forEachIndexed { i, body ->
            if (segments[i].body == body) return@forEachIndexed
            segments[i].body = body
            // Adapter position 0 is the header row
            adapter.notifyItemChanged(i + 1)
        }
        updateSaveAvailability()
        refreshEditorSearch()
    }

    /**
     * Moves by delta without wrapping; a step outside the hit range does nothing.
     */
    private fun stepEditorSearch(delta: Int) {
        val next = editorSearchIndex + delta
        if (next !in editorSearchHits.indices) return
        editorSearchIndex = next
        renderEditorSearch(true)
    }

    /**
     * Does nothing while the bar is hidden. The active hit is kept when an equal hit (same
     * segment, start and end) still exists; otherwise the index falls back to 0, or to -1 when
     * there are no hits.
     */
    internal fun refreshEditorSearch(scroll: Boolean = false) {
        if (editorSearchBar.root.visibility != View.VISIBLE) return
        val current = editorSearchHits.getOrNull(editorSearchIndex)
        editorSearchHits = TranscriptReplacement.hits(
            segments.map { it.body },
            editorSearchBar.transcriptSearchInput.text.toString()
        ).toList().map { TranscriptSearchHit(it.segment, it.start, it.end) }
        editorSearchIndex =
            if (editorSearchHits.isEmpty()) -1 else editorSearchHits.indexOf(current).coerceAtLeast(
                0
            )
        // Applies the caller's target once segments exist: among hits whose segment starts at
        // initialFindStartMs (and has the given index, if one was set), the ordinal-th becomes
        // active. Example: start 65000, ordinal 1 → the second hit in that segment; with no such
        // hit the current index stays.
        if (!initialFindLocated && initialFindStartMs >= 0 && segments.isNotEmpty()) {
            editorSearchIndex = editorSearchHits.withIndex()
                .filter {
                    segments[it.value.segmentIndex].startMs == initialFindStartMs &&
                            (initialFindSegmentIndex < 0 ||
                                    segments[it.value.segmentIndex].index == initialFindSegmentIndex)
                }
                .getOrNull(initialFindOrdinal)?.index ?: editorSearchIndex
            initialFindLocated = true
        }
        renderEditorSearch(scroll)
    }

    /**
     * Refreshes the count, the navigation, the replace controls and the highlights from the
     * current hits and state; scrollToCurrent additionally brings the active hit's row into view.
     */
    private fun renderEditorSearch(scrollToCurrent: Boolean) {
        val query = editorSearchBar.transcriptSearchInput.text.toString().trim()
        val noResult = editorSearchHits.isEmpty()
        // The count is hidden for an empty query, and also when there are no hits after a
        // replacement has reported a count, so the replaced-count status shows instead of "no
        // result".
        editorSearchBar.transcriptSearchCount.isVisible =
            query.isNotEmpty() && (!noResult || replacementSession.replacedCount == null)
        editorSearchBar.transcriptSearchClear.isVisible = query.isNotEmpty()
        editorSearchBar.transcriptSearchCount.text = if (noResult) {
            getString(com.bravavio.aiows.android.R.string.transcript_search_no_result)
        } else {
            // Shown 1-based: index 0 of 5 hits reads as 1 of 5.
            getString(
                com.bravavio.aiows.android.R.string.transcript_search_count_fmt,
                editorSearchIndex + 1,
                editorSearchHits.size
            )
        }
        editorSearchBar.transcriptSearchPrev.isVisible = !noResult
        editorSearchBar.transcriptSearchNext.isVisible = !noResult
        editorSearchBar.transcriptSearchPrev.isEnabled = editorSearchIndex > 0
        // Next is disabled on the last hit, and also when the index is -1.
        editorSearchBar.transcriptSearchNext.isEnabled =
            editorSearchIndex in 0 until editorSearchHits.lastIndex
        val editorCanReplace = isEditorOwnerCurrent() && !contentReplaced &&
            activeSave == null && !isCheckingEditVersion && unconfirmedSave == null
        val candidate = replacementCandidate()
        // Outside replace mode this button only switches modes, so it needs just editorCanReplace.
        editorSearchBar.transcriptReplaceOne.isEnabled = editorCanReplace && (
            !replacingMode || (candidate != null && editBaseVersion != null)
            )
        editorSearchBar.transcriptReplaceAll.isEnabled = editorCanReplace &&
            editorSourceComplete && editBaseVersion != null && candidate != null
        editorSearchBar.transcriptReplaceUndoRow.isVisible =
            editorCanReplace && replacementSession.canUndo
        editorSearchBar.transcriptReplaceOne.alpha =
            if (editorSearchBar.transcriptReplaceOne.isEnabled) 1f else .4f
        editorSearchBar.transcriptReplaceAll.alpha =
            if (editorSearchBar.transcriptReplaceAll.isEnabled) 1f else .4f
        replacementSession.replacedCount?.let { count ->
            editorSearchBar.transcriptReplaceStatus.text =
                AppLocaleResolver.quantityString(
                    this,
                    com.bravavio.aiows.android.R.plurals.transcript_replace_replaced,
                    count,
                    count
                )
        }
        // Shown in replace mode when no base version exists: "unavailable" once the version check
        // has run, otherwise "loading".
        editorSearchBar.transcriptSearchScope.isVisible =
            replacingMode && editBaseVersion == null
        editorSearchBar.transcriptSearchScope.setText(
            if (editMetadataChecked) {
                com.bravavio.aiows.android.R.string.transcript_replace_unavailable
            } else {
                com.bravavio.aiows.android.R.string.transcript_replace_loading
            }
        )
        mBinding.editRecordingList.let { list ->
            repeat(list.childCount) { index ->
                ((list.getChildViewHolder(list.getChildAt(index)) as? SpeakerViewHolder)
                    ?: return@repeat).highlightSearch()
            }
            editorSearchHits.getOrNull(editorSearchIndex)?.let { hit ->
                if (scrollToCurrent) {
                    // The target row may not be bound until the list scrolls, so it is highlighted
                    // again after the next layout.
                    list.doOnNextLayout {
                        (list.findViewHolderForAdapterPosition(hit.segmentIndex + 1) as? SpeakerViewHolder)
                            ?.highlightSearch()
                    }
                    // Position 0 of the list is a header, so segments start at 1.
                    (list.layoutManager as? LinearLayoutManager)
                        ?.scrollToPositionWithOffset(hit.segmentIndex + 1, 0)
                }
            }
        }
    }

    /**
     * If the account changed while the page was away, the undo state is dropped and the replace
     * buttons re-render as disabled.
     */
    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        if (::mBinding.isInitialized && !isEditorOwnerCurrent()) {
            replacementSession.clearUndo()
            renderEditorSearch(false)
        }
        ActivityInjector.onActivityPostResumed(this)
    }

    /**
     * Playback stops when the page leaves the foreground; runCatching keeps a player failure from
     * interrupting onPause.
     */
    override fun onPause() {
        ActivityInjector.onActivityPrePaused(this)
        runCatching { mBinding.editRecordingPlayer.pause() }
        super.onPause()
        ActivityInjector.onActivityPostPaused(this)
    }

    /**
     * Dialogs are dismissed over a copy of the list, because each dismiss listener removes its
     * dialog from pageDialogs.
     */
    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        disposables.clear()
        pageDialogs.toList().forEach { dialog -> runCatching { dialog.dismiss() } }
        pageDialogs.clear()
        runCatching { mBinding.editRecordingPlayer.release() }
        super.onDestroy()
        ActivityInjector.onActivityPostDestroyed(this)
    }

    // Tracks the dialog so onDestroy can dismiss it if it is still showing.
    private fun <T : Dialog> T.ownedByPage(onDismissed: () -> Unit = {}): T {
        pageDialogs.add(this)
        // This replaces any dismiss listener set earlier on the dialog, so callers pass their
        // dismiss handling as onDismissed.
        setOnDismissListener {
            pageDialogs.remove(this)
            onDismissed()
        }
        return this
    }

    /**
     * Returns RESULT_OK with the playback position, the change flags, the first saved text
     * position (-1 when none), the raw transcript id and whether a save is still unconfirmed.
     * Speaker and text flags are reported only while the account is current.
     */
    override fun finish() {
        val position = runCatching { mBinding.editRecordingPlayer.currentPositionMs() }
            .getOrDefault(0)
        val result = Intent()
            .putExtra("extra_result_position_ms", position)
            .putExtra("extra_result_content_replaced", contentReplaced || sourceWasReloaded)
            .putExtra("extra_result_speakers_changed", speakersWereSaved && isEditorOwnerCurrent())
            .putExtra("extra_result_text_saved", textWasSaved && isEditorOwnerCurrent())
            .putExtra("extra_result_first_text_ms", firstSavedStartMs ?: -1L)
            .putExtra("extra_result_first_text_index", firstSavedSegmentIndex ?: -1)
            .putExtra(
                "extra_result_text_raw_id",
                mCard?.payload?.links?.rawTranscriptId
            )
            .putExtra("extra_result_save_unconfirmed", unconfirmedSave != null)
        setResult(RESULT_OK, result)
        super.finish()
    }

    /**
     * Compact player; its audio source is resolved asynchronously by syncAudioSource.
     */
    private fun setupAudioPlayer() {
        mBinding.editRecordingPlayer.setCompactMode(true)
        syncAudioSource()
    }

    /**
     * Non-forced seeks skip a segment that was already seeked to. Without an audio path a toast is
     * shown and lastSeekedSegmentStartMs is left unchanged.
     */
    private fun seekToSegment(seg: EditableSpeakerSegment, force: Boolean) {
        if (!force && seg.startMs == lastSeekedSegmentStartMs) return
        if (lastAudioPath.isNullOrBlank()) {
            ToastHelper.showMessage(
                this,
                com.bravavio.aiows.android.R.string.fig_recording_edit_no_audio
            )
            return
        }
        lastSeekedSegmentStartMs = seg.startMs
        mBinding.editRecordingPlayer.seekToAndPlay(seg.startMs.toInt())
    }

    /**
     * Snapshots the card id and a copy of audioRef before resolving, so the result can be checked
     * against the card that is current when it arrives.
     */
    private fun syncAudioSource() {
        val owner = audioOwner ?: return
        val cardId = mCard?.card_id ?: mCardId
        val audioRef = mCard?.payload?.info?.audioRef?.copy()
        val version = ++audioSourceVersion
        lifecycleScope.launch {
            val resolved = RecordingAudioSource.resolveForCard(
                this@EditRecordingActivity,
                cardId,
                audioRef,
                owner,
                mCard?.updated_at
            )
            // Ignore the result if a newer sync, another account or another card took over meanwhile.
            if (version != audioSourceVersion ||
                !RecordingAudioSource.isCurrent(this@EditRecordingActivity, owner) ||
                (mCard?.card_id ?: mCardId) != cardId ||
                !RecordingAudioSource.sameSource(mCard?.payload?.info?.audioRef, audioRef)
            ) return@launch
            val player = mBinding.editRecordingPlayer
            if (resolved.isNullOrBlank()) {
                player.setNoAudioSource {
                    ToastHelper.showMessage(
                        this@EditRecordingActivity,
                        com.bravavio.aiows.android.R.string.fig_recording_edit_no_audio
                    )
                }
                return@launch
            }
            // The same path is not set again, so a repeated sync keeps playback where it is.
            if (resolved == lastAudioPath) return@launch
            lastAudioPath = resolved
            player.clearNoAudioSource()
            player.setLocalAudioPath(resolved)
            // The caller's start position is applied once, to the first path that resolves.
            if (!hasAppliedStartPosition) {
                hasAppliedStartPosition = true
                val startMs = intent.getIntExtra("extra_start_position_ms", 0)
                if (startMs > 0) player.seekTo(startMs)
            }
        }
    }

    /**
     * Keeps up to 20 off-screen rows bound and adds 12dp spacing above every row except the
     * header.
     */
    private fun setupRecyclerView() {
        adapter = EditRecordingAdapter()
        mBinding.editRecordingList.layoutManager = LinearLayoutManager(this)
        mBinding.editRecordingList.adapter = adapter
        mBinding.editRecordingList.setItemViewCacheSize(20)
        mBinding.editRecordingList.addItemDecoration(SpeakerSpacingDecoration(dp(12)))
    }

    /**
     * Adds top spacing from position 1 on; the header (0) and a view that is being removed
     * (NO_POSITION, -1) get none.
     */
    private class SpeakerSpacingDecoration(
        private val spacingPx: Int,
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            outRect.top = if (position >= 1) spacingPx else 0
        }
    }

    /**
     * Title priority is the card title, then the payload info title, then the default recording
     * title. originalTitle is reset to match, so a freshly rendered title never counts as a
     * change.
     */
    internal fun renderInitialFromCard() {
        val localTitle = mCard?.title?.takeIf { it.isNotBlank() }
        val fallbackTitle = mCard?.payload?.info?.title?.takeIf { it.isNotBlank() }
        currentTitle = localTitle
            ?: fallbackTitle
            ?: getString(R.string.fig_recording_title)
        originalTitle = currentTitle
        currentMetaDate = formatCardCreatedAt(mCard?.created_at)
    }

    /**
     * Skipped when the card already has both a title and a creation date.
     */
    private fun loadCardFromCache() {
        if (mCardId.isBlank()) return
        if (mCard?.title?.isNotBlank() == true && !mCard?.created_at.isNullOrBlank()) return

        lifecycleScope.launch {
            val localCard = try {
                CardDetailCache.load(applicationContext, mCardId)
            } catch (e: Exception) {
                null
            } ?: return@launch
            // The cached card is dropped if segments have already loaded or the user has edited
            // the title, so it cannot overwrite newer state.
            if (!isEditorOwnerCurrent() || segments.isNotEmpty()) return@launch
            if (currentTitle.trim() != originalTitle.trim()) return@launch
            val current = mCard
            // Fill a missing title or creation date on the current card from the cached copy
            val merged = if (editMetadataChecked && current != null) {
                if (current.title.isNullOrBlank()) {
                    current.title = localCard.title
                }
                if (current.created_at.isBlank()) {
                    current.copy(created_at = localCard.created_at)
                } else {
                    current
                }
            } else {
                localCard
            }
            mCard = merged
            renderInitialFromCard()
            refreshSpeakerLabels()
            adapter?.notifyItemChanged(0)
            syncAudioSource()
        }
    }

    /**
     * Cache session key: the card id, or the fixed "default_session" when the id is empty.
     */
    internal fun cacheSessionId(): String {
        return mCardId.ifEmpty { "default_session" }
    }

    /**
     * Cache-first load. An empty cache or a read error goes straight to the network; cached rows
     * are applied only while the editor is empty and the account is current.
     */
    private fun loadTranscriptFromCache() {
        val recordingId = mCardId.ifBlank {
            mCard?.card_id ?: "default_recording"
        }
        val sessionId = cacheSessionId()
        lifecycleScope.launch {
            val cached = try {
                transCache.getCardList(recordingId, sessionId)
            } catch (e: Exception) {
                Log.e("EditRecordingV3", "loadTranscriptFromCache error", e)
                emptyList()
            }

            if (cached.isEmpty()) {
                loadEditorSourceFromNetwork()
                return@launch
            }

            // Rows are sorted by index. A speaker name that is blank or equal to the speaker id is
            // dropped, so display resolution falls back to the identity or the numbered
            // placeholder.
            val segments = cached
                .sortedBy { it.index }
                .map { card ->
                    RawTranscriptSegment(
                        index = card.index,
                        isFinal = card.isFinal,
                        beginTime = card.beginTime,
                        content = card.content,
                        time = card.time,
                        speaker = card.speaker,
                        speakerName = card.speakerName?.takeIf { it.isNotBlank() && it != card.speaker },
                    )
                }
            if (isEditorOwnerCurrent() && this@EditRecordingActivity.segments.isEmpty()) {
                applyTranscriptSegments(segments)
                // The cache carries no edit version, so an unchecked editor still reads the server
                // source to get one.
                if (!editMetadataChecked) {
                    loadEditorSourceFromNetwork()
                }
            }
        }
    }

    /**
     * Reads the card, then its raw transcript, with a 15-second timeout each. A response is used
     * only if it succeeded, the account and read generation are still current, and the card, user
     * fingerprint, raw id and resulting card all match.
     */
    private fun loadEditorSourceFromNetwork() {
        val owner = audioOwner ?: return
        val generation = ++sourceReadGeneration
        lifecycleScope.launch {
            try {
                val cardResponse = ApiClient.apiService.getCard(mCardId, owner)
                    .subscribeOn(Schedulers.io())
                    .timeout(15, TimeUnit.SECONDS)
                    .await()
                val card = cardResponse.data ?: return@launch
                if (!cardResponse.success || !isEditorOwnerCurrent() || generation != sourceReadGeneration) return@launch
                if (card.card_id != mCardId || AccountEpochGates.fingerprintFor(card.user_id.orEmpty()) != owner.ownerFingerprint) return@launch
                val rawTranscriptId = card.payload?.links?.rawTranscriptId ?: return@launch
                val rawResponse = ApiClient.apiService.getRawTranscripts(rawTranscriptId, owner)
                    .subscribeOn(Schedulers.io())
                    .timeout(15, TimeUnit.SECONDS)
                    .await()
                val raw = rawResponse.data ?: return@launch
                if (rawResponse.success != true || !isEditorOwnerCurrent() || generation != sourceReadGeneration ||
                    raw.rawTranscriptId != rawTranscriptId || raw.userId != card.user_id || raw.resultingCardId != mCardId
                ) return@launch
                // Segments are ordered by beginTime, else startMs, else 0.
                val rawSegments = raw.segments.orEmpty().sortedBy { it.beginTime ?: it.startMs ?: 0L }
                // Seed the empty editor cache under the cache write lock before publishing the loaded source.
                if (segments.isEmpty()) seedEmptyEditorCache(card, rawSegments, owner, generation)
                if (!isEditorOwnerCurrent() || generation != sourceReadGeneration) return@launch
                // An empty editor takes the server source. Header controls are re-rendered only if
                // the title is untouched, and indices are renumbered by position, e.g. the third
                // segment gets index 2.
                if (segments.isEmpty()) {
                    val initializeControls = currentTitle.trim() == originalTitle.trim()
                    mCard = card
                    if (initializeControls) renderInitialFromCard()
                    applyTranscriptSegments(rawSegments.mapIndexed { index, raw -> raw.copy(index = index) })
                } else if (rawSegments.size == segments.size) {
                    // The server source no longer matches the loaded segments: drop undo history.
                    if (!rawSegments.zip(segments).all {
                            (it.first.beginTime ?: it.first.startMs ?: 0L) == it.second.startMs &&
                                (it.first.content ?: "") == it.second.originalText
                        }) {
                        contentReplaced = true
                        replacementSession.clearUndo()
                    }
                } else {
                    contentReplaced = true
                    replacementSession.clearUndo()
                }
                // The editor becomes fully checked only after a successful read, which enables
                // Replace all and text saves.
                editBaseVersion = raw.editVersion
                editMetadataChecked = true
                editorSourceComplete = true
                renderEditorSearch(false)
                updateSaveAvailability()
            } catch (_: Exception) {
                // On failure, the stale read is ignored; a current read shows the loading-failed
                // scope message.
                if (isEditorOwnerCurrent() && generation == sourceReadGeneration) editorSearchBar.transcriptSearchScope.apply {
                    visibility = View.VISIBLE
                    setText(R.string.transcript_replace_loading_failed)
                }
            }
        }
    }

    /**
     * Inside the cache write lock it re-checks that this read is current, skips when rows already
     * exist, then saves the card detail and the segment rows, each with the same currency
     * predicate. Errors are logged, but cancellation is rethrown by ensureActive.
     */
    private suspend fun seedEmptyEditorCache(card: CardVo, loaded: List<RawTranscriptSegment>, owner: AccountEpochToken, request: Int) {
        try {
            transCache.withWriteLock {
                if (!seedEmptyEditorCacheCurrent(this, request)) return@withWriteLock false
                val persisted = transCache.getCardList(mCardId, cacheSessionId())
                if (persisted.isNotEmpty()) return@withWriteLock false
                if (!CardDetailCache.saveIfCurrent(applicationContext, card, owner) {
                        seedEmptyEditorCacheCurrent(this@EditRecordingActivity, request)
                    }) return@withWriteLock false
                transCache.replaceCardListIfCurrent(mCardId, cacheSessionId(), segmentsToPersistCards(loaded), owner) {
                    seedEmptyEditorCacheCurrent(this@EditRecordingActivity, request)
                }
            }
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            Log.w("EditRecordingV3", "Editor cache seed skipped", error)
        }
    }

    /**
     * Rebuilds the whole editor from a source list: it resets colours, recomputes the duration,
     * creates one EditableSpeakerSegment per raw segment and starts a fresh speaker draft.
     */
    internal fun applyTranscriptSegments(rawSegments: List<RawTranscriptSegment>) {
        speakerAllocator.reset()
        // Duration falls back to the latest of endMs, time and beginTime across segments. Example:
        // segments reaching 59000 and 125000 ms give 125000 when the card has no positive
        // meetingDuration.
        val sourceDuration = rawSegments.maxOfOrNull {
            listOfNotNull(it.endMs, it.time, it.beginTime).maxOrNull() ?: 0L
        } ?: 0L
        val duration = mCard?.payload?.info?.meetingDuration?.takeIf { it > 0L } ?: sourceDuration
        currentMetaDuration = DurationFormatter.format(duration) ?: "\u2014"
        mBinding.editRecordingPlayer.setTotalDurationMs(duration.toInt())
        // draftKey is the list position, while index keeps the source's own segment index used for
        // saves and matching.
        val editableSegments = rawSegments.mapIndexed { index, raw ->
            val speakerId = raw.getEffectiveSpeakerId()
            val rawName = raw.speakerName
            val display = speakerDisplay(speakerId, rawName)
            val originalName = display.label
            val content = raw.content.orEmpty()
            val time = raw.beginTime ?: raw.startMs ?: 0L
            EditableSpeakerSegment(
                draftKey = index,
                originalDisplayName = originalName,
                name = originalName,
                rawSpeakerName = rawName?.takeIf { it.isNotBlank() },
                time = formatTimeMs(time),
                originalText = content,
                body = content,
                startMs = time,
                index = raw.index,
                speakerId = speakerId.orEmpty(),
                nameColorInt = resolveSpeakerColorInt(speakerId),
                badge = display.badge,
                labelSource = display.labelSource
            )
        }
        segments.clear()
        segments.addAll(editableSegments)
        speakerDraft = EditorSpeakerDraft(
            segments.map {
                EditorSpeakerDraft.Entry(
                    key = it.draftKey,
                    speakerId = it.speakerId,
                    name = it.name,
                    badge = it.badge,
                    labelSource = it.labelSource
                )
            }
        )

        // Speaker text is built after speakerDraft is replaced, because it reads the draft's
        // groups and changes.
        currentSpeakersText = computeSpeakersListTextFromEditable()
        adapter.notifyDataSetChanged()
        refreshEditorSearch()
        // Rows were rebound, so any recorded focus position is no longer valid.
        focusedAdapterPosition = -1
    }

    /**
     * Leaves rows alone while the speaker draft has pending changes, so an identity update cannot
     * overwrite unsaved renames. Otherwise labels are re-resolved from the current identities and
     * the draft is rebuilt to match.
     */
    private fun refreshSpeakerLabels() {
        if (speakerDraft.isDirty) return
        segments.forEachIndexed { index, segment ->
            val display = speakerDisplay(segment.speakerId, segment.rawSpeakerName)
            segment.name = display.label
            segment.badge = display.badge
            segment.labelSource = display.labelSource
            // Adapter positions are offset by one from segment indices.
            adapter.notifyItemChanged(index + 1)
        }
        if (segments.isNotEmpty()) {
            speakerDraft = EditorSpeakerDraft(
                segments.map {
                    EditorSpeakerDraft.Entry(
                        key = it.draftKey,
                        speakerId = it.speakerId,
                        name = it.name,
                        badge = it.badge,
                        labelSource = it.labelSource
                    )
                }
            )
            currentSpeakersText = computeSpeakersListTextFromEditable()
        }
    }

    /**
     * Pairs each segment's group id with its label, marking unsaved renames and pending
     * confirmations; distinctSegmentLabels reduces these to the header's list, joined with ", " or
     * shown as an em dash when blank.
     */
    private fun computeSpeakersListTextFromEditable(): String {
        val distinct = SpeakerDisplayPolicy.distinctSegmentLabels(
            segments.map {
                val display =
                    if (speakerDraft.change(it.draftKey) != null) it.name + " · " + getString(R.string.meeting_editor_unsaved)
                    else annotatedSpeaker(it.name, it.badge)
                speakerDraft.groupId(it.draftKey) to display
            }
        )
        return distinct.joinToString(", ").ifBlank { "\u2014" }
    }

    private fun formatCardCreatedAt(createdAt: String?): String {
        return DateFormatter.formatIsoToCustomOrNull(this, createdAt)
            ?: "\u2014"
    }

    /**
     * Minutes do not roll over into hours: 3725000 ms gives 62 minutes and 5 seconds, "62:05". A
     * null value formats as "00:00".
     */
    private fun formatTimeMs(ms: Long?): String {
        val value = ms ?: 0L
        val m = value / 60000
        val s = (value / 1000) % 60
        return String.format(Locale.US, "%02d:%02d", m, s)
    }

    /** slot id → 颜色，由 [speakerAllocator] 分配。 */
    private fun resolveSpeakerColorInt(speakerId: String?): Int = speakerAllocator.colorFor(speakerId)

    /** slot id → 调色板槽位下标；与 [resolveSpeakerColorInt] 复用同一轮次账本。 */
    private fun resolveSpeakerIndex(speakerId: String?): Int = speakerAllocator.indexFor(speakerId)

    /**
     * The header's original top padding is captured once, so repeated inset passes do not add up.
     * The root's bottom padding is the larger of the keyboard and the navigation bar.
     */
    private fun attachSystemBarInsets() {
        val header = mBinding.editRecordingHeader
        val basePaddingTop = header.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val bottomInset = max(ime.bottom, systemBars.bottom)
            header.setPadding(header.paddingLeft, basePaddingTop + systemBars.top, header.paddingRight, header.paddingBottom)
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomInset)
            // When the keyboard appears with a body focused, the list scrolls to that row after
            // the inset layout pass; the position is re-checked against the item count inside the
            // post.
            if (ime.bottom > 0 && focusedAdapterPosition >= 0) {
                mBinding.editRecordingList.post {
                    val position = focusedAdapterPosition
                    if (position >= 0 && position < adapter.itemCount) {
                        mBinding.editRecordingList.smoothScrollToPosition(position)
                    }
                }
            }
            insets
        }
    }

    /**
     * A press outside the focused field and outside the search button clears focus; the event is
     * still dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            (currentFocus as? EditText)?.let { focusedEditText ->
                val focusedBounds = Rect()
                focusedEditText.getGlobalVisibleRect(focusedBounds)
                val rawX = ev.rawX.toInt()
                val rawY = ev.rawY.toInt()
                val touchedEditText = focusedBounds.contains(rawX, rawY)
                val searchBounds = Rect()
                val touchedSearch = mBinding.editRecordingSearch.getGlobalVisibleRect(searchBounds) &&
                    searchBounds.contains(rawX, rawY)
                if (!touchedEditText && !touchedSearch) focusedEditText.clearFocus()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Converts dp to px with rounding; 12dp at density 2.625 gives 31.5, rounded to 32.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).roundToInt()
    }

    /**
     * Blocked during saves, version checks, unconfirmed saves or after an account switch.
     * Apply-to-all and contact linking are offered only when the segment belongs to a speaker
     * group, and affectedSegmentCount counts that group's segments (1 when ungrouped).
     */
    private fun showSpeakerRenameSheet(segIdx: Int, cur: EditableSpeakerSegment) {
        if (activeSave != null || isCheckingEditVersion || unconfirmedSave != null || !isEditorOwnerCurrent()) return
        val groupId = speakerDraft.groupId(cur.draftKey)
        val affectedCount = groupId?.let { current ->
            segments.count { speakerDraft.groupId(it.draftKey) == current }
        } ?: 1
        val dialog = SpeakerRenameSheet().apply {
            initialName = cur.name
            draftMode = true
            canApplyToAll = groupId != null
            canLinkContact = groupId != null
            affectedSegmentCount = affectedCount
            learningFacts = VoiceprintFacts.snapshot(mCardId)
            val currentEntry = speakerDraft.entry(cur.draftKey)
            // A suggestion is offered only for a grouped segment with no pending change whose
            // label came from a name and that carries a badge.
            suggestion = if (
                speakerDraft.change(cur.draftKey) == null &&
                groupId != null &&
                currentEntry.labelSource == SpeakerLabelSource.NAME &&
                currentEntry.badge != SpeakerBadge.NONE
            ) {
                SpeakerSuggestion(
                    label = currentEntry.name,
                    badge = currentEntry.badge
                )
            } else {
                null
            }
            // Both callbacks re-check the blocking conditions, because a save can start while the
            // sheet is open; complete(false) reports that the edit was not taken.
            onConfirmSuggestion = onConfirmSuggestion@{ complete ->
                if (!isEditorOwnerCurrent() || activeSave != null ||
                    isCheckingEditVersion || unconfirmedSave != null
                ) {
                    complete(false); return@onConfirmSuggestion
                }
                speakerDraft.confirm(cur.draftKey)
                refreshSpeakerDraft()
                complete(true)
            }
            onConfirm = onConfirm@{ value, mode, suggestion, submission, complete ->
                if (!isEditorOwnerCurrent() || activeSave != null ||
                    isCheckingEditVersion || unconfirmedSave != null
                ) {
                    complete(false); return@onConfirm
                }
                speakerDraft.rename(
                    key = cur.draftKey,
                    proposed = value,
                    applyToAll = mode == SpeakerEditMode.APPLY_TO_ALL,
                    contact = suggestion,
                    learning = submission
                )
                refreshSpeakerDraft()
                complete(true)
            }
        }
        dialog.showSafe(supportFragmentManager, "SpeakerRenameSheet#$segIdx")
    }

    /**
     * False when no account was captured or the captured account is no longer the current one.
     */
    internal fun isEditorOwnerCurrent(): Boolean {
        val owner = audioOwner ?: return false
        return RecordingAudioSource.isCurrent(this, owner)
    }

    /**
     * Copies the draft into every segment. A pending change shows no badge and counts as a name
     * label; rawSpeakerName follows the name so later label resolution starts from it.
     */
    private fun refreshSpeakerDraft() {
        segments.forEach { segment ->
            val entry = speakerDraft.entry(segment.draftKey)
            segment.name = speakerDraft.name(segment.draftKey)
            segment.rawSpeakerName = segment.name
            segment.speakerId = entry.speakerId
            val draftDisplay = speakerDraft.change(segment.draftKey)
            segment.badge = if (draftDisplay != null) SpeakerBadge.NONE else entry.badge
            segment.labelSource = if (draftDisplay != null) SpeakerLabelSource.NAME else entry.labelSource
        }
        currentSpeakersText = computeSpeakersListTextFromEditable()
        adapter.notifyDataSetChanged()
        updateSaveAvailability()
    }

    /**
     * Activity-owned discard/exit path. Only an unsaved draft asks first; clean pages keep
     * the one-step back behavior, and saving disables every exit path instead of prompting.
     */
    private fun requestDismiss() {
        // No exit while a save runs. A clean page finishes immediately.
        if (activeSave != null) return
        if (!hasDraftChanges()) {
            finish()
            return
        }
        // A second back press while the discard dialog is showing does nothing.
        if (discardDialog?.isShowing == true) return
        discardDialog = FigDialog.Builder(this)
            .setTitle(R.string.fig_edit_speakers_discard_title)
            .setMessage(R.string.fig_edit_speakers_discard_message)
            .setPrimaryAction(
                R.string.fig_edit_speakers_discard_confirm,
                FigDialog.ActionTone.DESTRUCTIVE
            ) { finish() }
            .setSecondaryAction(R.string.fig_edit_speakers_discard_keep)
            .show()
            .ownedByPage { discardDialog = null }
    }

    /**
     * Lists the first segment of each speaker group once, plus every ungrouped segment, as "name ·
     * time"; an empty list shows nothing.
     */
    private fun showSpeakerChooser() {
        val seen = HashSet<String>()
        val targets = segments.mapIndexedNotNull { index, segment ->
            val groupId = speakerDraft.groupId(segment.draftKey)
            if (groupId != null && !seen.add(groupId)) return@mapIndexedNotNull null
            index to segment
        }
        if (targets.isEmpty()) return
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.fig_edit_speakers_title)
            .setItems(targets.map { target ->
                "${target.second.name.trim()} · ${target.second.time}"
            }.toTypedArray()) { _, which ->
                val target = targets[which]
                showSpeakerRenameSheet(target.first, target.second)
            }
            .show()
        dialog.ownedByPage()
    }

    /**
     * A draft exists when the trimmed title differs, any body differs from its original text, or
     * the speaker draft is dirty.
     */
    private fun hasDraftChanges(): Boolean {
        if (currentTitle.trim() != originalTitle.trim()) return true
        if (segments.any { it.body != it.originalText }) return true
        return speakerDraft.isDirty
    }

    /**
     * With contentReplaced the button stays clickable for the compare action but is drawn at 0.45
     * alpha, because enabled is false. Labels in priority order: compare, saving, check result,
     * save.
     */
    internal fun updateSaveAvailability() {
        val enabled = activeSave == null && !isCheckingEditVersion && !contentReplaced &&
            (hasDraftChanges() || unconfirmedSave != null)
        mBinding.editRecordingSave.isEnabled = enabled || contentReplaced
        mBinding.editRecordingSave.alpha = if (enabled) 1f else 0.45f
        mBinding.editRecordingSave.setText(
            when {
                contentReplaced -> R.string.transcript_replace_compare
                activeSave != null || isCheckingEditVersion -> R.string.meeting_editor_saving
                unconfirmedSave != null -> R.string.transcript_replace_check_result
                else -> R.string.fig_recording_edit_save
            }
        )
        applyEditEnabledToInputs(mBinding.editRecordingList)
        mBinding.editRecordingSearch.isEnabled =
            activeSave == null && !isCheckingEditVersion && unconfirmedSave == null
        // Cancel stays disabled while a save is running.
        mBinding.editRecordingCancel.isEnabled = activeSave == null
        mBinding.editRecordingCancel.alpha = if (activeSave == null) 1f else 0.45f
    }

    /**
     * Walks every descendant of the list, including the header's title field, and applies the same
     * edit rule the binders use.
     */
    private fun applyEditEnabledToInputs(view: android.view.View) {
        if (view is android.widget.EditText) {
            view.isEnabled = activeSave == null && !isCheckingEditVersion && unconfirmedSave == null
        }
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) applyEditEnabledToInputs(view.getChildAt(i))
        }
    }

    /**
     * Identity comparison: results are applied only for the exact plan in activeSave, for this
     * card, under a still-current account, on a page that is not finishing.
     */
    private fun ownsSave(plan: MeetingEditorSavePlan): Boolean =
        activeSave === plan && plan.cardId == mCardId &&
            RecordingAudioSource.isCurrent(this, plan.owner) &&
            !isFinishing && !isDestroyed

    /**
     * Clears activeSave and closes the page only when the plan's account is no longer current;
     * other ownership losses leave state as it is.
     */
    private fun retireStaleSave(plan: MeetingEditorSavePlan) {
        if (activeSave === plan && !RecordingAudioSource.isCurrent(this, plan.owner)) {
            activeSave = null
            finish()
        }
    }

    /**
     * Order: revalidate the version if flagged, check the account, hide the keyboard, re-send an
     * unconfirmed plan, otherwise build a new plan from the current drafts. A save with nothing
     * changed finishes the page.
     */
    private fun onSaveClicked() {
        if (activeSave != null || isCheckingEditVersion || contentReplaced) return
        replacementSession.clearUndo()
        // The retry re-enters onSaveClicked only when revalidation succeeded; that success clears
        // needsEditVersionRefresh, so the second pass saves.
        if (needsEditVersionRefresh) {
            // Revalidate the edit base version first, then retry the save.
            lifecycleScope.launch {
                isCheckingEditVersion = true
                updateSaveAvailability()
                val checked = revalidateEditVersion()
                isCheckingEditVersion = false
                updateSaveAvailability()
                if (checked) onSaveClicked()
            }
            return
        }
        val owner = audioOwner ?: return
        if (!RecordingAudioSource.isCurrent(this, owner)) {
            replacementSession.clearUndo()
            return
        }
        currentFocus?.clearFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(mBinding.root.windowToken, 0)
        replacementSession.clearUndo()

        // An unconfirmed plan is re-sent as it was, with recoveringText set; drafts made since are
        // not added to it.
        unconfirmedSave?.let { pending ->
            dispatchSave(pending.copy(recoveringText = true))
            return
        }
        val title = currentTitle.trim().takeIf { it != originalTitle.trim() }
        // Only bodies that differ from their original text are submitted, with index and start
        // time so the results can be matched back.
        val textChanges = segments
            .filter { it.body != it.originalText }
            .mapIndexed { _, segment ->
                EditorTextSubmission(segment.index, segment.startMs, segment.body, segment.originalText)
            }
        val speakerSnapshot = speakerDraft.snapshot()
        // Text edits need a base version; without one the save is refused with a toast.
        if (textChanges.isNotEmpty() && editBaseVersion == null) {
            Toast.makeText(this, R.string.transcript_replace_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        if (title == null && textChanges.isEmpty() && speakerSnapshot.isEmpty) {
            finish()
            return
        }
        if (mCardId.isBlank()) return
        // single() requires exactly one segment with the key; draftKey is the list position, so
        // each key is unique.
        val speakerChanges = speakerSnapshot.singles.map { (key, name) ->
            val segment = segments.single { it.draftKey == key }
            EditorSingleSpeakerSubmission(key, segment.index, segment.startMs, segment.originalText, name)
        }
        // Expected speaker judgments cover only the identities this save touches: whole-speaker
        // keys plus the speaker ids of single-segment renames.
        val keptKeys = speakerSnapshot.whole.keys + speakerChanges.map { speakerDraft.entry(it.key).speakerId }
        val rawTranscriptId = mCard?.payload?.links?.rawTranscriptId
        val judgments = speakerIdentities()
        val keptJudgments = judgments.filterKeys { it in keptKeys }
        // The same text edits on the same base version reuse their earlier request context.
        val textContext = if (textChanges.isEmpty() || editBaseVersion == null) null
        else {
            // Reuse needs both an equal submission list and the same base version. Otherwise a new
            // UUID operation id is created and remembered together with these submissions.
            lastTextIntent?.takeIf {
                it.first == textChanges && it.second.baseVersion == editBaseVersion
            }?.second
                ?: TranscriptEditContext(
                    rawId = mCard?.payload?.links?.rawTranscriptId.orEmpty(),
                    baseVersion = editBaseVersion!!,
                    operationId = UUID.randomUUID().toString()
                ).also { lastTextIntent = textChanges to it }
        }
        dispatchSave(
            MeetingEditorSavePlan(
                cardId = mCardId,
                owner = owner,
                rawId = rawTranscriptId,
                title = title,
                segments = textChanges,
                speakers = speakerSnapshot,
                singles = speakerChanges,
                expectedSpeakers = keptJudgments,
                editContext = textContext
            )
        )
    }

    /**
     * Marks the plan as active before execution so the controls lock at once. Results are handed
     * to dispatchSaveResults on lifecycleScope, and errors are handled here only while the page
     * still owns the plan.
     */
    private fun dispatchSave(plan: MeetingEditorSavePlan) {
        activeSave = plan
        updateSaveAvailability()
        disposables.add(
            MeetingEditorSave.execute(applicationContext, mCardViewModel, plan)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { results -> lifecycleScope.launch { dispatchSaveResults(plan, results) } },
                    { throwable ->
                        if (!ownsSave(plan)) {
                            retireStaleSave(plan)
                            return@subscribe
                        }
                        activeSave = null; updateSaveAvailability()
                        handleEditError(throwable)
                    }
                ))
    }

    /**
     * Applies a finished save. It first drops results for a plan the page no longer owns, then
     * records confirmation state, marks the acknowledged parts clean, updates the cache and
     * reports one outcome.
     */
    internal suspend fun handleSaveResults(plan: MeetingEditorSavePlan, results: List<EditorSaveResult>) {
        if (!ownsSave(plan)) {
            retireStaleSave(plan)
            return
        }
        // A recovering text submission that came back without any text result is
        // treated as unconfirmed as well.
        val unconfirmedByResults = results.any { it.error is TranscriptEditUnconfirmed }
        // A recovering text plan whose results contain no text result also counts as unconfirmed;
        // for example, a result list with only a title result.
        val confirmationMissing =
            unconfirmedByResults || (plan.recoveringText && results.none { it is EditorSaveResult.Text })
        // Keeps the earliest unconfirmed plan rather than the retry, and clears it once the
        // outcome is confirmed.
        unconfirmedSave = if (confirmationMissing) unconfirmedSave ?: plan else null

        results.filterIsInstance<EditorSaveResult.Text>().firstOrNull { it.success }?.let {
            textWasSaved = true
            firstSavedStartMs = firstSavedStartMs ?: plan.segments.firstOrNull()?.startMs
            firstSavedSegmentIndex = firstSavedSegmentIndex ?: plan.segments.firstOrNull()?.index
            // The base is the successful write's own version, if it returned one
            editBaseVersion = it.receipt?.editVersion ?: editBaseVersion
        }
        val failedResults = results.filterNot { it.success }
        val titleReceipt = results.filterIsInstance<EditorSaveResult.Title>().firstOrNull { it.success }?.let {
            plan.title
        }
        // Text, speaker and single-speaker receipts come from the first successful result of each
        // kind; failed kinds contribute nothing.
        val textReceipts = results.filterIsInstance<EditorSaveResult.Text>().firstOrNull { it.success }?.let { plan.segments }.orEmpty()
        val speakerChanges = results.filterIsInstance<EditorSaveResult.Speakers>().firstOrNull { it.success }?.changes.orEmpty()
        val speakerResponses = results.filterIsInstance<EditorSaveResult.SingleSpeaker>().filter { it.success }

        // Apply exactly the fields the successful results acknowledged; failed or
        // omitted parts stay dirty.
        titleReceipt?.let { originalTitle = it }
        // Submitted bodies become the new originals for segments matched by index and start time,
        // so those rows stop counting as drafts.
        textReceipts.forEach { submitted ->
            segments.firstOrNull { it.index == submitted.index && it.startMs == submitted.startMs }?.originalText = submitted.body
        }
        // Marks the acknowledged whole-speaker renames and the single-segment renames as saved in
        // the draft, passing along any server-assigned speaker id.
        if (speakerChanges.isNotEmpty()) speakerDraft.acknowledgeWhole(speakerChanges)
        speakerResponses.forEach { receipt ->
            speakerDraft.acknowledgeSingle(
                receipt.submitted.key,
                receipt.submitted.change,
                receipt.response?.data?.speakerIdOverride
            )
        }
        // Acknowledged speaker names become manual, high-confidence judgements; a
        // previous contact card is kept only while the name is unchanged
        speakerChanges.forEach { (identityKey, change) ->
            val current = speakerIdentities()[identityKey] ?: SpeakerJudgment()
            // An unknown identity starts from an empty judgment; the new name is recorded as a
            // high-confidence manual judgment.
            acknowledgedSpeakers[identityKey] = current.copy(
                name = change.name,
                nameConfidence = "high",
                source = "manual",
                contactCardId = change.contact?.contactId
                    ?: current.contactCardId.takeIf { current.name == change.name }
            )
        }
        // A server-assigned speaker id for a single-segment rename gets its own manual judgment,
        // so speakerIdentities can resolve the new id.
        speakerResponses.forEach { receipt ->
            receipt.response?.data?.speakerIdOverride?.takeIf { it.isNotBlank() }?.let { overrideKey ->
                acknowledgedSpeakers[overrideKey] = SpeakerJudgment(
                    name = receipt.submitted.change.name,
                    nameConfidence = "high",
                    source = "manual"
                )
            }
        }

        // Persist the acknowledged results; a failure leaves the edit pending locally.
        val cacheCommitted = try {
            // Persists only while ownsSave still holds; a thrown error counts as not committed,
            // while cancellation is rethrown.
            MeetingEditorSave.persist(applicationContext, plan, results) { ownsSave(plan) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("EditRecordingV3", "Editor acknowledged cache commit failed", e)
            false
        }
        if (!ownsSave(plan)) {
            // The page stopped owning this save while it was being persisted
            retireStaleSave(plan)
            return
        }
        // Saved speaker changes invalidate the cached speaker data
        if (speakerChanges.isNotEmpty() || speakerResponses.isNotEmpty()) {
            speakersWereSaved = true
            AboutYouCache.clear()
            FrequentSpeakersStore.refreshAfterSave(applicationContext)
        }

        // A speaker save with other drafts still pending flags revalidation before the next text
        // save, and a revalidation runs right away; its result is not used here.
        if (editBaseVersion != null && (speakerChanges.isNotEmpty() || speakerResponses.isNotEmpty()) && hasDraftChanges()) {
            needsEditVersionRefresh = true
            revalidateEditVersion()
        }

        // activeSave is cleared before refreshSpeakerDraft so the save-availability update
        // re-enables the inputs.
        activeSave = null
        refreshSpeakerDraft()
        // A source-changed error or a content-replaced match means the server transcript moved on.
        val contentConflict = results.any {
            it.error is EditorSourceChanged || it.error?.let(CardContentReplaced::matches) == true
        }
        val unconfirmed = confirmationMissing
        // Without a conflict one message is shown, in priority order: unconfirmed, unavailable,
        // partial or full failure, local cache pending, success. Success also closes the page, but
        // only when no drafts remain.
        if (!contentReplaced && !contentConflict) {
            if (unconfirmed) {
                Toast.makeText(this, R.string.transcript_replace_unconfirmed, Toast.LENGTH_LONG).show()
            }
            else if (results.any { it.error is TranscriptEditUnavailable }) {
                Toast.makeText(this, R.string.transcript_replace_unavailable, Toast.LENGTH_LONG).show()
            }
            // Partial failure when anything succeeded, otherwise a full save failure
            else if (failedResults.isNotEmpty()) {
                val format = if (results.any { it.success }) {
                    R.string.fig_recording_edit_partial_failure
                } else {
                    R.string.fig_recording_edit_save_failure
                }
                Toast.makeText(this, format, Toast.LENGTH_LONG).show()
            }
            else if (!cacheCommitted) {
                Toast.makeText(this, R.string.fig_recording_edit_saved_local_pending, Toast.LENGTH_LONG).show()
            }
            // Only report success and leave when no newer draft changes remain
            else if (!hasDraftChanges()) {
                Toast.makeText(this, R.string.meeting_editor_saved, Toast.LENGTH_SHORT).show()
                finish()
            }
            return
        }
        // The source changed or was replaced: offer to compare with the latest version
        contentReplaced = true
        // From here Save compares instead of saving, and the dialog offers the comparison
        // directly.
        updateSaveAvailability()
        FigDialog.Builder(this)
            .setMessage(R.string.transcript_replace_conflict)
            .setPrimaryAction(R.string.transcript_replace_compare) {
                compareLatestSource()
            }
            .setSecondaryAction(R.string.cancel)
            .show()
            .ownedByPage()
    }

    /**
     * Maps the parsed edit error to one toast message; the when expression covers each error case.
     */
    private fun handleEditError(throwable: Throwable) {
        val message = when (TranscriptEditError.parse(throwable)) {
            TranscriptEditError.PermissionDenied -> R.string.fig_speaker_rename_error_permission
            TranscriptEditError.Unauthorized -> R.string.fig_speaker_rename_error_unauthorized
            TranscriptEditError.SegmentConflict -> R.string.fig_speaker_rename_error_segment_conflict
            TranscriptEditError.SegmentNotFound -> R.string.fig_speaker_rename_error_segment_not_found
            is TranscriptEditError.ValidationFailed -> R.string.fig_speaker_rename_error_validation
            is TranscriptEditError.Generic -> R.string.fig_speaker_rename_error_generic
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Fetches the raw transcript and compares it against a baseline of each segment's start time,
     * original text, speaker id and name-sourced label. It returns true only when they match and a
     * version was returned; a mismatch marks the content replaced.
     */
    private suspend fun revalidateEditVersion(): Boolean {
        val token = audioOwner ?: return false
        val rawId = mCard?.payload?.links?.rawTranscriptId ?: return false
        if (!isEditorOwnerCurrent() || isFinishing || isDestroyed) return false
        val baseline = segments.map { segment ->
            val entry = speakerDraft.entry(segment.draftKey)
            TranscriptEditBaseline(
                segment.startMs,
                segment.originalText,
                entry.speakerId,
                entry.name.takeIf {
                    entry.labelSource == SpeakerLabelSource.NAME
                }
            )
        }
        return try {
            val response = ApiClient.apiService.getRawTranscripts(rawId, token)
                .subscribeOn(Schedulers.io())
                .timeout(15, TimeUnit.SECONDS)
                .await()
            val body = response.data
            // A stale page gives false before any check; a failed check throws and lands in the
            // catch block, which shows the save-failure toast.
            if (!isEditorOwnerCurrent() || isFinishing || isDestroyed) return false
            // The transcript must still belong to this card and to the same account.
            check(
                response.success == true && body != null && body.rawTranscriptId == rawId &&
                    body.resultingCardId == mCardId &&
                    AccountEpochGates.fingerprintFor(body.userId.orEmpty()) == token.ownerFingerprint
            ) { "Transcript baseline unavailable" }
            if (!TranscriptEditBaselinePolicy.matches(baseline, body)) {
                contentReplaced = true
                replacementSession.clearUndo()
                false
            } else {
                // A missing version throws here too, so a matching transcript without a version
                // still returns false.
                editBaseVersion = body.editVersion ?: error("Protected transcript version missing")
                needsEditVersionRefresh = false
                true
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (error: Exception) {
            if (isEditorOwnerCurrent()) {
                Toast.makeText(this, R.string.fig_recording_edit_save_failure, Toast.LENGTH_LONG)
                    .show()
            }
            false
        }
    }

    /**
     * Reads the latest card and transcript (no timeout) and, if both belong together and to the
     * current account, shows the draft bodies and the latest contents side by side. Choosing
     * discard and reload calls reloadLatestSource.
     */
    private fun compareLatestSource() {
        val token = audioOwner ?: return
        lifecycleScope.launch {
            try {
                val card = ApiClient.apiService.getCard(mCardId, token)
                    .subscribeOn(Schedulers.io())
                    .await()
                    .data ?: return@launch
                val raw = card.payload?.links?.rawTranscriptId ?: return@launch
                val transcript = ApiClient.apiService.getRawTranscripts(raw, token)
                    .subscribeOn(Schedulers.io())
                    .await()
                    .data ?: return@launch
                if (isEditorOwnerCurrent() && card.user_id == transcript.userId && transcript.resultingCardId == mCardId) {
                    val container = LinearLayout(this@EditRecordingActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(16), dp(12), dp(16), dp(12))
                    }
                    fun section(title: Int, text: String) {
                        container.addView(TextView(this@EditRecordingActivity).apply {
                            setText(title); textSize = 17f; setTypeface(typeface, Typeface.BOLD)
                        })
                        container.addView(TextView(this@EditRecordingActivity).apply {
                            this.text = text; textSize = 15f; setPadding(0, dp(8), 0, dp(16))
                            setTextIsSelectable(true)
                        })
                    }
                    section(
                        R.string.transcript_replace_your_draft,
                        segments.joinToString("\n\n") { it.body }
                    )
                    section(
                        R.string.transcript_replace_latest,
                        transcript.segments.orEmpty().joinToString("\n\n") { it.content.orEmpty() }
                    )
                    AlertDialog.Builder(this@EditRecordingActivity)
                        .setTitle(R.string.transcript_replace_compare)
                        .setView(ScrollView(this@EditRecordingActivity).apply {
                            addView(container)
                        }).setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.transcript_replace_discard_reload) { _, _ ->
                            if (isEditorOwnerCurrent()) {
                                lifecycleScope.launch {
                                    reloadLatestSource(transcript, card)
                                }
                            }
                        }.show()
                        .ownedByPage()
                }
            } catch (error: Exception) {
                if (isEditorOwnerCurrent()) {
                    handleEditError(error)
                }
            }
        }
    }

    /**
     * Lifecycle callbacks that only add the injector hooks around super.
     */
    override fun onRestart() {
        ActivityInjector.onActivityPreRestarted(this)
        super.onRestart()
        ActivityInjector.onActivityPostRestarted(this)
    }

    override fun onStart() {
        ActivityInjector.onActivityPreStarted(this)
        super.onStart()
        ActivityInjector.onActivityPostStarted(this)
    }

    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this)
        super.onStop()
        ActivityInjector.onActivityPostStopped(this)
    }

    /**
     * Editable state of one row: name, rawSpeakerName, speakerId, badge and labelSource follow the
     * speaker draft, body is the live text and originalText is the last known stored text.
     */
    internal data class EditableSpeakerSegment(
        val draftKey: Int,
        var name: String,
        val originalDisplayName: String,
        var rawSpeakerName: String?,
        var time: String,
        var body: String,
        var originalText: String,
        val startMs: Long,
        val index: Int?,
        var speakerId: String,
        val nameColorInt: Int,
        var badge: SpeakerBadge = SpeakerBadge.NONE,
        var labelSource: SpeakerLabelSource = SpeakerLabelSource.PLACEHOLDER
    )

    // Adapter
    private inner class EditRecordingAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * One header row plus one row per segment.
         */
        override fun getItemCount(): Int = 1 + segments.size

        override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_HEADER else TYPE_SPEAKER

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_HEADER) {
                HeaderViewHolder(
                    inflater.inflate(
                        R.layout.item_fig_edit_recording_header,
                        parent,
                        false
                    )
                )
            } else {
                SpeakerViewHolder(
                    inflater.inflate(
                        R.layout.item_fig_recording_edit_speaker,
                        parent,
                        false
                    )
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.bind()
            } else if (holder is SpeakerViewHolder) {
                // Speaker rows map to segments at position minus one.
                holder.bind(segments[position - 1])
            }
        }

        /**
         * Detaches the row's listeners so a recycled holder cannot write into its old segment.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            (holder as? SpeakerViewHolder)?.unbind()
        }
    }

    // HeaderViewHolder
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Header views; bind() refreshes them from the activity's current values.
         */
        private val titleEdit: EditText =
            view.findViewById(R.id.editRecordingTitle)
        private val titleIcon: View = view.findViewById(R.id.editRecordingTitleIcon)
        private val metaDate: TextView = view.findViewById(R.id.editRecordingMetaDate)
        private val metaDuration: TextView = view.findViewById(R.id.editRecordingMetaDuration)
        private val speakersList: TextView =
            view.findViewById(R.id.editRecordingSpeakersList)
        private val speakersEntry: View = view.findViewById(R.id.editRecordingSpeakersEntry)

        /**
         * Updates currentTitle and the save state only when the text actually differs.
         */
        private val titleWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                if (currentTitle != text) {
                    currentTitle = text
                    updateSaveAvailability()
                }
            }
        }

        /**
         * Hides this header (zero height, [View.GONE]) while the find/replace bar is visible.
         */
        fun syncFindVisibility() {
            val lp = itemView.layoutParams
            val bar = editorSearchBar.root
            lp.height = if (bar.visibility == View.VISIBLE) {
                0
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
            itemView.layoutParams = lp
            itemView.visibility =
                if (editorSearchBar.root.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        /**
         * The watcher is detached while the stored title is set programmatically and re-attached
         * afterwards. The title is disabled under the same conditions as the body fields.
         */
        fun bind() {
            syncFindVisibility()

            titleEdit.removeTextChangedListener(titleWatcher)
            if (titleEdit.text.toString() != currentTitle) {
                titleEdit.setText(currentTitle)
            }
            titleEdit.addTextChangedListener(titleWatcher)
            titleEdit.isEnabled =
                activeSave == null && !isCheckingEditVersion && unconfirmedSave == null

            metaDate.text = currentMetaDate
            metaDuration.text = currentMetaDuration
            speakersList.text = currentSpeakersText

            // The keyboard request is posted so it runs after the focus change.
            titleIcon.setOnClickListener {
                titleEdit.requestFocus()
                titleEdit.setSelection(titleEdit.text.length)
                titleEdit.post {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
                        as? InputMethodManager
                    imm?.showSoftInput(titleEdit, InputMethodManager.SHOW_IMPLICIT)
                }
            }

            // The speaker entry is dimmed and disabled until segments exist.
            val hasSpeakers = segments.isNotEmpty()
            speakersEntry.isEnabled = hasSpeakers
            speakersEntry.alpha = if (hasSpeakers) 1f else 0.45f
            speakersEntry.setOnClickListener { showSpeakerChooser() }

            titleEdit.background = ContextCompat.getDrawable(
                this@EditRecordingActivity,
                R.drawable.bg_editor_transcript_field
            )
        }
    }

    /**
     * A dedicated span type, so highlightSearch removes only its own highlights.
     */
    private class EditorSearchSpan(color: Int) : BackgroundColorSpan(color)

    /**
     * One speaker row: name, badge, time and an editable body. It writes edits back into
     * currentSegment and drives seeking, renaming and search highlights.
     */
    internal inner class SpeakerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var bodyTouchY = 0f
        private var bodyDragged = false
        var currentSegment: EditableSpeakerSegment? = null
        private val nameView: TextView = view.findViewById(R.id.editSpeakerName)
        private val nameIcon: View = view.findViewById(R.id.editSpeakerNameIcon)
        private val badge: TextView = view.findViewById(R.id.editSpeakerAiBadge)
        private val badgeTarget: View = view.findViewById(R.id.editSpeakerAiBadgeTarget)
        private val timeView: TextView = view.findViewById(R.id.editSpeakerTime)
        private val bodyView: EditText = view.findViewById(R.id.editSpeakerBody)
        private val textEditAction: View = view.findViewById(R.id.editSpeakerTextAction)
        private val defaultBg = ContextCompat.getDrawable(this@EditRecordingActivity, R.drawable.bg_fig_task_section)
        private val focusedBg = ContextCompat.getDrawable(this@EditRecordingActivity, R.drawable.bg_fig_edit_speaker_focused)
        private val bodyWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            // Edits from a holder that is not bound to a position are ignored. Otherwise the text
            // goes into currentSegment.body and the save state is refreshed.
            override fun afterTextChanged(s: Editable?) {
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    val text = s?.toString().orEmpty()
                    currentSegment?.let { cur -> cur.body = text }
                    updateSaveAvailability()
                    if (focusedAdapterPosition == bindingAdapterPosition) {
                        // carry the caret to the end so the growing text bottom stays in view.
                        val selectionEnd = bodyView.selectionEnd
                        if (selectionEnd == text.length) {
                            // The caret move is posted and applied only if the text is still
                            // unchanged when it runs.
                            bodyView.post {
                                val pending = text
                                if (bodyView.text.toString() == pending) {
                                    bodyView.setSelection(pending.length)
                                }
                            }
                        }
                    }
                }
            }
        }


        /**
         * Binds a segment. The watcher is detached while the stored body is set, so rebinding does
         * not count as an edit; listeners are re-attached for this segment.
         */
        fun bind(seg: EditableSpeakerSegment) {
            currentSegment = seg
            nameView.text = seg.name
            nameView.setTextColor(seg.nameColorInt)
            timeView.text = seg.time

            // replace the recycled watcher
            bodyView.removeTextChangedListener(bodyWatcher)
            if (bodyView.text.toString() != seg.body) {
                bodyView.setText(seg.body)
            }
            bodyView.addTextChangedListener(bodyWatcher)
            // Body fields lock during saves, version checks and unconfirmed saves.
            bodyView.isEnabled = activeSave == null && !isCheckingEditVersion && unconfirmedSave == null
            highlightSearch()

            // visual cue: field focus swaps the card background and records this row
            // (see [focusedAdapterPosition]).
            bodyView.setOnFocusChangeListener { _, hasFocus ->
                itemView.background = if (hasFocus) focusedBg else defaultBg
                // The position is cleared only by the row that recorded it.
                if (hasFocus) {
                    focusedAdapterPosition = bindingAdapterPosition
                } else if (focusedAdapterPosition == bindingAdapterPosition) {
                    focusedAdapterPosition = -1
                }
            }

            // A tap on the time label always seeks, even to the segment already playing.
            timeView.setOnClickListener {
                val seg = currentSegment ?: return@setOnClickListener
                seekToSegment(seg,force = true)
            }
            // Focuses the body and opens the keyboard for it.
            textEditAction.setOnClickListener {
                bodyView.requestFocus()
                (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
                    bodyView, InputMethodManager.SHOW_IMPLICIT
                )
            }
            // Returns false so the EditText still handles the touch. The parent is kept from
            // intercepting only when the body itself can scroll, and a press that ends within the
            // touch slop seeks to the segment without forcing.
            bodyView.setOnTouchListener { view, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    bodyTouchY = event.y
                    bodyDragged = false
                    if (view.canScrollVertically(-1) || view.canScrollVertically(1)) {
                        view.parent.requestDisallowInterceptTouchEvent(true)
                    }
                } else if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                    if (abs(event.y - bodyTouchY) > ViewConfiguration.get(view.context).scaledTouchSlop) {
                        bodyDragged = true
                    }
                } else if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                }
                if (event.actionMasked == MotionEvent.ACTION_UP && !bodyDragged) {
                    currentSegment?.let { seg -> seekToSegment(seg, force = false) }
                }
                false
            }
            // Name, icon and badge taps open the rename sheet for this row's segment.
            // Segment indexes are the adapter position minus one.
            val holder = this@SpeakerViewHolder
            // The position is read at click time, so a row moved since binding still renames the
            // right segment.
            val onRename = View.OnClickListener {
                var pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    pos--
                    val seg = segments.getOrNull(pos) ?: return@OnClickListener
                    showSpeakerRenameSheet(pos, seg )
                }
            }
            nameView.setOnClickListener(onRename)
            nameIcon.setOnClickListener(onRename)
            // The badge chip also opens the rename sheet; it is told whether this segment has a
            // pending rename.
            SpeakerBadgeChip.bindPendingNameEntry(
                badgeTarget,
                badge,
                seg.badge,
                seg.name,
                true,
                speakerDraft.change(seg.draftKey) != null,
            ) {
                onRename.onClick(badgeTarget)
            }
        }

        /** Highlight every search hit in this segment's body, the active one in its own color. */
        fun highlightSearch() {
            // Clears this row's old search spans and adds one per hit in this segment, using the
            // current-hit colour for the active one. Hits that end past the text length are
            // skipped.
            val textEditable = bodyView.text
            textEditable.getSpans(0, textEditable.length, EditorSearchSpan::class.java).forEach(textEditable::removeSpan)
            // The segment is located by equality; draftKey differs between segments, so this finds
            // this row's index, or -1 when unbound.
            val segIndex = currentSegment?.let(segments::indexOf) ?: -1
            val active = editorSearchHits.getOrNull(editorSearchIndex)
            editorSearchHits.filter { it.segmentIndex == segIndex }.forEach { hit ->
                if (hit.end <= textEditable.length) {
                    val color = ContextCompat.getColor(
                        this@EditRecordingActivity,
                        if (hit == active) R.color.fig_transcript_search_hit_current else R.color.fig_transcript_search_hit_other,
                    )
                    textEditable.setSpan(EditorSearchSpan(color), hit.start, hit.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        /** Keep the scroll container on the active match instead of leaving large bodies clipped near their top. */
        fun revealSearchHit(hit: TranscriptSearchHit) {
            // refresh the spans so the active hit gets the current-hit color.
            highlightSearch()
            // Centres the hit's line in the visible area. Example: line spanning 400 to 440 and
            // visible height 200 gives (840-200)/2 = 320, clamped to the range 0 to layout height
            // minus 200.
            val editLayout = bodyView.layout ?: return
            val offset = hit.start.coerceAtMost(bodyView.length())
            val line = editLayout.getLineForOffset(offset)
            val visibleHeight = (bodyView.height - bodyView.totalPaddingTop - bodyView.totalPaddingBottom).coerceAtLeast(1)
            val targetY = ((editLayout.getLineTop(line) + editLayout.getLineBottom(line) - visibleHeight) / 2)
                .coerceIn(0, (editLayout.height - visibleHeight).coerceAtLeast(0))
            bodyView.scrollTo(bodyView.scrollX, targetY)
            bodyView.requestRectangleOnScreen(
                Rect(
                    0,
                    bodyView.totalPaddingTop + editLayout.getLineTop(line),
                    bodyView.width,
                    bodyView.totalPaddingTop + editLayout.getLineBottom(line),
                ),
                false,
            )
        }

        /**
         * Removes every listener bind() attached, releases a recorded focus position and drops the
         * segment reference.
         */
        fun unbind() {
            bodyView.removeTextChangedListener(bodyWatcher)
            bodyView.onFocusChangeListener = null
            nameView.setOnClickListener(null)
            nameIcon.setOnClickListener(null)
            timeView.setOnClickListener(null)
            bodyView.setOnTouchListener(null)
            textEditAction.setOnClickListener(null)
            if (focusedAdapterPosition == bindingAdapterPosition) {
                focusedAdapterPosition = -1
            }
            currentSegment = null
        }

    }
}
