/*
 * Continues each selected long-recording review entry in turn, stopping early if a pause is
 * requested. When the loop ends, it resets the controller's busy flag, reloads the pending rows on
 * the IO dispatcher and redraws. Entries without an object key may first need voice confirmation.
 * Ordinary exceptions only trigger a toast at the end, while cancellation and other throwables end
 * the loop and are rethrown after cleanup.
 */
package com.bravavio.aiows.android.trans.longrecording

import android.widget.Toast

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.audio.ManualRecordingVoiceGate
import com.bravavio.aiows.android.common.dialog.AiConsentGate

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LongRecordingReviewController.continueEntriesJob(
    selected: List<LongRecordingReviewEntry>,
    epoch: AccountEpochToken,
) {
    // failed lets the loop go on after an ordinary error; failure holds the throwable that stops
    // it.
    var failed = false
    var failure: Throwable? = null
    for (entry in selected) {
        if (pauseRequested) break
        try {
            if (entry.objectKey.isNullOrBlank()) {
                val sourceParts = LongRecordingReviewAudio.parts(activity, entry, epoch)
                // The gate runs only if parts exist and cover every device file key; otherwise the
                // entry continues unconfirmed.
                if (sourceParts.isNotEmpty() && sourceParts.size >= entry.deviceFileKeys.size) {
                    val confirmed = ManualRecordingVoiceGate.confirm(
                        activity,
                        owner,
                        sourceParts.map { it.path }
                    ) {
                        // Abort if the recording, its source files or the AI consent changed meanwhile.
                        if (
                            !LongRecordingReviewAudio.current(activity, entry, epoch) ||
                            sourceParts.any { !LongRecordingReviewAudio.valid(activity, entry, epoch, it) } ||
                            !AiConsentGate.isAccepted()
                        ) {
                            throw CancellationException("Recording owner or source changed")
                        }
                    }
                    if (!confirmed) {
                        continue
                    }
                }
            }
            // A failed completion attempt is ignored so the entry still continues.
            runCatching {
                LongRecordingCompletions.attempt(activity, epoch, entry)
            }
            withContext(Dispatchers.IO) { continueReviewEntry(entry) }
        } catch (e: CancellationException) {
            failure = e
            break
        } catch (_: Exception) {
            failed = true
        } catch (e: Throwable) {
            failure = e
            break
        }
    }
    // Cleanup runs however the loop ended, including a pause or a caught throwable.
    runCatching {
        LongRecordingCompletions.finish(activity, epoch, selected)
    }
    busy = false
    rows = withContext(Dispatchers.IO) { loadPendingEntries() }
    render()
    confirmationFinished?.invoke()
    completionNotice?.refresh()
    if (pendingRefresh) {
        pendingRefresh = false
        refresh()
    }
    if (failed) {
        Toast.makeText(activity, R.string.long_recording_failed, Toast.LENGTH_LONG).show()
    }
    // Rethrown last, so busy, rows and the refresh state are reset first.
    failure?.let { throw it }
}
