/*
 * Measures recording time with paused spans left out, and reports it as MM:SS text plus
 * milliseconds. start and resume each launch a coroutine on Dispatchers.Default. Every 100 ms it
 * computes now minus startTime minus totalPausedTime and posts the result to timeUpdateListener on
 * the main thread. pause cancels that coroutine and records when it paused; resume later adds the
 * gap to totalPausedTime. Unless skipLimitCheck is set, the loop stops itself at six hours and
 * calls sessionLimitListener.
 */
package com.bravavio.aiows.android.trans

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recording timer for tracking elapsed time during audio recording sessions.
 */
class RecordingTimer(
    private val timeUpdateListener: (formattedTime: String, durationMs: Long) -> Unit,
    private val sessionLimitListener: (() -> Unit)? = null,
    private val skipLimitCheck: Boolean = false
) {

    private val scope = MainScope()
    private var job: Job? = null
    private var startTime: Long = 0
    private var pausedTime: Long = 0
    /**
     * Sum of all paused spans in ms. For example, with startTime 1000, pausing at 5000 and
     * resuming at 8000 adds 3000, so at 9000 the elapsed time is 5000.
     */
    private var totalPausedTime: Long = 0
    private var isRunning: Boolean = false
    /**
     * Set only when the loop reaches the session limit, and it makes resume return early until
     * stop or start clears it.
     */
    private var hasReachedLimit: Boolean = false

    // Session limit in seconds
    companion object {
        const val SESSION_LIMIT_SECONDS = 21600L // 6 hours
        const val SESSION_LIMIT_MS = SESSION_LIMIT_SECONDS * 1000
    }

    /**
     * Start the recording timer
     */
    fun start() {
        if (isRunning) return

        isRunning = true
        hasReachedLimit = false
        startTime = System.currentTimeMillis() - totalPausedTime

        job = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                delay(100)

                val currentTime = System.currentTimeMillis()
                val timeDiffInMs = currentTime - startTime - totalPausedTime
                val timeDiffInSeconds = timeDiffInMs / 1000

                // The listener runs on the main thread while the timing loop stays on Default.
                withContext(Dispatchers.Main) {
                    val formattedTime = formatTime(timeDiffInSeconds)
                    timeUpdateListener(formattedTime, timeDiffInMs)
                }

                // Check if we've reached the session limit (6 hours)
                if (!skipLimitCheck && timeDiffInSeconds >= SESSION_LIMIT_SECONDS) {
                    hasReachedLimit = true
                    // Records when the limit was hit, so getDurationInSeconds reports the capped
                    // duration after the loop ends.
                    pausedTime = currentTime
                    isRunning = false

                    withContext(Dispatchers.Main) {
                        sessionLimitListener?.invoke()
                    }
                    break
                }
            }
        }
    }

    /**
     * Pause the recording timer
     */
    fun pause() {
        if (!isRunning) return

        isRunning = false
        // Cancelling the job ends the loop at its next delay, and pausedTime marks where resume
        // starts measuring the gap.
        job?.cancel()
        pausedTime = System.currentTimeMillis()
    }

    /**
     * Stop the recording timer and reset all values
     */
    fun stop() {
        pause()
        startTime = 0
        pausedTime = 0
        totalPausedTime = 0
        hasReachedLimit = false
        // Sends a zero reading directly on the calling thread rather than through the main
        // dispatcher.
        timeUpdateListener("00:00", 0)
    }

    /**
     * Resume the recording timer from paused state
     */
    fun resume() {
        // Reads as (hasReachedLimit && !skipLimitCheck) || isRunning, so a timer that is running
        // or stopped by the limit ignores resume.
        if (hasReachedLimit && !skipLimitCheck || isRunning) return

        isRunning = true
        totalPausedTime += (System.currentTimeMillis() - pausedTime)

        job = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                delay(100)

                val currentTime = System.currentTimeMillis()
                val timeDiffInMs = currentTime - startTime - totalPausedTime
                val timeDiffInSeconds = timeDiffInMs / 1000

                withContext(Dispatchers.Main) {
                    val formattedTime = formatTime(timeDiffInSeconds)
                    timeUpdateListener(formattedTime, timeDiffInMs)
                }

                // Check if we've reached the session limit (6 hours)
                if (!skipLimitCheck && timeDiffInSeconds >= SESSION_LIMIT_SECONDS) {
                    hasReachedLimit = true
                    pausedTime = currentTime
                    isRunning = false

                    withContext(Dispatchers.Main) {
                        sessionLimitListener?.invoke()
                    }
                    break
                }
            }
        }
    }

    /**
     * Format time as MM:SS
     */
    private fun formatTime(seconds: Long): String {
        // Minutes are not wrapped into hours, so 3725 seconds gives 62:05 and the six-hour limit
        // shows 360:00.
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        return String.format(Locale.US, "%02d:%02d", minutes, remainingSeconds)
    }

    /**
     * Release resources and cancel any running coroutines
     */
    fun release() {
        pause()
        // Once the scope is cancelled, later start or resume calls launch coroutines whose loop
        // never runs.
        scope.cancel()
    }

    /**
     * Get the current duration in seconds
     */
    fun getDurationInSeconds(): Long {
        // While paused it measures up to pausedTime instead of now, and after stop every term is
        // zero, so it returns 0.
        return if (isRunning) {
            (System.currentTimeMillis() - startTime - totalPausedTime) / 1000
        } else {
            (pausedTime - startTime - totalPausedTime) / 1000
        }
    }
}
