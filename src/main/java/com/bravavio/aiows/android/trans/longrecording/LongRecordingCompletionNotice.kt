/*
 * Shows a dismissible row in the host layout announcing that long recordings have finished
 * transcribing, with a button that opens one of them. While the owner is started, a loop calls
 * refresh every five seconds; refresh redraws at once, then starts at most one background reload
 * of completions for the current account epoch and redraws when it ends. render rebuilds the row
 * from scratch on each call and remembers the scope and epoch it drew for, so a change to either
 * dismisses any open chooser. Every click re-checks the epoch captured at render time before
 * acting.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LongRecordingCompletionNotice(
    private val activity: FragmentActivity,
    owner: LifecycleOwner,
    private val host: LinearLayout,
    private val scope: () -> LongRecordingReviewScope,
    private val onProofChanged: () -> Unit = {},
) {
    // The single in-flight reload; refresh does not launch another while this one is active.
    private var refreshJob: Job? = null
    private var chooser: AlertDialog? = null
    // Scope and epoch from the previous render; if either differs on the next render, the chooser
    // is dismissed.
    private var shownScope: LongRecordingReviewScope? = null
    private var shownEpoch: AccountEpochToken? = null

    // When true the row stays hidden, but render still rebuilds its views.
    private var suppressed: Boolean = false

    fun setSuppressed(value: Boolean) {
        suppressed = value
        render()
    }

    init {
        owner.lifecycleScope.launch {
            // The block is cancelled when the owner drops below STARTED and restarted when it
            // returns, so the finally clause runs on every stop.
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                try {
                    while (true) {
                        refresh()
                        delay(5_000)
                    }
                } finally {
                    chooser?.dismiss()
                    chooser = null
                    host.visibility = View.GONE
                    // The reload runs in the activity's scope, not in this block, so it has to be
                    // cancelled here explicitly.
                    refreshJob?.cancel()
                }
            }
        }
    }

    fun refresh() {
        render()
        // A call made while a reload is running only redraws.
        if (refreshJob?.isActive == true) return
        // With no account epoch there is nothing to reload, and the render above has already
        // hidden the row.
        val epoch = LongRecordingReviews.owner(activity) ?: return
        refreshJob = activity.lifecycleScope.launch {
            try {
                LongRecordingCompletions.refresh(activity, epoch)
                onProofChanged()
                render()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Ignored; the periodic loop retries.
            }
        }
    }

    fun render() {
        host.removeAllViews()
        val epoch = LongRecordingReviews.owner(activity)
        val reviewScope = scope()
        if (shownScope != reviewScope || shownEpoch != epoch) {
            chooser?.dismiss()
            chooser = null
        }
        shownScope = reviewScope
        shownEpoch = epoch
        // A failed read counts as no completions, which hides the row.
        val completions = epoch?.let { runCatching { LongRecordingCompletions.visible(activity, it, reviewScope) }.getOrDefault(emptyList()) }.orEmpty()
        // A card that appears in several batches is listed once, and entries with a null cardId
        // collapse into one.
        val entries = completions.flatMap { it.entries }.distinctBy { it.cardId }
        host.visibility = if (!suppressed && entries.isNotEmpty()) View.VISIBLE else View.GONE
        // Visibility is already set before this return, so an empty state leaves the row hidden.
        if (entries.isEmpty() || epoch == null) return
        host.addView(text(activity.getString(R.string.long_recording_completed)).apply {
            setPadding(dp(12), dp(8), dp(8), dp(8))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        host.addView(text(activity.getString(R.string.long_recording_show)).apply {
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // The listener captured the epoch from render time; if the account has changed
                // since then, the click does nothing.
                if (LongRecordingReviews.owner(activity) != epoch) return@setOnClickListener
                // One entry opens directly; with three entries a chooser lists rows like "title ·
                // date · source · duration".
                if (entries.size == 1) {
                    open(entries.single(), epoch)
                    return@setOnClickListener
                }
                chooser?.dismiss()
                chooser = AlertDialog.Builder(activity).setTitle(R.string.long_recording_completed).setItems(
                    entries.map { candidate -> listOf(candidate.title, LongRecordingDetailPresentation.date(activity, candidate.origin.recordedAt), LongRecordingDetailPresentation.source(activity, candidate.origin.source, null), LongRecordingDetailPresentation.duration(candidate.durationSeconds)).joinToString(" · ") }.toTypedArray(),
                ) { _, index -> open(entries[index], epoch) }.setNegativeButton(R.string.cancel, null).show()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        host.addView(text("×").apply {
            contentDescription = activity.getString(R.string.transcription_recovery_close)
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // Closes every batch that fed this render, using the captured epoch and scope, and
                // redraws only if the close succeeded.
                runCatching { LongRecordingCompletions.close(activity, epoch, completions.map(LongRecordingCompletionBatch::id).toSet(), reviewScope) }
                    .onSuccess { render() }
            }
        }, LinearLayout.LayoutParams(dp(44), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun open(entry: LongRecordingCompletionCandidate, epoch: AccountEpochToken) {
        // Does nothing if the epoch has changed, the scope no longer includes the entry's origin,
        // or the entry has no card id.
        if (LongRecordingReviews.owner(activity) == epoch && LongRecordingReviewPresentation.includes(scope(), entry.origin)) entry.cardId?.let { cardId -> activity.startActivity(RecordingDetailV3Activity.newInstance(activity, cardId = cardId, openTranscript = true)); chooser?.dismiss() }
    }

    private fun text(value: String) = TextView(activity).apply { text = value; textSize = 14f; gravity = Gravity.CENTER_VERTICAL; setTextColor(Color.WHITE); minHeight = dp(44); setPadding(dp(12), dp(8), dp(12), dp(8)) }

    // Converts dp to pixels and truncates, so 44 at density 2.75 gives 121.
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
