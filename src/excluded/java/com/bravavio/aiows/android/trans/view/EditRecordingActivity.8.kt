package com.bravavio.aiows.android.trans.view

import android.util.Log
import android.widget.Toast
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.memory.network.AboutYouCache
import com.bravavio.aiows.android.trans.edit.EditorSaveResult
import com.bravavio.aiows.android.trans.edit.EditorSourceChanged
import com.bravavio.aiows.android.trans.edit.EditorSpeakerDraft
import com.bravavio.aiows.android.trans.edit.FrequentSpeakersStore
import com.bravavio.aiows.android.trans.edit.MeetingEditorSave
import com.bravavio.aiows.android.trans.edit.MeetingEditorSavePlan
import com.bravavio.aiows.android.trans.edit.TranscriptEditUnavailable
import com.bravavio.aiows.android.trans.edit.TranscriptEditUnconfirmed
import com.bravavio.aiows.android.trans.retranscribe.CardContentReplaced
import com.bravavio.aiows.android.trans.speaker.SpeakerJudgment
import java.util.concurrent.CancellationException

class EditRecordingActivity : BaseActivity() {

    private val segments = mutableListOf<EditableSpeakerSegment>()
    val acknowledgedSpeakers = linkedMapOf<String, SpeakerJudgment>()
    private var originalTitle = ""
    private var speakerDraft = EditorSpeakerDraft(emptyList())

    var editBaseVersion: String? = null
    var contentReplaced = false
    var unconfirmedSave: MeetingEditorSavePlan? = null
    var firstSavedStartMs: Long? = null
    var firstSavedSegmentIndex: Int? = null

    var textWasSaved = false

    var speakersWereSaved = false

    var activeSave: MeetingEditorSavePlan? = null

    // Set when saved speaker changes require the edit version to be revalidated.
    var needsEditVersionRefresh = false

    internal suspend fun handleSaveResults(plan: MeetingEditorSavePlan, results: List<EditorSaveResult>) {
        // A plan this page no longer owns is retired and its results are dropped, so a late reply
        // cannot overwrite state from a newer save.
        if (!ownsSave(plan)) {
            retireStaleSave(plan)
            return
        }
        // A recovering text submission that came back without any text result is
        // treated as unconfirmed as well.
        val unconfirmedByResults = results.any { it.error is TranscriptEditUnconfirmed }
        val confirmationMissing =
            unconfirmedByResults || (plan.recoveringText && results.none { it is EditorSaveResult.Text })
        // The earliest unconfirmed plan is kept across repeated unconfirmed replies, and it is
        // cleared once a reply confirms.
        unconfirmedSave = if (confirmationMissing) unconfirmedSave ?: plan else null

        results.filterIsInstance<EditorSaveResult.Text>().firstOrNull { it.success }?.let {
            textWasSaved = true
            // These are set only by the first successful text save and are never overwritten
            // afterwards.
            firstSavedStartMs = firstSavedStartMs ?: plan.segments.firstOrNull()?.startMs
            firstSavedSegmentIndex = firstSavedSegmentIndex ?: plan.segments.firstOrNull()?.index
            // The base is the successful write's own version, if it returned one
            editBaseVersion = it.receipt?.editVersion ?: editBaseVersion
        }
        val failedResults = results.filterNot { it.success }
        val titleReceipt = results.filterIsInstance<EditorSaveResult.Title>().firstOrNull { it.success }?.let {
            plan.title
        }
        // One successful text result acknowledges every segment in the plan, not just one.
        val textReceipts = results.filterIsInstance<EditorSaveResult.Text>().firstOrNull { it.success }?.let { plan.segments }.orEmpty()
        val speakerChanges = results.filterIsInstance<EditorSaveResult.Speakers>().firstOrNull { it.success }?.changes.orEmpty()
        val speakerResponses = results.filterIsInstance<EditorSaveResult.SingleSpeaker>().filter { it.success }

        // Apply exactly the fields the successful results acknowledged; failed or
        // omitted parts stay dirty.
        titleReceipt?.let { originalTitle = it }
        // Segments are matched on both index and startMs, so a segment that now sits at a
        // different start keeps its dirty text.
        textReceipts.forEach { submitted ->
            segments.firstOrNull { it.index == submitted.index && it.startMs == submitted.startMs }?.originalText = submitted.body
        }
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
            acknowledgedSpeakers[identityKey] = current.copy(
                name = change.name,
                confidence = "high",
                source = "manual",
                contactCardId = change.contact?.contactId
                    ?: current.contactCardId.takeIf { current.name == change.name }
            )
        }
        // The judgement is stored under the key the server returned, and blank or missing
        // overrides add nothing.
        speakerResponses.forEach { receipt ->
            receipt.response?.data?.speakerIdOverride?.takeIf { it.isNotBlank() }?.let { overrideKey ->
                acknowledgedSpeakers[overrideKey] = SpeakerJudgment(
                    name = receipt.submitted.change.name,
                    confidence = "high",
                    source = "manual"
                )
            }
        }

        // Persist the acknowledged results; a failure leaves the edit pending locally.
        val cacheCommitted = try {
            // The ownership check is passed in so persisting can stop once a newer save takes
            // over.
            MeetingEditorSave.persist(applicationContext, plan, results) { ownsSave(plan) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("EditRecordingV3", "Editor acknowledged cache commit failed", e)
            false
        }
        // Persisting may suspend, so ownership is checked again before any shared state is
        // changed.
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

        // Revalidation runs only when there is a base version, speakers were saved and the draft
        // still holds unsaved edits.
        if (editBaseVersion != null && (speakerChanges.isNotEmpty() || speakerResponses.isNotEmpty()) && hasDraftChanges()) {
            needsEditVersionRefresh = true
            revalidateEditVersion()
        }

        // This is reached only after both ownership checks, so a stale save never clears a newer
        // active save.
        activeSave = null
        refreshSpeakerDraft()
        val contentConflict = results.any {
            it.error is EditorSourceChanged || it.error?.let(CardContentReplaced::matches) == true
        }
        val unconfirmed = confirmationMissing
        // Only the first matching message is shown, in this order: unconfirmed, unavailable,
        // failed, pending locally, saved. A conflict shows none of these.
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

}
