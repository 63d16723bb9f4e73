package com.bravavio.aiows.android.common.alibaba

import com.bravavio.aiows.android.trans.language.TranscribeLanguages
import retrofit2.HttpException
import java.util.concurrent.CancellationException

/**
 * Swaps the session's spoken language by opening a replacement meeting and handing the capture over to it.
 *
 * Opening the new meeting is the first step, so a failure there returns before the engine or the dialog
 * has been touched.
 */
class RealtimeMeetingSwitch(private val ops: Ops) {

    suspend fun switchTo(language: String, oldTaskId: String): Outcome {
        val meeting = try {
            ops.openMeeting(language)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return failureOf(e)
        }

        // Filled as the switch moves past each boundary. The close target follows the side that no longer
        // owns the microphone: it is the new meeting as long as the swap has not happened, and the old one
        // from the moment it did.
        var locked = false
        var retired = false
        var connecting = false
        try {
            if (!ops.lockEngine()) {
                return Outcome.Failed(retryable = true)
            }
            locked = true

            // Set before the call, so an exception thrown inside retireDialog still leads the
            // catch to recover the dialog.
            retired = true
            if (!ops.retireDialog()) {
                return Outcome.Stopped
            }

            if (!ops.adopt(meeting, language)) {
                return Outcome.Stopped
            }

            // Set before connect, so an exception from connect closes the old task and reports
            // Switched, while a false from adopt closes the new meeting.
            connecting = true
            if (!ops.connect()) {
                return Outcome.Stopped
            }

            // Resuming the dialog takes over the engine, so it is not unlocked separately.
            locked = false
            // If this throws, locked is already false, so the catch only recovers the dialog and
            // still reports Switched.
            ops.resumeDialog()
            return Outcome.Switched
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into an outcome; the finally block still
            // closes a meeting.
            throw e
        } catch (e: Exception) {
            if (locked) {
                ops.unlockEngine()
                locked = false
            }
            if (retired) ops.recoverDialog()
            // Once the new meeting was adopted the switch counts as done, even if a later step failed.
            return if (connecting) Outcome.Switched else Outcome.Failed(retryable = true)
        } finally {
            // Covers the Stopped returns taken after locking; the catch clears the flag after
            // unlocking, so the engine is never unlocked twice.
            if (locked) ops.unlockEngine()
            // Runs on every exit, including success, Stopped and cancellation; on success it
            // closes the old task.
            ops.closeMeeting(if (connecting) oldTaskId else meeting.taskId)
        }
    }

    private fun failureOf(error: Exception): Outcome = when {
        // Checked first, so a rejection is reported as Rejected even when it arrives as a 4xx
        // error. For example, 404 is not retryable, while 408 and 500 are.
        TranscribeLanguages.isRejected(error) -> Outcome.Rejected
        // Client errors other than a request timeout will not succeed on retry.
        error is HttpException && error.code() in 400..499 && error.code() != 408 -> Outcome.Failed(retryable = false)
        else -> Outcome.Failed(retryable = true)
    }

    /** The collaborators the switch drives. */
    interface Ops {
        suspend fun openMeeting(language: String): RealtimeMeeting

        fun closeMeeting(taskId: String)

        suspend fun lockEngine(): Boolean

        suspend fun retireDialog(): Boolean

        suspend fun adopt(meeting: RealtimeMeeting, language: String): Boolean

        suspend fun connect(): Boolean

        fun unlockEngine()

        suspend fun resumeDialog()

        suspend fun recoverDialog()
    }

    sealed interface Outcome {
        /** The swap went through; the meeting now carries the requested language. */
        object Switched : Outcome

        /** The server rejected the requested language. */
        object Rejected : Outcome

        /** A step of the switch reported that it could not go on. */
        object Stopped : Outcome

        data class Failed(val retryable: Boolean) : Outcome
    }
}
