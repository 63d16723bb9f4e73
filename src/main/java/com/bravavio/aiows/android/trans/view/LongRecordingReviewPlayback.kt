/*
 * Runs the audio review screen for one long-recording entry inside an existing player activity. It
 * moves the content into a scrolling area above a status footer, plays a local audio part when one
 * resolves and otherwise falls back to cloud playback, and uses the footer for completion,
 * processing or refresh-failed states. Most entry points call keepCurrent first, which closes the
 * screen once the entry stops being current for the account epoch. start must be called once: it
 * binds the review controller, whose callback sets awaiting, submissionBusy and origin, loads the
 * parts, and polls every 3 seconds while STARTED. Selecting a part stops any cloud session, and
 * export uses whichever source is active.
 */
package com.bravavio.aiows.android.trans.view

import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.databinding.ActivityFigAudioPlayBinding
import com.bravavio.aiows.android.trans.CloudRecordingAudioFailure
import com.bravavio.aiows.android.trans.CloudRecordingAudioRepository
import com.bravavio.aiows.android.trans.CloudRecordingAudioResult
import com.bravavio.aiows.android.trans.CloudRecordingAudioSourceLabel
import com.bravavio.aiows.android.trans.longrecording.LongRecordingCompletions
import com.bravavio.aiows.android.trans.longrecording.LongRecordingDetailPresentation
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewAudio
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewController
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewEntry
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewOrigin
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Observes the activity lifecycle to pause on stop and to clean up on destroy; share is the
 * default sink for export.
 */
internal class LongRecordingReviewPlayback(
    private val activity: FragmentActivity,
    private val binding: ActivityFigAudioPlayBinding,
    private val original: LongRecordingReviewEntry,
    private val epoch: AccountEpochToken,
    private val share: (File) -> Unit
) : DefaultLifecycleObserver {
    /**
     * The last resolved part list; the poll compares each new result to it, so the UI changes only
     * when the list differs.
     */
    private var parts: List<LongRecordingReviewAudio.Part> = emptyList()
    /**
     * Null means no local part is loaded, in which case export goes through the cloud session.
     */
    private var selectedPart: LongRecordingReviewAudio.Part? = null
    /**
     * Set only by startCloudPlayback and cleared by selectPart, so a local part and a cloud
     * session never play together.
     */
    private var cloud: CloudRecordingAudioPlayback? = null
    private var partDialog: AlertDialog? = null
    /**
     * Inflated against the content view without attaching, then added in prepareLayout; it stays
     * hidden unless more than one part exists.
     */
    private val partsButton = (activity.layoutInflater.inflate(R.layout.view_long_recording_parts_button, binding.figAudioPlayContent, false) as MaterialButton).apply {
        id = R.id.long_recording_choose_part
        setText(R.string.long_recording_choose_part)
        isAllCaps = false
        minHeight = dp(48)
        visibility = android.view.View.GONE
    }
    /**
     * Holds one status line plus at most one action button; renderStatus clears and refills it.
     */
    private val footer = LinearLayout(activity).apply {
        id = R.id.long_recording_simple_actions
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(16), dp(16), dp(16))
        setBackgroundResource(R.drawable.bg_long_recording_confirmation_card)
    }
    private var origin = LongRecordingReviewOrigin(original.recordingSource)
    /**
     * True while the controller reports any entries; while it is true, renderStatus stops before
     * showing the processing or refresh-failed footer.
     */
    private var awaiting = true
    /**
     * While the controller reports busy, renderStatus leaves the footer untouched after updating
     * the more button.
     */
    private var submissionBusy = false
    private val reviews = LongRecordingReviewController(
        activity,
        activity,
        null,
        null,
        null,
        original.key,
        original
    )

    fun start() {
        activity.lifecycle.addObserver(this)
        binding.setAudioExportAvailable(false)
        binding.figAudioPlayTitle.text = original.title
        binding.figAudioPlayStatusHint.visibility = android.view.View.GONE
        binding.figAudioPlayerView.apply {
            setUnavailableMetadata(
                original.title,
                original.durationSeconds?.takeIf { it > 0L }?.times(1000L)
            )
            setShowsElapsedAndTotal(true)
            setPlaybackUnavailable(activity.getString(R.string.recording_file_missing))
            // The `!= false` lets playback start when no part is selected (null), but blocks it
            // when the selected part no longer validates.
            mayStartPlayback = {
                keepCurrent() && selectedPart?.let {
                    LongRecordingReviewAudio.valid(activity, original, epoch, it)
                } != false
            }
            onPositionUpdate = {
                keepCurrent()
            }
        }
        prepareLayout()
        partsButton.setOnClickListener {
            if (!keepCurrent()) return@setOnClickListener
            // The snapshot keeps the dialog's indexes tied to the list it shows, even if the poll
            // replaces parts while it is open.
            val shown = parts
            // Labels count from 1; the second part of 75 seconds gets number 2 and 75000 ms
            // formatted.
            val labels = shown.mapIndexed { index, part ->
                activity.getString(
                    R.string.long_recording_part,
                    index + 1,
                    DurationFormatter.format(part.durationSeconds * 1000)
                )
            }
            partDialog = AlertDialog.Builder(activity)
                .setTitle(R.string.long_recording_choose_part)
                .setItems(labels.toTypedArray()) { _, index -> selectPart(shown[index]) }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        // The first callback gets entries, origins per key and the busy flag; the second only
        // re-renders the status.
        reviews.bindDetail(
            footer,
            { entries, origins, busy ->
                submissionBusy = busy
                awaiting = entries.isNotEmpty()
                // origin is replaced only when the map holds this entry's key, otherwise the
                // previous origin stays.
                origins[original.key]?.let { origin = it }
                renderMetadata()
                renderStatus()
            },
            { renderStatus() }
        )
        reviews.refresh()
        // Resolving the parts suspends, so currency is checked again afterwards; the first part is
        // played, or cloud playback is tried when none resolve.
        activity.lifecycleScope.launch {
            parts = LongRecordingReviewAudio.parts(activity, original, epoch)
            if (!keepCurrent()) return@launch
            partsButton.visibility = if (parts.size > 1) android.view.View.VISIBLE else android.view.View.GONE
            val first = parts.firstOrNull()
            if (first != null) selectPart(first) else startCloudPlayback()
        }
        activity.lifecycleScope.launch {
            // repeatOnLifecycle cancels this block below STARTED and reruns it on return; the loop
            // ends once keepCurrent fails, which also finishes the activity.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (keepCurrent()) {
                    try {
                        LongRecordingCompletions.refresh(activity, epoch)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (ignored: Exception) {
                        // A failed refresh is retried on the next poll.
                    }
                    // With no matching ledger entry, parts are not re-resolved this round, but the
                    // status is still rendered.
                    currentEntry()?.let { entry ->
                        LongRecordingReviewAudio.parts(activity, entry, epoch).also { resolved ->
                            if (resolved != parts) {
                                parts = resolved
                                partsButton.visibility = if (parts.size > 1) android.view.View.VISIBLE else android.view.View.GONE
                                // Parts vanished under a selected part: the player goes back to
                                // its unavailable state using the current entry's title and
                                // duration.
                                if (parts.isEmpty() && selectedPart != null) {
                                    selectedPart = null
                                    binding.setAudioExportAvailable(false)
                                    binding.figAudioPlayerView.apply {
                                        setUnavailableMetadata(
                                            entry.title,
                                            entry.durationSeconds?.takeIf { it > 0L }?.times(1000L)
                                        )
                                        setPlaybackUnavailable(activity.getString(R.string.recording_file_missing))
                                    }
                                } else if (selectedPart == null && parts.isNotEmpty()) {
                                    // Parts appeared while none was selected, so the first one is
                                    // loaded.
                                    selectPart(parts.first())
                                }
                            }
                        }
                    }
                    renderStatus()
                    // Poll interval of 3000 ms.
                    delay(3_000)
                }
            }
        }
    }

    /**
     * Pins the footer to the bottom of the root and wraps the content in a NestedScrollView that
     * fills the space between the header and the footer.
     */
    private fun prepareLayout() {
        val root = binding.root
        root.addView(
            footer,
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
        )
        // A view can have only one parent, so the content must leave the root before it is added
        // to the scroll view.
        root.removeView(binding.figAudioPlayContent)
        val scroll = NestedScrollView(activity).apply {
            id = R.id.long_recording_simple_scroll
            isFillViewport = false
        }
        root.addView(
            scroll,
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            ).apply {
                topToBottom = binding.figAudioPlayHeader.id
                // This constraint depends on the footer's id being set at construction.
                bottomToTop = footer.id
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topMargin = dp(24)
            }
        )
        scroll.addView(
            binding.figAudioPlayContent,
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )
        binding.figAudioPlayContent.addView(partsButton)
        // Captured once so each insets pass adds the bar height to the original padding instead of
        // stacking it; for example 8 plus a 24 px status bar gives 32 on every pass.
        val initialTop = binding.figAudioPlayHeader.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.figAudioPlayHeader.setPadding(
                binding.figAudioPlayHeader.paddingLeft,
                initialTop + systemBars.top,
                binding.figAudioPlayHeader.paddingRight,
                binding.figAudioPlayHeader.paddingBottom
            )
            // Bottom padding on the root keeps the pinned footer above the navigation bar.
            root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, systemBars.bottom)
            insets
        }
        // Asks for a dispatch so the listener runs even if insets were already delivered.
        ViewCompat.requestApplyInsets(root)
    }

    override fun onStop(owner: LifecycleOwner) {
        binding.figAudioPlayerView.pause()
    }

    /**
     * Dismissing the part dialog stops it from outliving the activity window.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        partDialog?.dismiss()
        activity.lifecycle.removeObserver(this)
    }

    /**
     * Returns the first ledger entry for this owner that matches key, lifecycle and objectKey, and
     * also either the same device file keys or reimport tracking on both sides; discarded or
     * restored entries never match.
     */
    private fun currentEntry(): LongRecordingReviewEntry? =
        LongRecordingReviews.ledger(activity).entries(epoch.ownerFingerprint).firstOrNull {
            it.key == original.key &&
                it.lifecycle == original.lifecycle &&
                it.objectKey == original.objectKey &&
                (
                    it.deviceFileKeys == original.deviceFileKeys ||
                        original.reimportPreparationTracked == true &&
                        it.reimportPreparationTracked == true
                    ) &&
                !it.discarded && !it.restored
        }

    /**
     * On failure it disables export, releases the player and finishes the activity, so callers
     * must return at once; it is called often and may finish more than once.
     */
    private fun keepCurrent(): Boolean {
        if (LongRecordingReviewAudio.current(activity, original, epoch)) return true
        binding.setAudioExportAvailable(false)
        binding.figAudioPlayerView.release()
        activity.finish()
        return false
    }

    /**
     * Reads origin, which the controller callback can replace, so it runs again after each
     * callback and when cloud audio becomes ready.
     */
    private fun renderMetadata() {
        binding.figAudioPlayerView.setSubtitle(
            LongRecordingDetailPresentation.date(activity, origin.recordedAt)
        )
        binding.figAudioPlayerView.setRecordingOrigin(
            LongRecordingDetailPresentation.source(activity, origin.source, origin.recordingMode)
        )
    }

    /**
     * Order matters: the more button updates even when busy, a result card wins over all else,
     * then awaiting suppresses the footer, then processing, and otherwise a refresh failure with
     * retry is shown.
     */
    private fun renderStatus() {
        if (!keepCurrent()) return
        binding.figAudioPlayMoreBtn.visibility = if (canDeleteLocalInstance()) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        if (submissionBusy) return
        LongRecordingCompletions.resultCardId(activity, epoch, original)?.let { cardId ->
            footer.visibility = android.view.View.VISIBLE
            footer.removeAllViews()
            footer.addView(statusText(R.string.long_recording_completed))
            footer.addView(action(R.string.long_recording_show) {
                // The card id is checked again on click, so a button left over from a changed
                // result opens nothing.
                if (keepCurrent() && LongRecordingCompletions.resultCardId(
                        activity,
                        epoch,
                        original
                    ) == cardId
                ) {
                    binding.figAudioPlayerView.pause()
                    activity.startActivity(
                        RecordingDetailV3Activity.newInstance(
                            activity,
                            cardId = cardId,
                            fromBackgroundCompletion = true
                        )
                    )
                }
            })
            return
        }
        if (awaiting) return
        footer.visibility = android.view.View.VISIBLE
        footer.removeAllViews()
        // The return inside let exits renderStatus, so the failure text is not added.
        currentEntry()?.let { entry ->
            if (entry.completed && entry.approved) {
                footer.addView(statusText(R.string.filter_status_processing))
                return
            }
        }
        footer.addView(statusText(R.string.long_recording_refresh_failed))
        footer.addView(action(R.string.device_file_refresh) { reviews.refresh() })
    }

    /**
     * An invalid part is ignored and leaves the current playback as it was.
     */
    private fun selectPart(part: LongRecordingReviewAudio.Part) {
        if (!LongRecordingReviewAudio.valid(activity, original, epoch, part)) return
        cloud?.stop()
        cloud = null
        selectedPart = part
        binding.figAudioPlayTitle.text = original.title
        binding.figAudioPlayerView.pause()
        binding.figAudioPlayerView.clearNoAudioSource()
        // The part title is appended only with several parts; "Meeting" with part "A" gives
        // "Meeting · A".
        binding.figAudioPlayerView.setTitle(if (parts.size > 1) "${original.title} · ${part.title}" else original.title)
        binding.figAudioPlayerView.setLocalAudioPath(part.path)
        binding.setAudioExportAvailable(true)
    }

    /**
     * Without a card id on the current entry nothing starts, and the player keeps its unavailable
     * state.
     */
    private fun startCloudPlayback() {
        val cardId = currentEntry()?.cardId ?: return
        val repository = CloudRecordingAudioRepository(activity)
        cloud = CloudRecordingAudioPlayback(
            activity,
            binding,
            cardId,
            epoch,
            { keepCurrent() },
            {
                val result = repository.resolve(cardId, epoch)
                // A ready cloud resource is turned into SOURCE_CHANGED when the entry has an
                // object key, the source is not the local original, and the resource's object key
                // differs.
                if (result is CloudRecordingAudioResult.Ready &&
                    original.objectKey != null &&
                    result.resource.sourceLabel != CloudRecordingAudioSourceLabel.LOCAL_ORIGINAL &&
                    result.resource.audioRef.objectKey != original.objectKey
                ) {
                    CloudRecordingAudioResult.Unavailable(CloudRecordingAudioFailure.SOURCE_CHANGED)
                } else {
                    result
                }
            },
            onReady = { renderMetadata() }
        ).also(CloudRecordingAudioPlayback::start)
    }

    /**
     * True only when the current entry has no card id and its stored session request JSON holds a
     * reimport request id; a missing entry or JSON gives false.
     */
    fun canDeleteLocalInstance(): Boolean = currentEntry()?.let { entry ->
        entry.cardId == null &&
            entry.sessionRequestJson
                ?.let {
                    Gson().fromJson(it, RecordingSessionRequest::class.java).reimportRequestId
                } != null
    } ?: false

    fun deleteLocalInstance() {
        if (!keepCurrent() || !canDeleteLocalInstance()) return
        FigDialog.Builder(activity)
            .setTitle(R.string.local_draft_delete_confirm_title)
            .setMessage(R.string.local_draft_delete_confirm_desc)
            .setPrimaryAction(R.string.home_card_delete, FigDialog.ActionTone.DESTRUCTIVE) {
                // Discarding runs on the IO dispatcher; success closes the screen, cancellation is
                // rethrown and any other failure shows a toast.
                activity.lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            LongRecordingReviews.discardLocalReview(activity, original, epoch)
                        }
                        activity.finish()
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failed: Exception) {
                        Toast.makeText(
                            activity,
                            R.string.home_card_delete_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .setSecondaryAction(android.R.string.cancel)
            .show()
    }

    /**
     * A selected part is checked again before it is delivered, and export is disabled if that
     * check fails; with no part, the cloud session exports, or nothing happens if there is none.
     */
    fun export(deliver: (File) -> Unit = share) {
        if (!keepCurrent()) return
        when (val part = selectedPart) {
            null -> cloud?.export(deliver)
            else -> if (LongRecordingReviewAudio.valid(activity, original, epoch, part)) {
                deliver(File(part.path))
            } else {
                binding.setAudioExportAvailable(false)
            }
        }
    }

    private fun statusText(text: Int) = TextView(activity).apply {
        setText(text)
        textSize = 14f
        setTextColor(activity.getColor(R.color.fig_speaker_info_text))
        setPadding(dp(16), dp(12), dp(16), dp(12))
    }

    /**
     * Every button built here gets the same id, and the click runs the given action.
     */
    private fun action(text: Int, click: () -> Unit) =
        (activity.layoutInflater.inflate(R.layout.view_long_recording_start_button, footer, false) as MaterialButton).apply {
            id = R.id.long_recording_view_result
            setText(text)
            isAllCaps = false
            setOnClickListener { click() }
        }

    /**
     * Converts dp to pixels and truncates; for example 16 at density 2.75 gives 44.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
