/*
 * Shows a cloud recording in the audio screen. start resolves the recording through resolve,
 * render maps each result onto the player, title, hint and buttons, and export or the save button
 * fetches the file through save, sharing it afterwards only when export asked. Every entry point
 * and every coroutine result passes through keepCurrent, which finishes the activity once the
 * owner's source or an original part stops being current. stop instead marks the instance
 * superseded, so pending results are dropped without closing the screen. busy allows one resolve
 * or save at a time.
 */
package com.bravavio.aiows.android.trans.view

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.Mr20SourceRecovery
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.databinding.ActivityFigAudioPlayBinding
import com.bravavio.aiows.android.trans.CloudRecordingAudioFailure
import com.bravavio.aiows.android.trans.CloudRecordingAudioRepository
import com.bravavio.aiows.android.trans.CloudRecordingAudioResource
import com.bravavio.aiows.android.trans.CloudRecordingAudioResult
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.google.android.material.button.MaterialButton
import java.io.File
import kotlinx.coroutines.launch

/**
 * Dims the export button to 40% opacity while it is disabled; the overload below ends here too.
 */
fun ActivityFigAudioPlayBinding.setAudioExportAvailable(available: Boolean) {
    figAudioPlayExportBtn.isEnabled = available
    figAudioPlayExportBtn.alpha = if (available) 1.0f else 0.4f
}

/** The same, for callers that pass the binding in. */
@JvmName("setAudioExportAvailableOf")
fun setAudioExportAvailable(binding: ActivityFigAudioPlayBinding, available: Boolean) =
    binding.setAudioExportAvailable(available)

/**
 * current, resolve and save default to the real source check and repository calls; onReady runs
 * after each Ready result that render accepts.
 */
class CloudRecordingAudioPlayback internal constructor(
    private val activity: FragmentActivity,
    private val binding: ActivityFigAudioPlayBinding,
    private val cardId: String,
    private val owner: AccountEpochToken,
    private val current: () -> Boolean = {
        RecordingAudioSource.isCurrent(activity, owner)
    },
    private val resolve: suspend () -> CloudRecordingAudioResult = {
        CloudRecordingAudioRepository(activity).resolve(cardId, owner)
    },
    private val save: suspend (CloudRecordingAudioResource) -> CloudRecordingAudioResult = { resource ->
        CloudRecordingAudioRepository(activity).download(resource)
    },
    private val onReady: (() -> Unit)? = null
) {
    // True while a resolve or save coroutine runs. start, export and download return early while
    // it is set, and the coroutine clears it as soon as its result arrives, even if that result is
    // then dropped.
    private var busy = false
    // Set only by stop and never cleared, so a stopped instance never renders again.
    private var superseded = false
    // Last Ready resource that render accepted. It is null while loading, after a failure, after
    // stop, or once keepCurrent fails. export reads it, and keepCurrent checks its original parts.
    private var resource: CloudRecordingAudioResource? = null
    // Text shown while loading or after the last failure; export toasts it when there is no
    // resource yet.
    private var messageRes = R.string.playback_cloud_loading
    // The player's own hooks, captured at construction so start can build on the permission hook
    // and stop can restore both.
    private val originalPlaybackPermission = binding.figAudioPlayerView.mayStartPlayback
    private val originalPositionUpdate = binding.figAudioPlayerView.onPositionUpdate
    // Inflated on first access, which may be the first start, stop or render, then added first in
    // figAudioPlayContent and hidden. Because it is lazy, the destroy observer is registered only
    // once.
    private val partsButton by lazy {
        (activity.layoutInflater.inflate(
            R.layout.view_long_recording_parts_button,
            binding.figAudioPlayContent,
            false
        ) as MaterialButton).apply {
            binding.figAudioPlayContent.addView(this, 0)
            setText(R.string.long_recording_choose_part)
            visibility = View.GONE
            // Dismisses any open part chooser when the activity is destroyed, so the dialog is not
            // left showing over a destroyed activity.
            activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    partDialog?.dismiss()
                }
            })
        }
    }
    // Latest part chooser shown. start, stop and the destroy observer dismiss it, but the
    // reference is never cleared.
    private var partDialog: AlertDialog? = null

    fun isCurrent(): Boolean = !superseded && current()

    // Coroutines already launched are not cancelled. Their results are ignored because keepCurrent
    // returns false for a superseded instance without finishing the activity.
    fun stop() {
        superseded = true
        resource = null
        binding.figAudioPlayerView.mayStartPlayback = originalPlaybackPermission
        binding.figAudioPlayerView.onPositionUpdate = originalPositionUpdate
        binding.figAudioPlayStatusHint.visibility = View.GONE
        binding.cloudDownloadAction.visibility = View.GONE
        partsButton.visibility = View.GONE
        partDialog?.dismiss()
    }

    fun start() {
        // keepCurrent may already finish the activity here, and a second start while a resolve or
        // save runs is ignored.
        if (!keepCurrent() || busy) return
        busy = true
        // Wraps the hook captured at construction, not the current one, so repeated starts do not
        // nest wrappers. A missing original hook counts as allowed, and a stale source both
        // refuses playback and closes the screen.
        binding.figAudioPlayerView.mayStartPlayback = {
            (originalPlaybackPermission?.invoke() ?: true) && keepCurrent()
        }
        resource = null
        setAudioExportAvailable(binding, false)
        partsButton.visibility = View.GONE
        partDialog?.dismiss()
        binding.figAudioPlayTitle.setText(R.string.export_audio_original)
        binding.figAudioPlayerView.setUnavailableMetadata(null, null)
        messageRes = R.string.playback_cloud_loading
        binding.figAudioPlayStatusHint.setText(messageRes)
        binding.figAudioPlayStatusHint.setTextColor(
            activity.getColor(R.color.fig_speaker_info_text)
        )
        binding.figAudioPlayStatusHint.visibility = View.VISIBLE
        binding.cloudDownloadAction.visibility = View.GONE
        binding.figAudioPlayerView.setPlaybackUnavailable(activity.getString(messageRes))
        // busy is cleared before the currency check, so a dropped result does not leave later
        // calls locked out.
        activity.lifecycleScope.launch {
            val result = resolve()
            busy = false
            if (keepCurrent()) render(result)
        }
        // Replaces the original position hook rather than chaining it, so every position update
        // rechecks currency.
        binding.figAudioPlayerView.onPositionUpdate = { keepCurrent() }
    }

    // For example, a cached complete file of 0 bytes fails the check, so export downloads again
    // and shares the downloaded file.
    fun export(share: (File) -> Unit) {
        if (!keepCurrent() || busy) return
        val current = resource
        if (current == null) {
            Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show()
            return
        }
        current.completeLocalFile
            ?.takeIf { it.isFile && it.length() > 0L }
            ?.let { return share(it) }
        download(current, share)
    }

    // Called from export with a share callback and from the save button without one, so the button
    // path only saves.
    private fun download(
        current: CloudRecordingAudioResource,
        share: ((File) -> Unit)? = null
    ) {
        if (!keepCurrent() || busy) return
        busy = true
        setAudioExportAvailable(binding, false)
        binding.cloudDownloadAction.isEnabled = false
        binding.cloudDownloadAction.setText(R.string.playback_cloud_saving)
        activity.lifecycleScope.launch {
            val result = save(current)
            busy = false
            if (!keepCurrent()) return@launch
            // Passing the retry lambda makes a failed save's Retry button repeat this same
            // download with the same share callback, instead of restarting the resolve.
            render(result) { download(current, share) }
            if (result is CloudRecordingAudioResult.Ready && result.resource.owner == owner) {
                // share is called only after render has accepted the result; if render finished
                // the activity because of an owner mismatch, share does not run.
                result.resource.completeLocalFile?.let { share?.invoke(it) }
            }
        }
    }

    private fun render(
        result: CloudRecordingAudioResult,
        retryDownload: (() -> Unit)? = null
    ) {
        when (result) {
            is CloudRecordingAudioResult.Ready -> {
                // A resource from another owner token is never shown: the player is released and
                // the screen closed, and resource is left unchanged.
                if (result.resource.owner != owner) {
                    setAudioExportAvailable(binding, false)
                    binding.figAudioPlayerView.release()
                    activity.finish()
                    return
                }
                resource = result.resource
                setAudioExportAvailable(binding, true)
                partsButton.visibility =
                    if (result.resource.originalParts.size > 1) View.VISIBLE else View.GONE
                partsButton.setOnClickListener {
                    if (!keepCurrent()) return@setOnClickListener
                    // Parts are labelled from 1 (index + 1). For example, a part of 90 seconds
                    // gets DurationFormatter.format(90_000).
                    partDialog = AlertDialog.Builder(activity)
                        .setTitle(R.string.long_recording_choose_part)
                        .setItems(
                            result.resource.originalParts.mapIndexed { index, proof ->
                                activity.getString(
                                    R.string.long_recording_part,
                                    index + 1,
                                    DurationFormatter.format(proof.target.durationSec * 1_000L)
                                )
                            }.toTypedArray()
                        ) { _, which ->
                            val proof = result.resource.originalParts[which]
                            val local = File(proof.localPath)
                            // The chosen part becomes a Ready copy whose file, path, audio file
                            // name, duration and size point at that part, and it is rendered
                            // again. originalParts stays in the copy, so the chooser remains,
                            // keepCurrent keeps checking every part, and onReady runs again.
                            val selected = result.resource.copy(
                                completeLocalFile = local,
                                playbackPath = proof.localPath,
                                audioRef = result.resource.audioRef.copy(
                                    recordingAudioFileName = local.name,
                                    durationMs = proof.target.durationSec * 1_000L,
                                    size = proof.copySizeBytes
                                )
                            )
                            if (keepCurrent()) render(CloudRecordingAudioResult.Ready(selected))
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
                binding.figAudioPlayTitle.text =
                    result.resource.title.takeUnless { it.isNullOrBlank() }
                        ?: activity.getString(R.string.export_audio_original)
                binding.figAudioPlayStatusHint.visibility = View.GONE
                binding.figAudioPlayerView.setTitle(result.resource.title)
                binding.figAudioPlayerView.clearNoAudioSource()
                binding.figAudioPlayerView.setSubtitle(null, true)
                binding.figAudioPlayerView.setSourceStatusHint(
                    activity.getString(
                        if (result.resource.completeLocalFile != null) {
                            R.string.playback_cloud_cached
                        } else {
                            R.string.playback_cloud_available
                        }
                    )
                )
                binding.figAudioPlayerView.setLocalAudioPath(result.resource.playbackPath)
                // The save button is offered only when no complete local file exists.
                binding.cloudDownloadAction.visibility =
                    if (result.resource.completeLocalFile == null) View.VISIBLE else View.GONE
                binding.cloudDownloadAction.isEnabled = true
                binding.cloudDownloadAction.setText(R.string.playback_cloud_save)
                binding.cloudDownloadAction.setOnClickListener {
                    download(result.resource)
                }
                // Runs after every accepted Ready, including part switches and finished saves, not
                // only after the first resolve.
                onReady?.invoke()
            }

            is CloudRecordingAudioResult.Unavailable -> {
                // With resource cleared, export toasts the failure text set next instead of
                // sharing.
                resource = null
                setAudioExportAvailable(binding, false)
                messageRes = failureText(result.reason)
                val message = activity.getString(messageRes)
                // Metadata from another owner is ignored, so the title and duration fall back to
                // defaults.
                val metadata = result.metadata?.takeIf { it.owner == owner }
                val title = metadata?.title.takeUnless { it.isNullOrBlank() }
                    ?: activity.getString(R.string.export_audio_original)
                binding.figAudioPlayTitle.text = title
                binding.figAudioPlayerView.setUnavailableMetadata(
                    title,
                    metadata?.durationMs
                )
                binding.figAudioPlayerView.setPlaybackUnavailable(message)
                binding.figAudioPlayerView.setSourceStatusHint(message)
                binding.figAudioPlayStatusHint.visibility = View.GONE
                // Retry is offered only for NETWORK and DOWNLOAD_FAILED; every other reason shows
                // its message with no action.
                binding.cloudDownloadAction.visibility = if (
                    result.reason == CloudRecordingAudioFailure.NETWORK ||
                    result.reason == CloudRecordingAudioFailure.DOWNLOAD_FAILED
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                binding.cloudDownloadAction.isEnabled = true
                binding.cloudDownloadAction.setText(R.string.retry)
                binding.cloudDownloadAction.setOnClickListener {
                    // After a failed save this repeats the download; after a failed resolve, where
                    // no lambda is passed, it goes back to start.
                    retryDownload?.invoke() ?: start()
                }
            }
        }
    }

    // Closes the screen once the source or any of its original parts is no longer current.
    private fun keepCurrent(): Boolean {
        // A superseded instance returns false without closing the screen, leaving the UI as stop
        // restored it.
        if (superseded) return false
        val currentResource = resource
        if (current()) {
            if (currentResource == null) return true
            // An empty originalParts list passes this check, so for a resource without parts only
            // current() decides.
            if (currentResource.originalParts.all { proof ->
                    Mr20SourceRecovery.current(activity, cardId, owner, proof)
                }
            ) {
                return true
            }
        }
        // Any failed check clears the resource, disables export and saving, releases the player
        // and finishes the activity. Callers must return as soon as this gives false.
        resource = null
        setAudioExportAvailable(binding, false)
        binding.figAudioPlayerView.release()
        binding.cloudDownloadAction.visibility = View.GONE
        activity.finish()
        return false
    }

    // With no else branch, every reason needs its own string here for the when to compile.
    private fun failureText(reason: CloudRecordingAudioFailure): Int = when (reason) {
        CloudRecordingAudioFailure.NETWORK ->
            R.string.playback_cloud_network

        CloudRecordingAudioFailure.ACCOUNT_CHANGED ->
            R.string.playback_cloud_account_changed

        CloudRecordingAudioFailure.NOT_FOUND ->
            R.string.playback_cloud_not_found

        CloudRecordingAudioFailure.PERMISSION_DENIED ->
            R.string.playback_cloud_permission_denied

        CloudRecordingAudioFailure.NO_AUDIO ->
            R.string.playback_cloud_no_audio

        CloudRecordingAudioFailure.SOURCE_CHANGED ->
            R.string.playback_cloud_source_changed

        CloudRecordingAudioFailure.DOWNLOAD_FAILED ->
            R.string.playback_cloud_download_failed
    }
}
