/*
 * Plays one local file path or http(s) URL through a single, lazily created MediaPlayer, and
 * mirrors its state into the card, the optional compact strip and the caller's callbacks. Loading
 * runs setLocalAudioPath, then ensurePlayer, then prepareAsync. Until the prepared listener sets
 * isPrepared, play and seek requests are stored in pending and replayed once. A play tap before
 * any source exists sets playRequestedBeforeLoad and arms a 20-second timeout, and a later
 * setLocalAudioPath turns it into a pending play. Failures go through failAudioLoad, which
 * releases the player and records failedAudioPath so the next play, toggle or seek-and-play
 * retries it. While playing, a Timer polls the position every 500 ms and posts UI updates back to
 * the view's thread.
 */
package com.bravavio.aiows.android.common.view

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.privacy.DiagnosticsConsent
import com.bravavio.aiows.android.common.privacy.EmasDiagnostics
import com.bravavio.aiows.android.common.privacy.UserVisibleIssue
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.databinding.ViewFigRecordingAudioPlayerBinding

import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * Reusable recording playback card: rewind / play / fast-forward, seekable
 * waveform, speed cycle, and optional compact transport strip (play/rewind/forward).
 */
class FigRecordingAudioPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Created by ensurePlayer and set to null only by release. The error listener and the timer
     * task compare against it to ignore callbacks from a player that has since been replaced.
     */
    private var mediaPlayer: MediaPlayer? = null

    /** Path or URI last passed to [setLocalAudioPath] (set once prepareAsync has been issued). */
    private var lastLoadedPath: String? = null

    /** Set when loading or playback fails; cleared when a new path is loaded. */
    private var failedAudioPath: String? = null

    /**
     * Kept so a repeated failure cancels the earlier toast before showing a new one, and so
     * release and retryFailedAudio can dismiss it.
     */
    private var loadFailureToast: Toast? = null

    /** True once OnPrepared has fired for the current source. */
    private var isPrepared = false

    /**
     * Non-null only while the polling task from startPositionTimer is scheduled.
     */
    private var positionTimer: Timer? = null
    /**
     * Duration reported by the prepared player, clamped to 0 or more. It is 0 before prepare,
     * after release, or when reading the duration throws.
     */
    private var cachedDurationMs = 0

    /** Caller-provided duration shown until the player is prepared. */
    private var externalTotalDurationMs: Int? = null

    /**
     * Receives the value given to syncPlayingState. True can mean "waiting to play while loading",
     * not only audible playback.
     */
    var onPlayingStateChanged: ((Boolean) -> Unit)? = null
    /**
     * Receives the position in ms on each 500 ms tick while playing, and -1 on completion.
     */
    var onPositionUpdate: ((Int) -> Unit)? = null

    /** Gate consulted before starting or seeking playback; returning false blocks it. */
    var mayStartPlayback: (() -> Boolean)? = null

    /**
     * Captured with playbackEpoch each time a new path loads, and passed to reportUserVisibleIssue
     * so a failure report carries the values from when that load began.
     */
    private var playbackDiagnosticsPermit: DiagnosticsConsent.Permit? = null
    private var playbackEpoch: Long? = null

    /** Owning window; holds FLAG_KEEP_SCREEN_ON only while audio is audibly playing. */
    var playbackWindow: Window? = null

    /**
     * Set on completion so seekRelative and the default argument of showDurationText count from 0
     * instead of the player's end position. Any seek or start clears it.
     */
    private var playbackCompleted = false

    /**
     * When true, syncCompactTime writes a formatted time into audioCompactTime; otherwise it
     * blanks that label.
     */
    private var compactMode = false
    private var compactTransport: View? = null

    /**
     * Switches the time labels between "position / total" and total alone.
     */
    private var showsElapsedAndTotal = false

    fun setShowsElapsedAndTotal(enabled: Boolean) {
        showsElapsedAndTotal = enabled
        // The playback-times label is shown only when elapsed/total is on and the font scale is at
        // least 1.3; otherwise audioDuration is shown. For example, scale 1.0 with enabled true
        // keeps audioDuration. Both labels always receive the same text.
        val largeFont = enabled && resources.configuration.fontScale >= 1.30f
        binding.audioPlaybackTimes.isGone = !largeFont
        binding.audioDuration.isVisible = !largeFont
        showDurationText()
    }

    fun setRecordingOrigin(value: String?) {
        binding.audioRecordingOrigin.text = value
        // Null or blank hides the label so it takes no space.
        binding.audioRecordingOrigin.isGone = value.isNullOrBlank()
    }

    fun bindCompactTransport(root: View) {
        compactTransport = root
        // Each compact icon forwards to the matching card button through performClick. Whatever
        // listener the card button currently has, including those set by setNoAudioSource and
        // clearNoAudioSource, therefore also drives the strip.
        root.findViewById<View>(R.id.transcriptCompactPlay).setOnClickListener {
            binding.audioPlayBtn.performClick()
        }
        root.findViewById<View>(R.id.transcriptCompactRewind).setOnClickListener {
            binding.audioRewindBtn.performClick()
        }
        root.findViewById<View>(R.id.transcriptCompactForward).setOnClickListener {
            binding.audioForwardBtn.performClick()
        }
        syncCompactTransport()
    }

    /**
     * Copies enabled, alpha, selected and buffering state from the card controls into the compact
     * strip, and refreshes its "position / duration" text. It never changes the card itself. A
     * selected play button means the button shows pause, so that is the description used.
     */
    private fun syncCompactTransport() {
        val c = compactTransport ?: return
        c.findViewById<TextView>(R.id.transcriptCompactTime).text =
            "${formatMs(currentPositionMs())} / ${formatMs(effectiveDurationMs())}"
        val play = c.findViewById<ImageView>(R.id.transcriptCompactPlay)
        play.isEnabled = binding.audioPlayBtn.isEnabled
        play.alpha = binding.audioPlayBtn.alpha
        play.isSelected = binding.audioPlayBtn.isSelected
        play.contentDescription = play.context.getString(
            if (play.isSelected) R.string.audio_pause_action else R.string.audio_play_action,
        )
        c.findViewById<View>(R.id.transcriptCompactRewind).isEnabled =
            binding.audioRewindBtn.isEnabled
        c.findViewById<View>(R.id.transcriptCompactForward).isEnabled =
            binding.audioForwardBtn.isEnabled
        // Only VISIBLE on the card's spinner counts as shown; INVISIBLE and GONE both hide the
        // compact one.
        c.findViewById<View>(R.id.transcriptCompactBuffering).isGone =
            binding.audioPlayBuffering.visibility != View.VISIBLE
    }

    /** Disables the transport; play taps only run [onClickToast]. */
    fun setNoAudioSource(onClickToast: () -> Unit) {
        // Releasing first drops any player and pending request, so no later prepare callback can
        // start playback. Until clearNoAudioSource runs, the replaced play listener keeps
        // togglePlay and its retry path out of reach from both the card and the compact icon.
        release()
        syncPlayingState(false)
        setBufferingVisible(false)
        binding.audioPlayBtn.setOnClickListener { onClickToast() }
        binding.audioRewindBtn.isEnabled = false
        binding.audioForwardBtn.isEnabled = false
        binding.audioSpeedBtn.isEnabled = false
        // Stops waveform drags from reaching the seek handler set up in init.
        binding.audioWave.setInteractive(false)
        syncCompactTransport()
    }

    /** Disables playback entirely and shows [message] as the source hint. */
    fun setPlaybackUnavailable(message: CharSequence) {
        release()
        syncPlayingState(false)
        setBufferingVisible(false)
        // Reuses setNoAudioSource with an empty action so taps do nothing. It then also disables
        // the button and dims it to 40%, which syncCompactTransport copies to the compact icon.
        setNoAudioSource {}
        binding.audioPlayBtn.isEnabled = false
        binding.audioPlayBtn.alpha = 0.4f
        (binding.audioWave.parent as View).isGone = true
        setSourceStatusHint(message)
        syncCompactTransport()
    }

    /** Shows only title and duration; waveform and playback times are hidden. */
    fun setUnavailableMetadata(title: String?, durationMs: Long?) {
        release()
        syncPlayingState(false)
        setBufferingVisible(false)
        setTitle(title)
        setSubtitle(null, true)
        // Only durations from 1 to Int.MAX_VALUE become the fallback. For example, 0, a negative
        // value or 3_000_000_000 clears it to null, and the next line hides the duration label for
        // the same cases.
        setTotalDurationMs(durationMs?.takeIf { it in 1..Int.MAX_VALUE }?.toInt())
        binding.audioDuration.isGone = durationMs == null || durationMs !in 1..Int.MAX_VALUE
        binding.audioPlaybackTimes.isGone = true
        (binding.audioWave.parent as View).isGone = true
    }

    fun clearNoAudioSource() {
        (binding.audioWave.parent as View).isVisible = true
        setShowsElapsedAndTotal(showsElapsedAndTotal)
        setSourceStatusHint(null)
        binding.audioPlayBtn.isEnabled = true
        binding.audioPlayBtn.alpha = 1f
        binding.audioPlayBtn.setOnClickListener { togglePlay() }
        binding.audioRewindBtn.isEnabled = true
        binding.audioForwardBtn.isEnabled = true
        binding.audioSpeedBtn.isEnabled = true
        binding.audioWave.setInteractive(true)
        syncCompactTransport()
    }

    /**
     * Inflating with attachToRoot true adds the layout under this LinearLayout. Property
     * initialisers and init blocks run in source order, so this must stay above init, which uses
     * it.
     */
    private val binding = ViewFigRecordingAudioPlayerBinding.bind(
        LayoutInflater.from(context).inflate(R.layout.view_fig_recording_audio_player, this, true)
    )

    /**
     * What to do when the current source finishes preparing. The prepared listener consumes and
     * clears it, and a new load or release resets it.
     */
    private var pending: PendingIntent? = null

    /**
     * Indexed by speedIdx. The index is not reset by setLocalAudioPath or release, so the chosen
     * speed carries over to the next source.
     */
    private val speedCycle = listOf(1f, 1.5f, 2f)
    private var speedIdx = 0

    init {
        orientation = VERTICAL
        background = ContextCompat.getDrawable(context, R.drawable.bg_fig_recording_player_outer)
        // 4 dp in pixels, truncated; for example, density 2.75 gives 11 px.
        val pad = (4 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)

        binding.audioPlayBtn.setOnClickListener { togglePlay() }
        // Fixed 5-second steps. seekRelative ignores them until the player is prepared.
        binding.audioRewindBtn.setOnClickListener { seekRelative(-5000) }
        binding.audioForwardBtn.setOnClickListener { seekRelative(5000) }
        binding.audioSpeedBtn.setOnClickListener { cycleSpeed() }

        // The target is the fraction times the effective duration, clamped to [0, d]; for example,
        // 0.25 of 80_000 ms gives 20_000 ms. Before prepare, a drag queues play plus seek and
        // shows the spinner, so it also starts playback. After prepare, it only seeks and leaves
        // the play state as it is.
        binding.audioWave.setOnSeek { fraction ->
            if (mayStartPlayback?.invoke() == false) return@setOnSeek
            val d = effectiveDurationMs()
            // With no known duration, a fraction cannot be mapped to a time.
            if (d <= 0) return@setOnSeek
            // Unlike seekToAndPlay, this path never retries a failed source.
            val mp = mediaPlayer ?: return@setOnSeek
            val target = (fraction * d).toInt().coerceIn(0, d)
            if (!isPrepared) {
                pending = PendingIntent(play = true, seekMs = target)
                setBufferingVisible(true)
                syncPlayingState(true)
                return@setOnSeek
            }
            playbackCompleted = false
            mp.seekTo(target)
            showCurrentPositionText(target)
        }
    }

    fun setTitle(title: String?) {
        // A null or blank title falls back to the string resource.
        binding.audioPlayerTitle.text = title?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.export_audio_original)
    }

    /** @param hideIfEmpty when true, a null or blank subtitle hides this label. */
    fun setSubtitle(subtitle: String?, hideIfEmpty: Boolean = false) {
        binding.audioPlayerSubtitle.text = subtitle?.takeIf { it.isNotBlank() } ?: "—"
        // The label hides only when hideIfEmpty is set and the subtitle is blank; otherwise it
        // shows the dash placeholder.
        binding.audioPlayerSubtitle.isVisible =
            !hideIfEmpty || !subtitle.isNullOrBlank()
    }

    fun setSourceStatusHint(message: CharSequence?) {
        binding.audioSourceHint.text = message
        binding.audioSourceHint.isGone = message.isNullOrBlank()
    }

    /**
     * Hide the control card; only [bindCompactTransport] icons + time remain (transcript sticky bar).
     */
    fun setCompactMode(compact: Boolean) {
        compactMode = compact
        // Only the card is hidden here; showing the compact strip is up to the caller.
        binding.audioPlayerCard.isGone = compact
        // Keep the compact time slot in sync with the current state.
        val mp = mediaPlayer
        // While audibly playing, the compact slot shows the position. Otherwise it shows the
        // duration, matching what showDurationText passes.
        val ms = if (mp != null && mp.isPlaying && isPrepared) {
            currentPositionMs()
        } else {
            effectiveDurationMs()
        }
        syncCompactTime(ms)
    }

    /** Current playback position, or 0 when nothing is loaded or prepared yet. */
    fun currentPositionMs(): Int {
        val mp = mediaPlayer ?: return 0
        if (!isPrepared) return 0
        // Reading currentPosition in an invalid player state throws IllegalStateException, which
        // is reported here as 0.
        return try {
            mp.currentPosition.coerceAtLeast(0)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "currentPositionMs failed", e)
            0
        }
    }

    /** Jump to [positionMs]; queues until prepare if needed. No-op if no audio is loaded. */
    fun seekTo(positionMs: Int) {
        // Negative targets become 0. Before prepare, the pending request is replaced by this seek
        // but keeps whether play was queued, so seekTo neither starts nor cancels playback.
        val target = positionMs.coerceAtLeast(0)
        val mp = mediaPlayer ?: run {
            Log.w(TAG, "seekTo($target ms) ignored: setLocalAudioPath not called yet")
            return
        }
        if (!isPrepared) {
            val wasPlaying = pending?.play == true
            pending = PendingIntent(play = wasPlaying, seekMs = target)
            return
        }
        // Int.MAX_VALUE turns the clamp into a no-op when the duration is unknown.
        val d = if (cachedDurationMs > 0) cachedDurationMs else Int.MAX_VALUE
        val clamped = target.coerceAtMost(d)
        playbackCompleted = false
        mp.seekTo(clamped)
        syncWaveProgress(clamped)
        // While playing, the timer updates the label instead.
        if (!mp.isPlaying) {
            showCurrentPositionText(clamped)
        }
    }

    /** Null clears the caller-provided fallback duration. */
    fun setTotalDurationMs(durationMs: Int?) {
        externalTotalDurationMs = durationMs
        // While playing, the timer owns the label. Once prepared, effectiveDurationMs ignores the
        // fallback anyway.
        if (mediaPlayer?.isPlaying == true) {
            return
        }
        showDurationText()
    }

    /**
     * A prepared player's duration wins even when it is 0. Before prepare, a positive fallback is
     * used, else 0. For example, fallback 90_000 unprepared gives 90_000, and after prepare with
     * 88_500 gives 88_500.
     */
    private fun effectiveDurationMs(): Int = when {
        isPrepared -> cachedDurationMs
        else -> externalTotalDurationMs?.takeIf { it > 0 } ?: 0
    }

    private fun syncWaveProgress(positionMs: Int) {
        val d = effectiveDurationMs()
        // Skipped when the duration is unknown, to avoid dividing by zero. For example, 30_000 of
        // 120_000 sets progress 0.25.
        if (d <= 0) return
        binding.audioWave.setProgress(positionMs.toFloat() / d)
    }

    /**
     * Starts asynchronous loading, resetting the existing player rather than creating a new one. A
     * blank path fully releases. A path equal to the last one passed to prepareAsync is ignored,
     * so repeated binds don't restart playback; call release first to force a reload.
     */
    fun setLocalAudioPath(audioPath: String) {
        if (audioPath.isBlank()) {
            release()
            syncPlayingState(false)
            setBufferingVisible(false)
            Log.w(TAG, "setLocalAudioPath: blank path, skip")
            return
        }
        // lastLoadedPath is null after release or failure, so a failed path is loaded again rather
        // than skipped.
        if (audioPath == lastLoadedPath) {
            Log.d(TAG, "setLocalAudioPath: same path, skip reload")
            return
        }
        // Captured before any check, so even the missing-file failure below reports with this
        // source's values.
        playbackDiagnosticsPermit = EmasDiagnostics.capture()
        playbackEpoch = AccountEpochGates.get(context).snapshot().generation
        Log.d(TAG, "setLocalAudioPath called")
        val isRemote =
            audioPath.startsWith("http://", ignoreCase = true) ||
                audioPath.startsWith("https://", ignoreCase = true)
        // Only local paths are checked up front. Remote failures arrive later through the error
        // listener.
        if (!isRemote) {
            val file = File(audioPath)
            if (!file.exists() || file.length() == 0L) {
                Log.w(TAG, "Audio file missing or empty (local)")
                // A toast appears only if the play button is selected, meaning someone is waiting
                // for playback.
                failAudioLoad(audioPath, userRequested = binding.audioPlayBtn.isSelected)
                return
            }
        }
        // Cleared before trying, so retryFailedAudio can tell a synchronous failure, which sets it
        // again, from a successful start.
        failedAudioPath = null
        try {
            Log.d(TAG, "setDataSource + prepareAsync (isRemote=$isRemote)")
            val player = ensurePlayer()
            // reset puts a reused player back into the idle state that setDataSource needs.
            player.reset()
            playbackCompleted = false
            updatePlaybackScreenProtection(false)
            isPrepared = false
            // Drops any request queued for the previous source. swapToLocalIfBuffering restores
            // its own afterwards.
            pending = null
            cachedDurationMs = 0
            binding.audioWave.setProgress(0f)
            showDurationText()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build(),
            )
            player.setDataSource(audioPath)
            player.prepareAsync()
            // Recorded only after prepareAsync returns, so a throw above leaves it unset and the
            // same path can be tried again.
            lastLoadedPath = audioPath
            if (playRequestedBeforeLoad) {
                // A play tap arrived before any source was attached; run it once prepared.
                playRequestedBeforeLoad = false
                // The source has arrived, so the timeout is no longer needed. The selected button
                // and spinner from setPlayRequestedBeforeLoad stay until prepare.
                removeCallbacks(loadWaitTimeout)
                pending = PendingIntent(play = true, seekMs = null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "setLocalAudioPath failed: ${e.javaClass.simpleName}")
            failAudioLoad(audioPath, userRequested = binding.audioPlayBtn.isSelected)
        }
    }

    private fun failAudioLoad(path: String?, userRequested: Boolean) {
        // release clears failedAudioPath, so the path is stored afterwards. With isPrepared now
        // false, showDurationText falls back to the caller's duration.
        release()
        failedAudioPath = path
        showDurationText()
        syncPlayingState(false)
        setBufferingVisible(false)
        if (userRequested) {
            showLoadFailedToast()
        }
    }

    private fun showLoadFailedToast() {
        // The issue is reported before the toast is attempted, so the report goes out even if the
        // toast fails.
        EmasDiagnostics.reportUserVisibleIssue(
            UserVisibleIssue(
                UserVisibleIssue.Stage.PLAYBACK,
            ),
            permit = playbackDiagnosticsPermit,
            expectedEpoch = playbackEpoch,
        )
        // Showing the toast may throw; such failures are ignored.
        runCatching {
            loadFailureToast?.cancel()
            loadFailureToast = Toast.makeText(
                context,
                R.string.fig_recording_audio_load_failed,
                Toast.LENGTH_SHORT,
            ).also { it.show() }
        }
    }

    private fun setBufferingVisible(visible: Boolean) {
        binding.audioPlayBuffering.visibility = if (visible) VISIBLE else GONE
        syncCompactTransport()
    }

    /**
     * Switches to [localPath] while the current source is still loading,
     * keeping any queued play/seek request.
     */
    fun swapToLocalIfBuffering(localPath: String) {
        // Does nothing once prepared, or when already on this path. setLocalAudioPath clears
        // pending, so the queued request is saved and put back; for example, a queued play at
        // 12_000 ms survives the switch.
        if (isPrepared || lastLoadedPath == localPath) return
        Log.d(TAG, "swapToLocalIfBuffering: switching to verified local source")
        val queued = pending
        setLocalAudioPath(localPath)
        if (queued != null) pending = queued
    }

    private fun ensurePlayer(): MediaPlayer {
        // Listeners are attached once. Later loads reuse this player through reset, so they stay
        // attached across sources.
        mediaPlayer?.let { return it }
        val mp = MediaPlayer()
        mediaPlayer = mp
        // Marks the player ready, caches the duration and replays pending exactly once: seek
        // first, clamped to the duration, then start if play was queued. For example, play with
        // seekMs 150_000 on a 120_000 ms file seeks to 120_000 and starts.
        mp.setOnPreparedListener {
            Log.d(TAG, "MediaPlayer prepared, duration=${it.duration}ms")
            isPrepared = true
            cachedDurationMs = try {
                it.duration.coerceAtLeast(0)
            } catch (_: Exception) {
                0
            }
            setBufferingVisible(false)
            showDurationText()
            val action = pending
            pending = null
            if (action != null) {
                action.seekMs?.let { seek ->
                    val d = if (cachedDurationMs > 0) cachedDurationMs else Int.MAX_VALUE
                    val target = seek.coerceIn(0, d)
                    it.seekTo(target)
                    // In total-only mode the label keeps showing the total instead of the seek
                    // target.
                    if (showsElapsedAndTotal) {
                        showDurationText(target)
                    }
                }
                if (action.play) {
                    startInternal(it)
                }
            }
        }
        mp.setOnSeekCompleteListener {
            syncCompactTransport()
        }
        mp.setOnCompletionListener {
            Log.d(TAG, "MediaPlayer completion")
            // The UI is reset to the start but the player is not seeked. The flag makes the next
            // relative seek and duration text count from 0.
            playbackCompleted = true
            syncPlayingState(false)
            stopPositionTimer()
            onPositionUpdate?.invoke(-1)
            showDurationText(0)
            binding.audioWave.setProgress(0f)
        }
        mp.setOnErrorListener { failedPlayer, what, extra ->
            if (mediaPlayer !== failedPlayer) return@setOnErrorListener true
            Log.e(TAG, "MediaPlayer error what=$what extra=$extra")
            failAudioLoad(lastLoadedPath ?: failedAudioPath, userRequested = binding.audioPlayBtn.isSelected)
            true
        }
        mp.setOnInfoListener { _, what, extra ->
            Log.d(TAG, "MediaPlayer info what=$what extra=$extra")
            // Buffering start and end only toggle the spinner; false is returned in every case.
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> setBufferingVisible(true)
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> setBufferingVisible(false)
            }
            false
        }
        return mp
    }

    /**
     * Returns true when it handled the tap, so the caller stops. If the gate refuses, it only
     * pauses but still returns true. Otherwise it reloads the failed path with play-before-load
     * set, which setLocalAudioPath turns into a pending play; a given seekMs then replaces that
     * with play plus seek.
     */
    private fun retryFailedAudio(seekMs: Int? = null): Boolean {
        val path = failedAudioPath ?: return false
        if (mayStartPlayback?.invoke() == false) { pause(); return true }
        loadFailureToast?.cancel()
        loadFailureToast = null
        // Selects the button, shows the spinner and arms the timeout before loading.
        // setLocalAudioPath cancels the timeout once prepareAsync is issued.
        setPlayRequestedBeforeLoad(true)
        setLocalAudioPath(path)
        // A synchronous failure sets failedAudioPath again through failAudioLoad.
        if (failedAudioPath == null && seekMs != null) {
            pending = PendingIntent(play = true, seekMs = seekMs.coerceAtLeast(0))
        }
        return true
    }

    private fun togglePlay() {
        if (retryFailedAudio()) return
        val mp = mediaPlayer
        Log.d(TAG, "togglePlay: mp=${mp != null}, isPrepared=$isPrepared, isPlaying=${mp?.isPlaying}")

        // Covers three cases: a prepared player toggles directly, a loading player toggles its
        // queued play, and no player toggles the play-before-load request.
        if (mp != null && isPrepared) {
            if (mp.isPlaying) pause() else play()
            return
        }

        if (mp != null) {
            if (pending?.play == true) {
                // Second tap while the source is loading means "cancel waiting", not "play without audio".
                pending = pending?.copy(play = false)
                setBufferingVisible(false)
                syncPlayingState(false)
            } else {
                // User wants the file while loading; start automatically when prepare finishes.
                setBufferingVisible(true)
                pending = (pending ?: PendingIntent(play = false, seekMs = null)).copy(play = true)
                syncPlayingState(true)
            }
            return
        }

        // No source attached yet: toggle the request to play once one is loaded.
        setPlayRequestedBeforeLoad(!playRequestedBeforeLoad)
    }

    /**
     * Set by a play tap before any player exists. setLocalAudioPath turns it into pending; the
     * timeout, pause and release clear it.
     */
    private var playRequestedBeforeLoad = false

    // A pending request times out after LOAD_WAIT_TIMEOUT_MS so a source that never arrives
    // doesn't leave the pause button and buffering spinner on screen.
    private fun setPlayRequestedBeforeLoad(requested: Boolean) {
        playRequestedBeforeLoad = requested
        // Removing first keeps at most one timeout posted, and turning the request off cancels it.
        removeCallbacks(loadWaitTimeout)
        if (requested) postDelayed(loadWaitTimeout, LOAD_WAIT_TIMEOUT_MS)
        setBufferingVisible(requested)
        syncPlayingState(requested)
    }

    fun play() {
        // Unlike togglePlay, this never pauses. With no player and no failed path it does nothing,
        // rather than recording play-before-load.
        if (retryFailedAudio()) return
        val mp = mediaPlayer ?: return
        if (!isPrepared) {
            // File not ready yet; queue play for when prepare finishes.
            pending = (pending ?: PendingIntent(play = false, seekMs = null)).copy(play = true)
            syncPlayingState(true)
            return
        }
        startInternal(mp)
    }

    private fun startInternal(mp: MediaPlayer) {
        // The gate is checked at every real start, including starts queued until prepare.
        if (mayStartPlayback?.invoke() == false) {
            pause(); return
        }
        try {
            // Speed is reapplied on each start, so the selected speed holds after a reset or a new
            // player.
            mp.playbackParams = mp.playbackParams.setSpeed(speedCycle[speedIdx])
            mp.start()
            playbackCompleted = false
            syncPlayingState(true)
            startPositionTimer()
        } catch (e: Exception) {
            Log.e(TAG, "start failed", e)
            // Any start exception is treated as a load failure, and the toast is shown regardless
            // of button state.
            failAudioLoad(lastLoadedPath, userRequested = true)
        }
    }

    private fun startPositionTimer() {
        stopPositionTimer()
        positionTimer = Timer().apply {
            // The TimerTask runs on the Timer's own thread. It only reads the position there,
            // starting at once and repeating every 500 ms, and posts all UI work to the view.
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    val mp = mediaPlayer ?: return
                    if (!isPrepared) return
                    val pos = try {
                        mp.currentPosition
                    } catch (_: Exception) {
                        return
                    }
                    post {
                        // The post may run after a pause, release or source swap, so it checks
                        // again that this player is still current and playing.
                        if (mediaPlayer !== mp || !isPrepared || !mp.isPlaying) return@post
                        // The gate may have closed since playback started.
                        if (mayStartPlayback?.invoke() == false) {
                            pause()
                            return@post
                        }
                        showCurrentPositionText(pos)
                        syncWaveProgress(pos)
                        onPositionUpdate?.invoke(pos)
                    }
                }
            }, 0, 500)
        }
    }

    private fun stopPositionTimer() {
        positionTimer?.cancel()
        positionTimer = null
    }

    fun pause() {
        // Also cancels a play tap made before any source, including its timeout and spinner.
        if (playRequestedBeforeLoad) setPlayRequestedBeforeLoad(false)
        val mp = mediaPlayer ?: return
        if (!isPrepared) {
            // Before prepare, only the queued play is dropped; a queued seek is kept.
            pending = pending?.copy(play = false)
            syncPlayingState(false)
            return
        }
        if (mp.isPlaying) {
            mp.pause()
            syncPlayingState(false)
            stopPositionTimer()
            // Switches the label from the running position back to the duration text.
            showDurationText()
        }
    }

    fun isPlaying(): Boolean {
        val mp = mediaPlayer ?: return false
        // False before prepare even when a play is queued; a throwing isPlaying also reads as
        // false.
        return isPrepared && try { mp.isPlaying } catch (_: Exception) { false }
    }

    /**
     * Only audible playback keeps the display awake; buffering and paused/stopped
     * states let the system timeout turn it off.
     */
    private fun updatePlaybackScreenProtection(active: Boolean) {
        val window = playbackWindow ?: return
        if (active) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun syncPlayingState(isPlaying: Boolean) {
        // The button and callback follow the flag even while only waiting. The screen stays on
        // only if the player actually reports playing, so syncPlayingState(true) during loading
        // clears FLAG_KEEP_SCREEN_ON.
        updatePlaybackScreenProtection(isPlaying && this.isPlaying())
        binding.audioPlayBtn.isSelected = isPlaying
        syncCompactTransport()
        onPlayingStateChanged?.invoke(isPlaying)
    }

    private fun seekRelative(deltaMs: Int) {
        val mp = mediaPlayer ?: return
        if (!isPrepared) return
        // After completion the count starts at 0. For example, forward then lands on 5_000 ms; at
        // 3_000 ms rewind gives 0; at 118_000 of 120_000 forward gives 120_000.
        val cur = if (playbackCompleted) 0 else mp.currentPosition
        val d = if (cachedDurationMs > 0) cachedDurationMs else Int.MAX_VALUE
        val target = (cur + deltaMs).coerceIn(0, d)
        playbackCompleted = false
        mp.seekTo(target)
        syncWaveProgress(target)
        showCurrentPositionText(target)
    }

    /**
     * Start (or resume) playback and seek to [positionMs]; does not toggle off
     * when already playing.
     */
    fun seekToAndPlay(positionMs: Int) {
        // A failed source is reloaded with this seek queued. Before prepare, the whole pending
        // request is overwritten. When already playing, it only seeks.
        if (retryFailedAudio(seekMs = positionMs)) return
        val target = positionMs.coerceAtLeast(0)
        val mp = mediaPlayer ?: run {
            Log.w(TAG, "seekToAndPlay($target ms) ignored: setLocalAudioPath not called yet")
            return
        }
        if (!isPrepared) {
            pending = PendingIntent(play = true, seekMs = target)
            setBufferingVisible(true)
            syncPlayingState(true)
            return
        }
        val d = if (cachedDurationMs > 0) cachedDurationMs else Int.MAX_VALUE
        val clamped = target.coerceAtMost(d)
        playbackCompleted = false
        mp.seekTo(clamped)
        syncWaveProgress(clamped)
        if (!mp.isPlaying) {
            startInternal(mp)
        }
    }

    private fun cycleSpeed() {
        // Advances the index through 1, 1.5, 2 and back to 1.
        speedIdx = (speedIdx + 1) % speedCycle.size
        val s = speedCycle[speedIdx]
        // Whole speeds drop the ".0": 2f shows "2X" and 1.5f shows "1.5X".
        binding.audioSpeedBtn.text = "${if (s == s.toInt().toFloat()) s.toInt().toString() else s.toString()}X"
        val mp = mediaPlayer ?: return
        // When paused or unprepared, the new speed is applied by startInternal at the next start.
        if (!isPrepared || !mp.isPlaying) return
        try {
            mp.playbackParams = mp.playbackParams.setSpeed(s)
        } catch (e: Exception) {
            Log.e(TAG, "setPlaybackSpeed failed: $s", e)
        }
    }

    fun release() {
        // Clears all per-source state but keeps speed, callbacks, the compact binding and the
        // label texts. Calling it twice has the same effect as once.
        loadFailureToast?.cancel()
        loadFailureToast = null
        updatePlaybackScreenProtection(false)
        stopPositionTimer()
        // reset can throw in some player states. It is wrapped so that release and the field
        // clearing below still run.
        try {
            mediaPlayer?.reset()
        } catch (_: Exception) {
        }
        mediaPlayer?.release()
        mediaPlayer = null
        lastLoadedPath = null
        failedAudioPath = null
        isPrepared = false
        pending = null
        playRequestedBeforeLoad = false
        removeCallbacks(loadWaitTimeout)
        cachedDurationMs = 0
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Frees the native player and stops the timer thread. A reattached view needs
        // setLocalAudioPath again.
        release()
    }

    /**
     * play says whether to start once prepared; a null seekMs leaves the position unchanged.
     */
    private data class PendingIntent(val play: Boolean, val seekMs: Int?)

    private val loadWaitTimeout = Runnable {
        /**
         * Acts only if still waiting with no player. If a source arrived, setLocalAudioPath has
         * already removed this callback.
         */
        if (playRequestedBeforeLoad && mediaPlayer == null) {
            setPlayRequestedBeforeLoad(false)
            showLoadFailedToast()
        }
    }

    /**
     * Here the compact slot gets the position, unlike showDurationText, which passes the duration.
     */
    private fun showCurrentPositionText(positionMs: Int) {
        binding.audioDuration.text = if (showsElapsedAndTotal) {
            "${formatMs(positionMs)} / ${formatMs(effectiveDurationMs())}"
        } else {
            formatMs(positionMs)
        }
        binding.audioPlaybackTimes.text = binding.audioDuration.text
        syncCompactTime(positionMs)
    }

    /**
     * The default is evaluated on each call: 0 after completion, otherwise the current position.
     * In total-only mode, positionMs is not shown at all.
     */
    private fun showDurationText(positionMs: Int = if (playbackCompleted) 0 else currentPositionMs()) {
        val d = effectiveDurationMs()
        binding.audioDuration.text = if (showsElapsedAndTotal) {
            "${formatMs(positionMs)} / ${formatMs(d)}"
        } else {
            formatMs(d)
        }
        binding.audioPlaybackTimes.text = binding.audioDuration.text
        syncCompactTime(d)
    }

    private fun formatMs(ms: Int): String =
        DurationFormatter.format(ms.coerceAtLeast(0).toLong()) ?: "00:00"

    private fun syncCompactTime(ms: Int) {
        val t = binding.audioCompactTime
        t.text = if (compactMode) formatMs(ms) else ""
        syncCompactTransport()
    }

    companion object {
        private const val TAG = "FigRecordingAudioPlayer"
        /**
         * How long a play tap waits for a source before giving up with the failure toast.
         */
        private const val LOAD_WAIT_TIMEOUT_MS = 20_000L
    }
}
