/*
 * Checks the cloud choice, then checks each local phone copy against its manifest size on the IO
 * dispatcher, asks for voice confirmation, and authorizes a manual cloud grant.
 * requireManualAccess runs inside the confirmation callback and again after it. A changed account
 * token, withdrawn AI consent or a closing activity becomes a CancellationException. That
 * exception is rethrown, so it is not reported as a failure toast.
 */
package com.bravavio.aiows.android.box.filesync

import android.app.Activity
import android.view.View
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.audio.ManualRecordingVoiceGate
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestConsentLoad(
    button: View,
    activity: Activity,
    selection: LocalRecordingCloudSelection,
    token: AccountEpochToken,
    lifecycle: LifecycleOwner,
    gate: AccountEpochGate
) {
    // The button stays disabled until finally re-enables it on every path, so repeated taps cannot
    // start overlapping loads.
    button.isEnabled = false
    try {
        if (!LocalRecordingCloudAction.refreshCloudChoice(activity, selection.localRows, token)) {
            return
        }
        // Verify every local phone copy against the manifest size and collect its audio path.
        val paths = withContext(Dispatchers.IO) {
            selection.localRows.map { recording ->
                val expected = selection.manifest?.segments?.singleOrNull { it.deviceFileKey == recording.deviceFileKey }?.fileSize
                // A failed check throws IllegalStateException, which the generic catch reports as
                // the retry toast.
                check(LocalRecordingCloudAction.verifiedPhoneCopy(activity, recording, token, expected)) { "Check failed." }
                requireNotNull(recording.audioFilePath)
            }
        }
        val proceed = ManualRecordingVoiceGate.confirm(activity, lifecycle, paths) {
            requireManualAccess(gate, token, activity)
        }
        if (!proceed) return
        // Checked again after confirmation, since the account or page can change while the dialog
        // waits.
        requireManualAccess(gate, token, activity)
        val manualSelection = selection.copy(manualCloudGrant = true)
        val started = withContext(Dispatchers.IO) { manualSelection.authorizeGranted(activity, gate, token, selection) }
        // The block dialog is shown only while the same token is valid and the page is still
        // alive.
        if (!started && gate.isTokenValid(token) && !activity.isFinishing && !activity.isDestroyed) {
            LocalRecordingCloudAction.showBlocked(
                activity,
                lifecycle,
                selection.rows.first(),
                token,
                if (selection.missingPartCount > 0) {
                    LocalRecordingCloudSelectionBlock.IDENTITY_CHANGED
                } else {
                    LocalRecordingCloudSelectionBlock.INCOMPLETE_IMPORT
                }
            )
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation, including from requireManualAccess, ends the load without
        // the retry toast.
        throw error
    } catch (_: Exception) {
        Toast.makeText(activity, R.string.phone_ai_retry_failed, Toast.LENGTH_SHORT).show()
    } finally {
        button.isEnabled = true
    }
}

private fun requireManualAccess(gate: AccountEpochGate, token: AccountEpochToken, activity: Activity) {
    if (
        !gate.isTokenValid(token) ||
        !AiConsentGate.isAccepted() ||
        activity.isFinishing ||
        activity.isDestroyed
    ) {
        throw CancellationException("Recording owner or page changed")
    }
}
