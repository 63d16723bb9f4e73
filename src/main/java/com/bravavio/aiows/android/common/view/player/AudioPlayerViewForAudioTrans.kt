/*
 * Wraps one MediaPlayer in a ConstraintLayout with a seek bar, time labels and play, rewind,
 * forward and speed buttons, and reports changes to the host through three optional lambdas. A
 * caller loads a file with setLocalAudioPath, which prepares asynchronously; the prepared listener
 * then sets the seek bar's max to the duration in milliseconds and either hands a pending play
 * request to play() or starts the progress timer. isPlaying, isPrepared and pendingPlay are the
 * shared state that play, pause, reset and the player callbacks read and update, so a play issued
 * before preparation is recorded rather than started. While playing, a Timer ticks every 500 ms
 * and posts position updates to the main thread. releasePlayer frees the player and nulls it,
 * after which the mediaPlayer?.let guards skip all player work.
 */
package com.bravavio.aiows.android.common.view.player

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.ClickEffectUtils

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class AudioPlayerViewForAudioTrans @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var seekBar: SeekBar
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvTotalTime: TextView
    private lateinit var tvPlayPause: ImageView
    private lateinit var tvFastRewind: ImageView
    private lateinit var tvFastForward: ImageView
    private lateinit var tvSpeed: TextView

    /**
     * Null only after releasePlayer; it is created once in init and reused across sources through
     * reset().
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Tracks the UI's view of playback, so it can be true while a play request is still pending on
     * preparation.
     */
    private var isPlaying = false
    private var timer: Timer? = null
    private var currentSpeed = 1.0f

    // 状态标志：是否已准备就绪
    private var isPrepared = false
    // 待处理的播放请求（等待准备完成）
    private var pendingPlay = false

    // 回调接口
    // 播放进度更新回调
    var onPlaybackPositionUpdateListener: ((Int) -> Unit)? = null

    // 播放/暂停状态变化回调
    var onPlaybackStateChangeListener: ((Boolean) -> Unit)? = null

    // 错误回调
    var onErrorListener: (() -> Unit)? = null

    /**
     * Views are inflated first because the player callbacks write to seekBar and the time labels.
     */
    init {
        initView(context)
        initMediaPlayer()
    }

    private fun initView(context: Context) {
        View.inflate(context, R.layout.audio_player_view, this)

        // 初始化控件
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
            if (isPlaying) {
                pause()
            } else {
                play()
            }
        }

        tvFastRewind.setOnClickListener {
            fastRewind()
        }

        tvFastForward.setOnClickListener {
            fastForward()
        }

        // The speed only changes while playing and cycles 1.0, 1.5, 2.0, then 2.5 exceeds 2.0 and
        // wraps back to 1.0.
        tvSpeed.setOnClickListener {
            if (isPlaying) {
                currentSpeed += 0.5f
                if (currentSpeed > 2.0f) {
                    currentSpeed = 1.0f
                }
                updateSpeedText()
                // 设置新的播放速度
                mediaPlayer?.let {
                    it.playbackParams = it.playbackParams.setSpeed(currentSpeed)
                }
            }
        }

        // 进度条滑动监听
        seekBar.setOnTouchListener { _, event ->
            when (event.action) {
                // Pausing the timer during a drag stops it from overwriting the thumb position the
                // user is moving.
                MotionEvent.ACTION_DOWN -> {
                    stopUpdateProgress()
                }
                MotionEvent.ACTION_UP -> {
                    val progress = seekBar.progress
                    val totalDuration = mediaPlayer?.duration ?: 0
                    // Maps the thumb back to milliseconds; once prepared, max equals the duration,
                    // so for max 60000, progress 30000 and duration 60000 this gives 30000.
                    val seekPosition = (progress.toFloat() / seekBar.max * totalDuration).toInt()
                    mediaPlayer?.seekTo(seekPosition)
                    startUpdateProgress()
                }
            }
            // Returning false leaves the event unconsumed, so the SeekBar still handles the drag
            // itself.
            false
        }
    }

    private fun initMediaPlayer() {
        mediaPlayer = MediaPlayer().apply {
            // Fires on the main thread after prepareAsync; only from here on may start, pause and
            // seek act on the player.
            setOnPreparedListener {
                isPrepared = true
                // 设置总时长到进度条
                val totalDuration = duration
                seekBar.max = totalDuration
                // 显示总时长
                tvTotalTime.text = formatTime(totalDuration)

                // 如果有待处理的播放请求，开始播放
                if (pendingPlay) {
                    pendingPlay = false
                    play()
                } else {
                    // 开始更新进度
                    startUpdateProgress()
                }
            }

            // Pins the bar to max so the end state shows a full bar even if the last timer tick
            // fell short.
            setOnCompletionListener {
                this@AudioPlayerViewForAudioTrans.isPlaying = false
                updatePlayPauseText()
                stopUpdateProgress()
                seekBar.progress = seekBar.max
                notifyPlaybackStateChange(false)
            }

            // Clears every state flag so that a later play() waits for a new setLocalAudioPath to
            // prepare again.
            setOnErrorListener { mp, what, extra ->
                Toast.makeText(context, R.string.play_error, Toast.LENGTH_SHORT).show()
                isPrepared = false
                pendingPlay = false
                this@AudioPlayerViewForAudioTrans.isPlaying = false
                updatePlayPauseText()
                stopUpdateProgress()
                notifyPlaybackStateChange(false)
                // 调用错误回调
                onErrorListener?.invoke()
                // Returning false marks the error as unhandled, which makes MediaPlayer also
                // invoke the completion listener.
                false
            }
        }
    }

    // 设置本地音频路径
    fun setLocalAudioPath(audioPath: String) {
        try {
            // reset() returns the player to its idle state, which setDataSource requires; the
            // flags are cleared so an old pending play does not carry over.
            mediaPlayer?.reset()
            isPrepared = false
            pendingPlay = false
            mediaPlayer?.setDataSource(audioPath)
            mediaPlayer?.prepareAsync() // 异步准备
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, R.string.play_error2, Toast.LENGTH_SHORT).show()
            isPrepared = false
            pendingPlay = false
        }
    }

    /**
     * Does nothing if already playing; before preparation it only marks the request as pending and
     * shows the playing state.
     */
    fun play() {
        mediaPlayer?.let {
            if (!isPlaying) {
                if (!isPrepared) {
                    // 未准备就绪，标记待处理请求
                    pendingPlay = true
                    isPlaying = true
                    updatePlayPauseText()
                    notifyPlaybackStateChange(true)
                    return
                }

                it.start()
                isPlaying = true
                updatePlayPauseText()
                startUpdateProgress()
                notifyPlaybackStateChange(true)
            }
        }
    }

    fun pause() {
        mediaPlayer?.let {
            // Before preparation there is nothing to pause in the player, so only a pending
            // request and the shown state are cancelled.
            if (!isPrepared) {
                if (pendingPlay || isPlaying) {
                    pendingPlay = false
                    isPlaying = false
                    updatePlayPauseText()
                    notifyPlaybackStateChange(false)
                }
                return
            }

            if (isPlaying) {
                it.pause()
                isPlaying = false
                updatePlayPauseText()
                stopUpdateProgress()
                notifyPlaybackStateChange(false)
            }
        }
    }

    /**
     * Stops the timer first so no tick is posted for a player that is being released.
     */
    fun releasePlayer() {
        stopUpdateProgress()
        mediaPlayer?.release()
        mediaPlayer = null
        isPrepared = false
        pendingPlay = false
    }

    /**
     * Calls pause() while isPrepared still holds its old value, so a prepared player is really
     * paused before it is stopped.
     */
    fun reset() {
        pause()
        seekBar.progress = 0
        tvCurrentTime.text = context.getString(R.string.time_zero_ms)
        tvTotalTime.text = context.getString(R.string.time_zero_ms)
        currentSpeed = 1.0f
        updateSpeedText()
        // Stops and prepares the loaded source again, so a later play() starts once it is ready.
        if (isPrepared) {
            mediaPlayer?.stop()
            mediaPlayer?.prepareAsync()
        }
        // Cleared after the re-prepare call so play() defers until the prepared listener sets it
        // again.
        isPrepared = false
    }

    // 跳转到指定位置
    fun seekTo(positionMs: Int) {
        mediaPlayer?.let {
            // Positions past the duration are ignored rather than clamped.
            if (it.duration >= positionMs) {
                it.seekTo(positionMs)
            }
        }
    }

    // 获取当前播放位置
    fun getCurrentPosition(): Int {
        return mediaPlayer?.currentPosition ?: 0
    }

    // 检查是否已准备就绪
    fun isPrepared(): Boolean {
        return isPrepared
    }

    /**
     * Steps back 5 seconds, never below 0: at 3000 ms the target becomes 0.
     */
    private fun fastRewind() {
        mediaPlayer?.let {
            val currentPosition = it.currentPosition
            val newPosition = (currentPosition - 5000).coerceAtLeast(0)
            it.seekTo(newPosition)
        }
    }

    private fun fastForward() {
        mediaPlayer?.let {
            val currentPosition = it.currentPosition
            val duration = it.duration
            // Clamped to the duration: at 58000 ms of 60000 the target 63000 becomes 60000.
            val newPosition = (currentPosition + 5000).coerceAtMost(duration)
            it.seekTo(newPosition)
        }
    }

    private fun updatePlayPauseText() {
        tvPlayPause.setImageResource(if (isPlaying) R.mipmap.ic_play_audio else R.mipmap.ic_pause_audio)
    }

    /**
     * Formats with one decimal and Locale.US, so 1.5 always shows as "1.5X" with a dot.
     */
    private fun updateSpeedText() {
        tvSpeed.text = String.format(Locale.US, "%.1fX", currentSpeed)
    }

    /**
     * Truncates to whole seconds: 125999 ms gives 125 s, shown as "02:05"; minutes keep growing
     * past 59.
     */
    private fun formatTime(timeMs: Int): String {
        val totalSeconds = timeMs / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }

    private fun startUpdateProgress() {
        // Cancels any running timer first so repeated calls never leave two timers ticking.
        stopUpdateProgress()
        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                mediaPlayer?.let {
                    if (isPlaying) {
                        // TimerTask runs on a background thread, so view and player reads are
                        // posted to the main looper.
                        Handler(Looper.getMainLooper()).post {
                            // The check drops a posted tick if the player was released or
                            // replaced, or is unprepared, by the time it runs.
                            if (mediaPlayer !== it || !isPrepared) return@post
                            val currentPosition = it.currentPosition
                            seekBar.progress = currentPosition
                            tvCurrentTime.text = formatTime(currentPosition)

                            // 接近结束时将进度条置满
                            if (currentPosition >= it.duration - 500) {
                                // Within 500 ms of the end, one tick period, the bar is filled
                                // since the next tick may come after completion.
                                seekBar.progress = it.duration
                            }

                            // 通知进度更新
                            notifyPlaybackPositionUpdate(currentPosition)
                        }
                    }
                }
            }
        }, 0, 500) // 每500毫秒更新一次
    }

    /**
     * A cancelled Timer cannot be rescheduled, so it is dropped and startUpdateProgress makes a
     * new one.
     */
    private fun stopUpdateProgress() {
        timer?.cancel()
        timer = null
    }

    // 通知播放位置更新
    private fun notifyPlaybackPositionUpdate(position: Int) {
        onPlaybackPositionUpdateListener?.invoke(position)
    }

    // 通知播放状态变化
    private fun notifyPlaybackStateChange(isPlaying: Boolean) {
        onPlaybackStateChangeListener?.invoke(isPlaying)
    }
}
