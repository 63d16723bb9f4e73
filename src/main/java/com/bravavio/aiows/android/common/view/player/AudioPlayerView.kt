/*
 * Wraps one MediaPlayer in a compound layout that plays one local audio file at a time, with
 * play/pause, 5-second skips, a speed toggle and a seek bar. setLocalAudioPath resets the player
 * and starts asynchronous preparation. A play request made before preparation finishes is queued
 * through pendingPlay, and the prepared listener carries it out. The click handlers, the
 * MediaPlayer listeners and the progress timer all share the isPlaying, isPrepared and pendingPlay
 * flags. While playing, a Timer ticks every 500 ms and posts seek bar and clock updates to the UI
 * thread.
 */
package com.bravavio.aiows.android.common.view.player

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import java.io.File
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class AudioPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var seekBar: SeekBar
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvTotalTime: TextView
    private lateinit var tvPlayPause: ImageView
    private lateinit var tvFastRewind: ImageView
    private lateinit var tvFastForward: ImageView
    private lateinit var tvSpeed: TextView

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Can be true before preparation, when a play is only queued, so the button shows the playing
     * state at once.
     */
    private var isPlaying = false
    private var currentSpeed = 1.0f
    private var timer: Timer? = null
    private var isPrepared = false
    /**
     * Set only by play() before preparation. The prepared listener, pause, the error listener,
     * setLocalAudioPath and releasePlayer clear it.
     */
    private var pendingPlay = false

    init {
        initView(context)
        initMediaPlayer()
    }

    private fun initView(context: Context) {
        View.inflate(context, R.layout.audio_player_view, this)
        seekBar = findViewById(R.id.seekBar)
        tvCurrentTime = findViewById(R.id.tvCurrentTime)
        tvTotalTime = findViewById(R.id.tvTotalTime)
        tvPlayPause = findViewById(R.id.tvPlayPause)
        tvFastRewind = findViewById(R.id.tvFastRewind)
        tvFastForward = findViewById(R.id.tvFastForward)
        tvSpeed = findViewById(R.id.tvSpeed)

        ClickEffectUtils.playClickEffect(tvPlayPause)
        ClickEffectUtils.playClickEffect(tvFastRewind)
        ClickEffectUtils.playClickEffect(tvFastForward)
        ClickEffectUtils.playClickEffect(tvSpeed)

        tvPlayPause.setOnClickListener {
            if (isPlaying) pause() else play()
        }
        tvFastRewind.setOnClickListener { fastRewind() }
        tvFastForward.setOnClickListener { fastForward() }
        // Ignored while not playing. Speed cycles 1.0, 1.5, 2.0 and back to 1.0, because 2.0 + 0.5
        // = 2.5 exceeds the 2.0 limit and wraps.
        tvSpeed.setOnClickListener {
            if (!isPlaying) {
                return@setOnClickListener
            }
            currentSpeed = if (currentSpeed + 0.5f > 2.0f) {
                1.0f
            } else {
                currentSpeed + 0.5f
            }
            updateSpeedText()
            // The current playback params are read, given the new speed and assigned back.
            mediaPlayer?.playbackParams = mediaPlayer?.playbackParams?.setSpeed(currentSpeed)!!
        }

        // Stopping the timer on touch-down keeps ticks from moving the thumb during a drag.
        // Returning false lets the SeekBar still handle the touch itself.
        seekBar.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> stopUpdateProgress()
                MotionEvent.ACTION_UP -> {
                    val progress = seekBar.progress
                    val duration = mediaPlayer?.duration ?: 0
                    // Maps thumb position to milliseconds. With progress 30000, max 60000 and
                    // duration 60000, this gives 0.5 × 60000 = 30000 ms. With no player, duration
                    // is 0 and the seek target is 0.
                    val seekTime = (progress.toFloat() / seekBar.max.toFloat() * duration).toInt()
                    mediaPlayer?.seekTo(seekTime)
                    startUpdateProgress()
                }
            }
            false
        }
    }

    private fun initMediaPlayer() {
        mediaPlayer = MediaPlayer().also {
            it.setOnPreparedListener { mp ->
                Log.d("AudioPlayerView", "MediaPlayer prepared successfully")
                isPrepared = true
                val duration = mp.duration
                Log.d("AudioPlayerView", "Audio duration: $duration ms")
                // The bar is measured in milliseconds, so progress and playback position use the
                // same units.
                seekBar.max = duration
                tvTotalTime.text = formatTime(duration)
                // Carries out a play request queued while preparing.
                if (pendingPlay) {
                    pendingPlay = false
                    // play() ignores the call while isPlaying is already set by the queued request
                    isPlaying = false
                    play()
                }
            }
            // On completion, flags and the timer are cleared and the thumb is parked at the end.
            it.setOnCompletionListener {
                isPlaying = false
                updatePlayPauseText()
                stopUpdateProgress()
                seekBar.progress = seekBar.max
            }
            // Returning false means Android reports the error as unhandled, so the completion
            // listener is also called.
            it.setOnErrorListener { _, what, extra ->
                Log.e("AudioPlayerView", "MediaPlayer error: what=$what, extra=$extra")
                isPrepared = false
                pendingPlay = false
                isPlaying = false
                updatePlayPauseText()
                stopUpdateProgress()
                Toast.makeText(context, R.string.play_error, Toast.LENGTH_SHORT).show()
                return@setOnErrorListener false
            }
        }
    }

    fun setLocalAudioPath(audioPath: String) {
        try {
            Log.d("AudioPlayerView", "Setting audio path: $audioPath")
            val file = File(audioPath)
            Log.d("AudioPlayerView", "File exists: ${file.exists()}")
            Log.d("AudioPlayerView", "File size: ${file.length()}")
            // reset returns the player to idle so a new data source can be set. The flags are
            // cleared so a queued play meant for the old file does not fire on the new one.
            mediaPlayer?.reset()
            isPrepared = false
            pendingPlay = false
            isPlaying = false
            updatePlayPauseText()
            mediaPlayer?.setDataSource(audioPath)
            // Returns immediately, and readiness arrives through the prepared listener. Failures
            // from setDataSource land in the catch below.
            mediaPlayer?.prepareAsync()
        } catch (e: Exception) {
            Log.e("AudioPlayerView", "Failed to set audio path: $audioPath", e)
            e.printStackTrace()
            Toast.makeText(context, R.string.play_error2, Toast.LENGTH_SHORT).show()
        }
    }

    fun play() {
        // A second call while playing, or while a play is queued, is ignored.
        if (mediaPlayer == null || isPlaying) {
            Log.w("AudioPlayerView", "Cannot play: mediaPlayer=$mediaPlayer, isPlaying=$isPlaying")
            return
        }
        // Before preparation, the request is only recorded and the button switches state.
        if (!isPrepared) {
            Log.d("AudioPlayerView", "Not prepared yet, queue pendingPlay")
            pendingPlay = true
            isPlaying = true
            updatePlayPauseText()
            return
        }
        try {
            Log.d("AudioPlayerView", "Starting playback")
            mediaPlayer?.start()
            isPlaying = true
            updatePlayPauseText()
            startUpdateProgress()
        } catch (e: Exception) {
            Log.e("AudioPlayerView", "Failed to start playback", e)
            Toast.makeText(
                context, context.getString(R.string.playback_failed_reason, e.message ?: ""),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun pause() {
        if (mediaPlayer == null) return
        // Before preparation there is nothing to pause on the player, so only a queued request is
        // cancelled.
        if (!isPrepared) {
            // Cancel pending play if not prepared yet
            if (pendingPlay || isPlaying) {
                pendingPlay = false
                isPlaying = false
                updatePlayPauseText()
            }
            return
        }
        if (isPlaying) {
            mediaPlayer?.pause()
            isPlaying = false
            updatePlayPauseText()
            stopUpdateProgress()
        }
    }

    fun releasePlayer() {
        stopUpdateProgress()
        isPrepared = false
        pendingPlay = false
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun fastRewind() {
        mediaPlayer?.let {
            // Skips back 5000 ms, clamped at 0. From 3200 ms it seeks to 0.
            var seekTime = it.currentPosition - 5000
            if (seekTime < 0) seekTime = 0
            it.seekTo(seekTime)
        }
    }

    private fun fastForward() {
        mediaPlayer?.let {
            // Skips ahead 5000 ms, clamped at the duration. At 58000 of 60000 it seeks to 60000.
            var seekTime = it.currentPosition + 5000
            if (seekTime > it.duration) seekTime = it.duration
            it.seekTo(seekTime)
        }
    }

    private fun updatePlayPauseText() {
        tvPlayPause.setImageResource(if (isPlaying) R.mipmap.ic_play_audio else R.mipmap.ic_pause_audio)
    }

    private fun updateSpeedText() {
        // Locale.US keeps the dot separator, so 1.5 shows as "1.5X".
        tvSpeed.text = String.format(Locale.US, "%.1fX", currentSpeed)
    }

    private fun formatTime(timeMs: Int): String {
        // Integer division drops partial seconds: 125400 ms becomes 125 s, shown as "02:05".
        // Minutes are not wrapped into hours, so 3725000 ms shows as "62:05".
        val totalSeconds = timeMs / 1000
        val minute = totalSeconds / 60
        val second = totalSeconds % 60
        return String.format(Locale.US, "%02d:%02d", minute, second)
    }

    private fun startUpdateProgress() {
        // Cancels any earlier timer so that only one timer ticks at a time.
        stopUpdateProgress()
        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                mediaPlayer?.let {
                    if (isPlaying) {
                        // TimerTask runs on the timer's own thread, so view updates are posted to
                        // the UI thread.
                        post {
                            // A posted update can run after a new path or a release. It is skipped
                            // when the player was replaced or is not prepared.
                            if (mediaPlayer !== it || !isPrepared) return@post
                            val currentPosition = it.currentPosition
                            seekBar.progress = currentPosition
                            tvCurrentTime.text = formatTime(currentPosition)
                            // Within one 500 ms tick of the end, the bar snaps to full.
                            if (currentPosition >= it.duration - 500) {
                                seekBar.progress = it.duration
                            }
                        }
                    }
                }
            }
        }, 0, 500)
    }

    private fun stopUpdateProgress() {
        // Stops future ticks. An update that is already posted may still run afterwards.
        timer?.cancel()
        timer = null
    }
}
