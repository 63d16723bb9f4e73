package com.bravavio.aiows.android.trans.view

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.trans.edit.EditorSpeakerDraft
import com.bravavio.aiows.android.trans.edit.TranscriptEditBaseline
import com.bravavio.aiows.android.trans.edit.TranscriptEditBaselinePolicy
import com.bravavio.aiows.android.trans.edit.TranscriptEditError
import com.bravavio.aiows.android.trans.edit.TranscriptReplacement
import com.bravavio.aiows.android.trans.speaker.SpeakerLabelSource
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.Serializable
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await

class EditRecordingActivity : BaseActivity() {

    companion object {
        private const val EXTRA_CARD_ID = "extra_card_id"
        private const val EXTRA_CARD = "extra_card"
        private const val EXTRA_START_POSITION_MS = "extra_start_position_ms"
        private const val EXTRA_FIND_QUERY = "extra_find_query"
        private const val EXTRA_FIND_START_MS = "extra_find_start_ms"
        private const val EXTRA_FIND_ORDINAL = "extra_find_ordinal"
        private const val EXTRA_REPLACE_MODE = "extra_replace_mode"
        private const val EXTRA_EDIT_VERSION = "extra_edit_version"
        private const val EXTRA_EDIT_CHECKED = "extra_edit_checked"
        private const val EXTRA_FIND_SEGMENT_INDEX = "extra_find_segment_index"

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
            // A blank id and a non-positive start position are left out, so the receiver sees them
            // as absent. The find extras below are always written, even as null or -1.
            if (!cardId.isNullOrBlank()) {
                putExtra(EXTRA_CARD_ID, cardId)
            }
            if (card != null) {
                // The cast picks the Serializable putExtra overload. It throws ClassCastException
                // if CardVo is not Serializable.
                putExtra(EXTRA_CARD, card as Serializable)
            }
            if (startPositionMs > 0) {
                putExtra(EXTRA_START_POSITION_MS, startPositionMs)
            }
            putExtra(EXTRA_FIND_SEGMENT_INDEX, findSegmentIndex)
            putExtra(EXTRA_FIND_QUERY, findQuery)
                .putExtra(EXTRA_FIND_START_MS, findStartMs)
                .putExtra(EXTRA_FIND_ORDINAL, findOrdinal)
                .putExtra(EXTRA_REPLACE_MODE, replacing)
                .putExtra(EXTRA_EDIT_VERSION, editVersion)
                .putExtra(EXTRA_EDIT_CHECKED, editChecked)
        }
    }

    internal var audioOwner: AccountEpochToken? = null
    internal var contentReplaced = false
    internal var editBaseVersion: String? = null
    internal var mCard: CardVo? = null
    internal var needsEditVersionRefresh = false
    internal var mCardId = ""
    private val segments = mutableListOf<EditableSpeakerSegment>()
    private var speakerDraft = EditorSpeakerDraft(emptyList())
    internal val replacementSession = TranscriptReplacement()

    /**
     * Every parsed error kind maps to a message, so a new kind needs a case here.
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
     * Returns true only when the server transcript still matches the local baseline and carries an
     * edit version. On success it updates editBaseVersion. It returns false when there is no owner
     * token or raw transcript id, the page is closing, the content has been replaced, or the
     * request fails.
     */
    private suspend fun revalidateEditVersion(): Boolean {
        val token = audioOwner ?: return false
        val rawId = mCard?.payload?.links?.rawTranscriptId ?: return false
        if (!isEditorOwnerCurrent() || isFinishing || isDestroyed) return false
        // The baseline is taken before the request, so the comparison uses what the user saw when
        // the check started.
        val baseline = segments.map { segment ->
            val entry = speakerDraft.entry(segment.draftKey)
            TranscriptEditBaseline(
                segment.startMs,
                segment.originalText,
                entry.speakerId,
                entry.name.takeIf {
                    // A name is only part of the baseline when the label came from a name.
                    // Otherwise null is sent.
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
            // Checked again after the await because the account, or the page itself, may have
            // changed while the request was in flight.
            if (!isEditorOwnerCurrent() || isFinishing || isDestroyed) return false
            // The transcript must still belong to this card and to the same account.
            check(
                response.success == true && body != null && body.rawTranscriptId == rawId &&
                    body.resultingCardId == mCardId &&
                    AccountEpochGates.fingerprintFor(body.userId.orEmpty()) == token.ownerFingerprint
            ) { "Transcript baseline unavailable" }
            if (!TranscriptEditBaselinePolicy.matches(baseline, body)) {
                // Undo history refers to content the server no longer has, so it is dropped
                // together with marking the content as replaced.
                contentReplaced = true
                replacementSession.clearUndo()
                false
            } else {
                // A missing version throws here and ends up in the catch below, so the method
                // returns false with a toast.
                editBaseVersion = body.editVersion ?: error("Protected transcript version missing")
                needsEditVersionRefresh = false
                true
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (error: Exception) {
            // The toast is only shown to the account that started the check.
            if (isEditorOwnerCurrent()) {
                Toast.makeText(this, R.string.fig_recording_edit_save_failure, Toast.LENGTH_LONG)
                    .show()
            }
            false
        }
    }

    /**
     * Fetches the card and its current raw transcript, then shows the local draft and the latest
     * text side by side. If either response has no data, it stops silently.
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
                // The dialog is only shown when both responses agree on the owner and the
                // transcript still points back to this card.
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
                            // Selectable, so text from the draft can be copied before it is
                            // discarded.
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
                                    reloadLatestTranscript(this@EditRecordingActivity, transcript, card)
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

    override fun onRestart() {
        // The monitor hooks bracket the super call so its duration is measured. Keep the order.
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
}
