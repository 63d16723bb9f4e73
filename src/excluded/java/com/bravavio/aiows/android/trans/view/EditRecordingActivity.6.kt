package com.bravavio.aiows.android.trans.view

import android.app.Dialog
import android.graphics.Rect
import android.view.MotionEvent
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment
import com.bravavio.aiows.android.common.network.bean.getEffectiveSpeakerId
import com.bravavio.aiows.android.common.palette.SpeakerColorAllocator
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.databinding.ActivityFigEditRecordingBinding
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.edit.EditorSpeakerDraft
import com.bravavio.aiows.android.trans.edit.MeetingEditorSavePlan
import com.bravavio.aiows.android.trans.speaker.SpeakerBadge
import com.bravavio.aiows.android.trans.speaker.SpeakerDisplayPolicy
import com.bravavio.aiows.android.trans.speaker.SpeakerLabelSource
import com.bravavio.aiows.android.voiceprint.VoiceprintFacts
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

class EditRecordingActivity : BaseActivity() {

    private lateinit var mBinding: ActivityFigEditRecordingBinding

    private var mCardId: String = ""
    private var mCard: CardVo? = null
    private val segments = mutableListOf<EditableSpeakerSegment>()
    private var currentMetaDuration: String = "\u2014"
    private var currentSpeakersText: String = "\u2014"

    private var isCheckingEditVersion = false
    private var activeSave: MeetingEditorSavePlan? = null
    private var unconfirmedSave: MeetingEditorSavePlan? = null

    private lateinit var adapter: EditRecordingAdapter

    private var speakerDraft = EditorSpeakerDraft(emptyList())
    private var discardDialog: Dialog? = null
    internal var audioOwner: AccountEpochToken? = null
    private var sourceReadGeneration = 0
    private var focusedAdapterPosition = -1
    private val speakerAllocator = SpeakerColorAllocator()

    internal fun applyTranscriptSegments(rawSegments: List<RawTranscriptSegment>) {
        // Reset so colour slots are assigned fresh for this segment list instead of continuing
        // from an earlier load.
        speakerAllocator.reset()
        // Duration from the transcript is the latest of endMs, time and beginTime across all
        // segments. A segment with none of them counts as 0, and an empty list gives 0.
        val sourceDuration = rawSegments.maxOfOrNull {
            listOfNotNull(it.endMs, it.time, it.beginTime).maxOrNull() ?: 0L
        } ?: 0L
        // A positive meeting duration on the card wins over the transcript estimate. A zero or
        // missing one falls back to sourceDuration.
        val duration = mCard?.payload?.info?.meetingDuration?.takeIf { it > 0L } ?: sourceDuration
        currentMetaDuration = DurationFormatter.format(duration) ?: "\u2014"
        mBinding.editRecordingPlayer.setTotalDurationMs(duration.toInt())
        val editableSegments = rawSegments.mapIndexed { index, raw ->
            val speakerId = raw.getEffectiveSpeakerId()
            val rawName = raw.speakerName
            val display = speakerDisplay(speakerId, rawName)
            val originalName = display.label
            val content = raw.content.orEmpty()
            val time = raw.beginTime ?: raw.startMs ?: 0L
            EditableSpeakerSegment(
                draftKey = index,
                originalName = originalName,
                name = originalName,
                rawSpeakerName = rawName?.takeIf { it.isNotBlank() },
                timestamp = formatTimeMs(time),
                originalText = content,
                text = content,
                time = time,
                orderNo = raw.index,
                speakerId = speakerId.orEmpty(),
                colorInt = resolveSpeakerColorInt(speakerId),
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
                    committedName = it.name,
                    committedBadge = it.badge,
                    committedLabelSource = it.labelSource
                )
            }
        )

        currentSpeakersText = computeSpeakersListTextFromEditable()
        adapter.notifyDataSetChanged()
        refreshEditorSearch()
        // Positions from the previous list no longer apply, so the keyboard auto-scroll target is
        // cleared.
        focusedAdapterPosition = -1
    }

    private fun refreshSpeakerLabels() {
        // A dirty draft holds unsaved renames. Recomputing labels here would overwrite them, so
        // the whole refresh is skipped.
        if (speakerDraft.isDirty) return
        segments.forEachIndexed { index, segment ->
            val display = speakerDisplay(segment.speakerId, segment.rawSpeakerName)
            segment.name = display.label
            segment.badge = display.badge
            segment.labelSource = display.labelSource
            // Adapter positions are offset by one from segment indices.
            adapter.notifyItemChanged(index + 1)
        }
        // With no segments, the existing draft and speakers text are left untouched.
        if (segments.isNotEmpty()) {
            speakerDraft = EditorSpeakerDraft(
                segments.map {
                    EditorSpeakerDraft.Entry(
                        key = it.draftKey,
                        speakerId = it.speakerId,
                        committedName = it.name,
                        committedBadge = it.badge,
                        committedLabelSource = it.labelSource
                    )
                }
            )
            currentSpeakersText = computeSpeakersListTextFromEditable()
        }
    }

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
     * Minutes are not wrapped at an hour. For example, 125000 ms gives "02:05" and 3700000 ms
     * gives "61:40". Locale.US keeps the digits ASCII.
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

    private fun attachSystemBarInsets() {
        val header = mBinding.editRecordingHeader
        // Read once, outside the listener, so repeated inset dispatches add the status bar height
        // to a fixed base instead of accumulating.
        val basePaddingTop = header.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The keyboard covers the navigation bar, so the larger of the two is used rather than
            // their sum.
            val bottomInset = max(ime.bottom, systemBars.bottom)
            header.setPadding(header.paddingLeft, basePaddingTop + systemBars.top, header.paddingRight, header.paddingBottom)
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomInset)
            if (ime.bottom > 0 && focusedAdapterPosition >= 0) {
                // Posted so the scroll runs after the new padding is laid out. The position is
                // re-read and bounds-checked because the list or focus may change before the
                // runnable executes.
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
     * A tap outside the focused EditText drops focus. The search box is exempt so tapping it does
     * not clear focus. The event is still dispatched normally.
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
     * For example, 16 at density 2.75 gives 44 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).roundToInt()
    }

    private fun showSpeakerRenameSheet(segIdx: Int, cur: EditableSpeakerSegment) {
        // Renaming is blocked while a save is running, being version-checked or awaiting
        // confirmation, and when this editor no longer owns the recording.
        if (activeSave != null || isCheckingEditVersion || unconfirmedSave != null || !isEditorOwnerCurrent()) return
        val groupId = speakerDraft.groupId(cur.draftKey)
        // Counts every segment in the same draft group. An ungrouped segment affects only itself.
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
            // label comes from a name carrying a badge.
            suggestion = if (
                speakerDraft.change(cur.draftKey) == null &&
                groupId != null &&
                currentEntry.labelSource == SpeakerLabelSource.NAME &&
                currentEntry.badge != SpeakerBadge.NONE
            ) {
                SpeakerSuggestion(
                    speakerName = currentEntry.name,
                    badge = currentEntry.badge
                )
            } else {
                null
            }
            // Guards are re-checked because state can change while the sheet is open.
            // complete(false) reports the rejection back to the sheet.
            setOnConfirmSuggestion { complete ->
                if (!isEditorOwnerCurrent() || activeSave != null ||
                    isCheckingEditVersion || unconfirmedSave != null
                ) {
                    complete(false); return@setOnConfirmSuggestion
                }
                speakerDraft.confirm(cur.draftKey)
                refreshSpeakerDraft()
                complete(true)
            }
            setOnConfirm { value, mode, suggestion, submission, complete ->
                if (!isEditorOwnerCurrent() || activeSave != null ||
                    isCheckingEditVersion || unconfirmedSave != null
                ) {
                    complete(false); return@setOnConfirm
                }
                speakerDraft.rename(
                    draftKey = cur.draftKey,
                    proposedName = value,
                    addToGroup = mode == SpeakerEditMode.APPLY_TO_ALL,
                    suggestion = suggestion,
                    submission = submission
                )
                refreshSpeakerDraft()
                complete(true)
            }
        }
        dialog.showSafe(supportFragmentManager, "SpeakerRenameSheet#$segIdx")
    }

    internal fun isEditorOwnerCurrent(): Boolean {
        // Without an owner token the editor is never treated as current.
        val owner = audioOwner ?: return false
        return RecordingAudioSource.isCurrent(this, owner)
    }

    private fun refreshSpeakerDraft() {
        segments.forEach { segment ->
            val entry = speakerDraft.entry(segment.draftKey)
            segment.name = speakerDraft.name(segment.draftKey)
            // Keeps the raw name in step with the draft name, so labels derived from it later show
            // the renamed value.
            segment.rawSpeakerName = segment.name
            segment.speakerId = entry.speakerId
            val draftDisplay = speakerDraft.change(segment.draftKey)
            // A pending rename is shown as a plain name with no badge until it is saved.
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
        // While saving, every exit path is ignored instead of prompting.
        if (activeSave != null) return
        if (!hasDraftChanges()) {
            finish()
            return
        }
        // Prevents stacking a second discard dialog on top of one already showing.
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

    companion object {
        /** Whether a source read started at [generation] still belongs to this live editor. */
        internal fun seedEmptyEditorCacheCurrent(activity: EditRecordingActivity, generation: Int): Boolean =
            activity.isEditorOwnerCurrent() &&
                generation == activity.sourceReadGeneration &&
                !activity.isFinishing &&
                !activity.isDestroyed
    }
}
