/*
 * Plays reading audio from a URL that a suspend source supplies, using one MediaPlayer tied to the
 * activity's lifecycle, with toggle as the single start-or-stop entry point. Every start and every
 * stop bumps a generation counter. The launched coroutine and the player listeners capture the
 * value at start and stand down once it no longer matches, so a stale fetch or prepare never
 * starts playback. The ownerValid check is rechecked before fetching, before creating the player,
 * on prepare, and every 100 ms afterwards.
 */
package com.bravavio.aiows.android.voiceprint

import android.media.AudioAttributes
import android.media.MediaPlayer

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.upload.OwnedAudioUpload

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays reading audio for the activity and stops on its onStop or onDestroy. onPlayingChanged
 * reports playing state and onError reports an error or a blocked start.
 */
internal class VoiceprintPlayback(
    private val activity: FragmentActivity,
    private val onPlayingChanged: (Boolean) -> Unit,
    private val onError: () -> Unit,
    private val ownerValid: () -> Boolean = permissionFor(activity),
) : DefaultLifecycleObserver {
    private var player: MediaPlayer? = null
    private var job: Job? = null
    /**
     * Current playback attempt; any captured token different from this value marks that work as
     * superseded.
     */
    private var generation = 0L

    init { activity.lifecycle.addObserver(this) }

    /**
     * Any existing player or pending job means this call stops. Otherwise an invalid owner is
     * ignored silently, and an unfinished phone recording is reported through onError without
     * playing.
     */
    fun toggle(source: suspend () -> String?) = when {
        player != null || job != null -> stop()
        !ownerValid() -> Unit
        PhoneRecordingService.hasUnfinishedRecording() -> onError()
        else -> {
            generation++
            val token = generation
            job = activity.lifecycleScope.launch {
                try {
                    if (!ownerValid()) return@launch
                    val url = source() ?: error("No reading audio")
                    // Rechecked after the suspend fetch, because stop, a new toggle, or an owner
                    // change may have happened while it ran.
                    if (token != generation || !ownerValid()) return@launch
                    val created = MediaPlayer()
                    // Stored before the listeners and data source are set, so a stop during
                    // preparation still releases this player.
                    player = created
                    created.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    created.setOnPreparedListener {
                        if (token == generation && ownerValid()) {
                            it.start()
                            onPlayingChanged(true)
                        } else {
                            stop()
                        }
                    }
                    created.setOnCompletionListener { stop() }
                    created.setOnErrorListener { _, _, _ ->
                        stop(); onError(); true
                    }
                    created.setDataSource(url)
                    created.prepareAsync()
                    // Keep polling until superseded or the owner is no longer valid
                    while (token == generation && ownerValid()) delay(100)
                    // A loop that ends while still current means the owner became invalid, so
                    // playback is torn down here; if superseded, the newer call already did it.
                    if (token == generation) stop()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Covers a null URL (error() throws) and player setup failures, but only for
                    // the current attempt.
                    if (token == generation) { stop(); onError() }
                }
            }
        }
    }

    /**
     * The generation is bumped first so the running loop and listeners see a mismatch;
     * onPlayingChanged(false) fires even when nothing was playing.
     */
    fun stop() {
        generation++
        job?.cancel(); job = null
        player?.release(); player = null
        onPlayingChanged(false)
    }

    override fun onStop(owner: LifecycleOwner) = stop()
    override fun onDestroy(owner: LifecycleOwner) {
        stop(); activity.lifecycle.removeObserver(this)
    }

    companion object {
        /**
         * Gate and token are captured once at construction; a null capture makes every later check
         * false.
         */
        private fun permissionFor(activity: FragmentActivity): () -> Boolean {
            val gate = AccountEpochGates.get(activity)
            val captured = OwnedAudioUpload.capture(activity)
            return { captured != null && gate.isTokenValid(captured) }
        }
    }
}
