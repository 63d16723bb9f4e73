/*
 * Decides what a tap on a device recording's cloud button leads to: either opening a
 * long-recording review that already holds the file, or preparing the recording for cloud upload,
 * with a confirmation dialog first when the selection calls for one. Each load of stored data runs
 * on the IO dispatcher, and the account token is then checked against the gate so that results for
 * a token that is no longer valid are dropped. Dialogs are passed to
 * LocalRecordingCloudAction.retain with the lifecycle owner.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.Activity
import android.view.View
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewEntry
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Handles a tap on the cloud button; the button is re-enabled once the flow ends.
internal suspend fun bindRecordingCloudChoice(
    source: CardFileInfoEntity,
    activity: Activity,
    token: AccountEpochToken,
    gate: AccountEpochGate,
    lifecycle: LifecycleOwner,
    cloudButton: View
) {
    // One try covers the whole flow, so early returns, failures and dialog paths all reach the
    // finally block.
    try {
        // A null key skips the review check and goes straight to cloud preparation.
        val fileKey = source.deviceFileKey
        // A file already re-imported explicitly opens its long-recording review instead.
        if (fileKey != null && Mr20ExplicitReimports.hasCurrentIntent(activity, token.ownerFingerprint, fileKey)) {
            val reviewEntry = withContext(Dispatchers.IO) {
                loadLongRecordingEntry(activity, token, fileKey)
            }
            // The token can become invalid while the IO load runs, and the flow then ends without
            // opening anything.
            if (!gate.isTokenValid(token)) return
            // Null means no review lists this key, or each review that does is discarded,
            // restored, or completed without approval.
            if (reviewEntry != null) {
                activity.startActivity(
                    AudioPlayV3Activity.newInstanceForLongRecordingReview(activity, reviewEntry.key, token)
                )
            } else {
                Toast.makeText(
                    activity,
                    R.string.long_recording_unavailable,
                    Toast.LENGTH_LONG
                ).show()
            }
            // Returning here keeps an already re-imported file out of cloud preparation.
            return
        }
        val refreshed = LocalRecordingCloudAction.refreshCloudChoice(activity, listOf(source), token)
        // A false refresh ends the flow with no message.
        if (!refreshed) return
        val choice = withContext(Dispatchers.IO) {
            prepareLocalRecordingCloud(activity, source, token)
        }
        // The flow also stops when the activity is finishing or destroyed, because the dialogs
        // below are built on it.
        if (!gate.isTokenValid(token) || activity.isFinishing || activity.isDestroyed) return
        when (choice) {
            is LocalRecordingCloudPreparation.Blocked -> {
                LocalRecordingCloudAction.showBlocked(activity, lifecycle, source, token, choice.reason)
            }
            is LocalRecordingCloudPreparation.Ready -> {
                val selection = choice.selection
                // Kept as a lambda so that each dialog's primary action and the no-dialog case
                // share one consent request, which runs only when it is chosen.
                val continueToConsent = {
                    LocalRecordingCloudAction.requestConsent(
                        activity,
                        lifecycle,
                        cloudButton,
                        selection,
                        token
                    )
                }
                // Missing parts are checked before the individual and session cases; for example,
                // 3 imported rows against a 5-segment manifest show a warning with 3 and 5.
                if (selection.missingPartCount > 0) {
                    // Without an expected manifest, the rows themselves count as the expected
                    // parts.
                    val expectedParts = selection.expectedManifest?.segments ?: selection.rows
                    LocalRecordingCloudAction.retain(
                        lifecycle,
                        FigDialog.Builder(activity)
                            .setTitle(R.string.device_import_partial_title)
                            .setStackedActions(true)
                            .setMessage(
                                activity.getString(
                                    R.string.device_import_partial_message,
                                    selection.rows.size,
                                    expectedParts.size
                                )
                            )
                            .setPrimaryAction(R.string.device_import_partial_continue) { continueToConsent() }
                            .setSecondaryAction(R.string.device_import_partial_defer)
                            .show()
                    )
                } else if (selection.individualImport) {
                    // A standalone import is confirmed before upload, and cancelling requests no
                    // consent.
                    LocalRecordingCloudAction.retain(
                        lifecycle,
                        FigDialog.Builder(activity)
                            .setTitle(R.string.device_import_independent_upload_title)
                            .setMessage(R.string.device_import_independent_upload_message)
                            .setPrimaryAction(R.string.device_import_upload_transcribe) { continueToConsent() }
                            .setSecondaryAction(R.string.cancel)
                            .show()
                    )
                } else if (selection.manifest != null) {
                    // A session with a manifest and no missing parts confirms the upload, with the
                    // row count shown in the message.
                    LocalRecordingCloudAction.retain(
                        lifecycle,
                        FigDialog.Builder(activity)
                            .setTitle(R.string.device_import_session_upload_title)
                            .setMessage(
                                activity.getString(
                                    R.string.device_import_session_upload_message,
                                    selection.rows.size
                                )
                            )
                            .setPrimaryAction(R.string.device_import_upload_transcribe) { continueToConsent() }
                            .setSecondaryAction(R.string.cancel)
                            .show()
                    )
                } else {
                    // When none of the partial, individual or session cases apply, consent is
                    // requested without a dialog.
                    continueToConsent()
                }
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown to the user as a failure.
        throw e
    } catch (e: Exception) {
        // Any other exception, including those from the IO loads, shows a short toast.
        Toast.makeText(activity, R.string.phone_ai_retry_failed, Toast.LENGTH_SHORT).show()
    } finally {
        // This runs as soon as a dialog is shown, not after the user answers it.
        cloudButton.isEnabled = true
    }
}

// The owner's long-recording review that lists [fileKey] among its device files and can still be
// opened for review.
private fun loadLongRecordingEntry(
    activity: Activity,
    token: AccountEpochToken,
    fileKey: String
): LongRecordingReviewEntry? = LongRecordingReviews.ledger(activity)
    .entries(token.ownerFingerprint)
    .firstOrNull { fileKey in it.deviceFileKeys && !it.discarded && !it.restored && !(it.completed && !it.approved) }
