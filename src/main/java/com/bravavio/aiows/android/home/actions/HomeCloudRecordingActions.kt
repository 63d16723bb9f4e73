package com.bravavio.aiows.android.home.actions

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.trans.CloudRecordingAudioRepository
import com.bravavio.aiows.android.trans.CloudRecordingAudioResult
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity
import kotlinx.coroutines.launch

/**
 * Home-owned entry point for cloud recording actions.
 *
 * @param activity host home activity used to open the audio play page and show feedback.
 * @param owner lifecycle owner used to scope asynchronous download work.
 */
internal class HomeCloudRecordingActions(
    private val activity: AppCompatActivity,
    private val owner: LifecycleOwner
) {

    /**
     * Card ids with a download in flight.
     */
    private val downloading = mutableSetOf<String>()

    /**
     * Open the cloud playback page when the account epoch is still current.
     *
     * @param cardId stable card id selected from the home snapshot.
     * @param epoch account epoch captured when the home UI was rendered.
     */
    fun play(cardId: String, epoch: AccountEpochToken) {
        if (!AccountEpochGates.get(activity).isTokenValid(epoch)) return
        activity.startActivity(
            AudioPlayV3Activity.newInstanceForCloudRecording(activity, cardId, epoch)
        )
    }

    /**
     * Start a user-visible lazy download. The work is guarded by account epoch and per-card in-flight
     * tracking so repeated taps do not create duplicate downloads.
     *
     * @param cardId stable card id selected from the home snapshot.
     * @param epoch account epoch captured when the home UI was rendered.
     */
    fun download(cardId: String, epoch: AccountEpochToken) {
        val gate: AccountEpochGate = AccountEpochGates.get(activity)
        // add() returns false when the card is already in the set, so a second tap while a
        // download is in flight returns here without launching new work; the same early return
        // applies to a stale epoch.
        if (!gate.isTokenValid(epoch) || !downloading.add(cardId)) return
        owner.lifecycleScope.launch {
            try {
                val repository = CloudRecordingAudioRepository(activity)
                val resolved = repository.resolve(cardId = cardId, owner = epoch)
                // Only a Ready resolution goes on to download; any other result is reported as it
                // is.
                val result: CloudRecordingAudioResult = when (resolved) {
                    is CloudRecordingAudioResult.Ready -> repository.download(resolved.resource)
                    else -> resolved
                }
                // The account may have changed while resolving or downloading, so the epoch is
                // checked again and a stale result shows no message.
                if (!gate.isTokenValid(epoch)) return@launch
                // Ready alone is not enough: the resource must also have a complete local file to
                // count as cached.
                val messageRes: Int = if (
                    result is CloudRecordingAudioResult.Ready &&
                    result.resource.completeLocalFile != null
                ) {
                    R.string.playback_cloud_cached
                } else {
                    R.string.playback_cloud_download_failed
                }
                ToastHelper.showMessage(activity, messageRes)
            } catch (error: kotlinx.coroutines.CancellationException) {
                // Rethrown so lifecycle cancellation still stops the coroutine instead of being
                // reported as a failed download by the handler below.
                throw error
            } catch (_: Exception) {
                if (gate.isTokenValid(epoch)) {
                    ToastHelper.showMessage(activity, R.string.playback_cloud_download_failed)
                }
            } finally {
                // Runs on success, on failure and on cancellation, so the card can be downloaded
                // again after any outcome; leaving it in the set would block later taps on that
                // card for the life of this object.
                downloading.remove(cardId)
            }
        }
    }
}
