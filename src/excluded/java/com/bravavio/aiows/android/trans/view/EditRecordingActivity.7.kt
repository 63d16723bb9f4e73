package com.bravavio.aiows.android.trans.view

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.databinding.ActivityFigEditRecordingBinding
import com.bravavio.aiows.android.home.viewmodel.CardViewModel
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.edit.EditorSingleSpeakerSubmission
import com.bravavio.aiows.android.trans.edit.EditorSpeakerDraft
import com.bravavio.aiows.android.trans.edit.EditorTextSubmission
import com.bravavio.aiows.android.trans.edit.MeetingEditorSave
import com.bravavio.aiows.android.trans.edit.MeetingEditorSavePlan
import com.bravavio.aiows.android.trans.edit.TranscriptEditContext
import com.bravavio.aiows.android.trans.edit.TranscriptReplacement
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Edit page for a recording: title, transcript segment text and speaker corrections.
 */
class EditRecordingActivity : BaseActivity() {

    private lateinit var mBinding: ActivityFigEditRecordingBinding

    private lateinit var mCardViewModel: CardViewModel

    private var mCardId: String = ""
    private var mCard: CardVo? = null
    private var currentTitle: String = ""
    private var originalTitle: String = ""
    private val segments = mutableListOf<EditableSpeakerSegment>()
    private var speakerDraft = EditorSpeakerDraft(emptyList())
    private val disposables = CompositeDisposable()
    private var audioOwner: AccountEpochToken? = null

    private var needsEditVersionRefresh = false
    private var isCheckingEditVersion = false
    private var contentReplaced = false
    private var editBaseVersion: String? = null
    private var unconfirmedSave: MeetingEditorSavePlan? = null
    private var activeSave: MeetingEditorSavePlan? = null
    private val replacementSession = TranscriptReplacement()
    private var lastTextIntent: Pair<List<EditorTextSubmission>, TranscriptEditContext>? = null

    private fun showSpeakerChooser() {
        val seen = HashSet<String>()
        val targets = segments.mapIndexedNotNull { index, segment ->
            val groupId = speakerDraft.groupId(segment.draftKey)
            // Only the first segment of each speaker group is listed, so renaming it covers the
            // whole group; segments with no group id are each listed on their own.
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

    private fun hasDraftChanges(): Boolean {
        // Titles are compared trimmed, so changing only leading or trailing spaces does not count
        // as an edit.
        if (currentTitle.trim() != originalTitle.trim()) return true
        if (segments.any { it.body != it.originalText }) return true
        return speakerDraft.isDirty()
    }

    private fun updateSaveAvailability() {
        val enabled = activeSave == null && !isCheckingEditVersion && !contentReplaced &&
            (hasDraftChanges() || unconfirmedSave != null)
        // The button stays tappable while contentReplaced, though drawn dimmed, because its label
        // switches to the compare action; onSaveClicked itself returns early in that state.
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

    private fun applyEditEnabledToInputs(view: android.view.View) {
        if (view is android.widget.EditText) {
            // Text fields are locked while a save, a version check or an unconfirmed save is
            // pending.
            view.isEnabled = activeSave == null && !isCheckingEditVersion && unconfirmedSave == null
        }
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) applyEditEnabledToInputs(view.getChildAt(i))
        }
    }

    /**
     * Identity check against activeSave, so a callback from an older plan can never act on a newer
     * save or on a different card, account epoch or a closing page.
     */
    private fun ownsSave(plan: MeetingEditorSavePlan): Boolean =
        activeSave === plan && plan.cardId == mCardId &&
            RecordingAudioSource.isCurrent(this, plan.owner) &&
            !isFinishing && !isDestroyed

    /**
     * A save whose owner token is no longer current is dropped and the page closes, since its
     * edits belong to an account epoch that has ended.
     */
    private fun retireStaleSave(plan: MeetingEditorSavePlan) {
        if (activeSave === plan && !RecordingAudioSource.isCurrent(this, plan.owner)) {
            activeSave = null
            finish()
        }
    }

    private fun onSaveClicked() {
        if (activeSave != null || isCheckingEditVersion || contentReplaced) return
        replacementSession.clearUndo()
        if (needsEditVersionRefresh) {
            // Revalidate the edit base version first, then retry the save.
            lifecycleScope.launch {
                isCheckingEditVersion = true
                updateSaveAvailability()
                val checked = revalidateEditVersion()
                isCheckingEditVersion = false
                updateSaveAvailability()
                // The click is replayed only when revalidation succeeds; on failure nothing is
                // retried and the user has to tap again.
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

        // A save with an unknown outcome is resent unchanged with retryUnknown set. Inputs are
        // disabled while unconfirmedSave is set, so the draft cannot have moved on since that plan
        // was built.
        unconfirmedSave?.let { pending ->
            dispatchSave(pending.copy(retryUnknown = true))
            return
        }
        val title = currentTitle.trim().takeIf { it != originalTitle.trim() }
        val textChanges = segments
            .filter { it.body != it.originalText }
            .mapIndexed { _, segment ->
                EditorTextSubmission(segment.index, segment.startMs, segment.body, segment.originalText)
            }
        val speakerSnapshot = speakerDraft.snapshot()
        // Text edits cannot be sent without a base version. This check runs before the no-change
        // exit, so such a draft never silently closes the page.
        if (textChanges.isNotEmpty() && editBaseVersion == null) {
            Toast.makeText(this, R.string.transcript_replace_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        // With nothing changed, the page closes and no request is made.
        if (title == null && textChanges.isEmpty() && speakerSnapshot.isEmpty()) {
            finish()
            return
        }
        if (mCardId.isBlank()) return
        val speakerChanges = speakerSnapshot.singles.map { (key, name) ->
            val segment = segments.single { it.draftKey == key }
            EditorSingleSpeakerSubmission(key, segment.index, segment.startMs, segment.originalText, name)
        }
        // Judgments are kept only for whole-speaker keys and for the speaker ids of single-segment
        // renames.
        val keptKeys = speakerSnapshot.whole.keys + speakerChanges.map { speakerDraft.entry(it.key).speakerId }
        val rawTranscriptId = mCard?.payload?.links?.rawTranscriptId
        val judgments = speakerIdentities()
        val keptJudgments = judgments.filterKeys { it in keptKeys }
        // The same text edits on the same base version reuse their earlier request context.
        val textContext = if (textChanges.isEmpty() || editBaseVersion == null) null
        else {
            // Identical text edits on the same base version keep their stableRequestKey. A new key
            // is made only when the edits or the base version differ.
            lastTextIntent?.takeIf {
                it.first == textChanges && it.second.baseVersion == editBaseVersion
            }?.second
                ?: TranscriptEditContext(
                    recordingId = mCard?.payload?.links?.rawTranscriptId.orEmpty(),
                    baseVersion = editBaseVersion!!,
                    stableRequestKey = UUID.randomUUID().toString()
                ).also { lastTextIntent = textChanges to it }
        }
        dispatchSave(
            MeetingEditorSavePlan(
                cardId = mCardId,
                owner = owner,
                rawTranscriptId = rawTranscriptId,
                title = title,
                textEdits = textChanges,
                speakerDraft = speakerSnapshot,
                speakerEdits = speakerChanges,
                judgmentTargets = keptJudgments,
                textContext = textContext
            )
        )
    }

    private fun dispatchSave(plan: MeetingEditorSavePlan) {
        activeSave = plan
        updateSaveAvailability()
        disposables.add(
            MeetingEditorSave.execute(applicationContext, mCardViewModel, plan)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { results -> lifecycleScope.launch { onSaveResults(plan, results) } },
                    { throwable ->
                        if (!ownsSave(plan)) {
                            retireStaleSave(plan)
                            return@subscribe
                        }
                        // Only the plan that still owns the save clears activeSave, which
                        // re-enables the inputs.
                        activeSave = null; updateSaveAvailability()
                        handleEditError(throwable)
                    }
                ))
    }

}
