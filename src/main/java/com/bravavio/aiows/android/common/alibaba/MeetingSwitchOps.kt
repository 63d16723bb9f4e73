package com.bravavio.aiows.android.common.alibaba

import android.util.Log

import com.bravavio.aiows.android.common.alibaba.bean.MeetingJoinData
import com.bravavio.aiows.android.common.alibaba.bean.StopMeetingConfig

import io.reactivex.rxjava3.functions.Consumer

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import kotlin.coroutines.coroutineContext

/**
 * The steps of a realtime-meeting language switch, run against [AlibabaNui].
 * Steps that touch the native engine are gated by [mayTouchNative].
 */
class MeetingSwitchOps(private val nui: AlibabaNui) : RealtimeMeetingSwitch.Ops {

    /** Non-cancellable, URL/id non-blank or throws. */
    override suspend fun openMeeting(language: String): RealtimeMeeting {
        // Run non-cancellable so a join request already sent is not abandoned with its meeting
        // left open.
        val data: MeetingJoinData? = withContext(NonCancellable) { nui.requestMeetingJoin(language) }
        val url = data?.meetingJoinUrl
        val id = data?.taskId
        // A reply missing either the URL or the task id counts as no meeting at all.
        if (url.isNullOrBlank() || id.isNullOrBlank()) {
            throw IOException("start-realtime-meeting returned no meeting")
        }
        return RealtimeMeeting(joinUrl = url, taskId = id)
    }

    override fun closeMeeting(taskId: String) {
        // Fire-and-forget: the result and any error are only logged, never returned to the caller.
        nui.mViewModel
            .stopRealtimeMeeting(StopMeetingConfig(taskId, nui.recordingSessionId))
            .subscribe(
                Consumer { Log.i("AlibabaNui", "stopRealtimeMeeting done: $taskId") },
                Consumer<Throwable> { Log.w("AlibabaNui", "stopRealtimeMeeting failed: $taskId", it) }
            )
    }

    override suspend fun lockEngine(): Boolean {
        var waitedMs = 0L
        // The flag acts as a lock; losing the compare-and-set means another restart already holds
        // it.
        var lost = !nui.pendingRestart.compareAndSet(false, true)
        // Poll every 200 ms for up to 10 s while the engine is still needed.
        while (lost && engineStillNeeded() && waitedMs < 10_000L) {
            delay(200L)
            waitedMs += 200L
            lost = !nui.pendingRestart.compareAndSet(false, true)
        }
        // The engine may stop being needed while waiting, so a lock won just now is still refused
        // in that case.
        if (lost || !engineStillNeeded()) {
            // Only a lock this call actually took is given back, so a flag held by someone else is
            // never cleared here.
            if (!lost) unlockEngine()
            return false
        }
        return true
    }

    override fun unlockEngine() = nui.pendingRestart.set(false)

    /**
     * Starts the backup capture, stops the dialog and releases the engine.
     * Refuses to release if the native step is no longer allowed.
     */
    override suspend fun retireDialog(): Boolean {
        nui.startBackupCapture()
        nui.stopDialog()
        // Give in-flight callbacks from the old dialog time to finish before
        // the engine is released.
        delay(600)
        // Checked after the delay, since the engine may have been released or the scope cancelled
        // while waiting.
        if (!mayTouchNative()) return false
        nui.nuiInstance.release()
        return true
    }

    /** Runs on the main thread and cannot be cancelled. */
    override suspend fun adopt(meeting: RealtimeMeeting, language: String): Boolean =
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            if (!mayTouchNative()) return@withContext false
            nui.adoptMeeting(meeting, language, ::engineStillNeeded, ::continueTranscriptOnNewMeeting)
        }

    /**
     * Starts the transcript timeline of the new meeting, reports the switch,
     * and hands a running backup capture over to the new dialog.
     */
    private fun continueTranscriptOnNewMeeting() {
        // Frames dropped by the ring buffer are reported as a gap in the switch callback.
        val lostFrames = nui.ringBuffer.droppedFrames() > 0
        val unconsumed = nui.flushQueue.sumOf { it.size.toLong() } +
                nui.ringBuffer.bufferedBytes()
        // The new timeline starts at the audio already consumed: everything
        // captured minus what is still queued for replay (32 bytes per ms).
        val backlogMs = (nui.capturedPcmBytes.get() - unconsumed).coerceAtLeast(0L) / 32
        nui.transcriptTimeline.startNextMeeting(backlogMs)
        Log.i(
            "AlibabaNui",
            "language switch: ${unconsumed / 32}ms audio to replay, offset=$backlogMs" +
                    "ms lost=$lostFrames"
        )
        nui.mIAlibabaNuiResult?.onRealtimeMeetingSwitched(
            taskMeetingUrl = nui.currentTaskMeetingUrl,
            taskId = nui.activeTaskId,
            audioLost = lostFrames,
        )
        // Hand a running backup capture over to the new dialog on its next pull.
        if (nui.backupCaptureActive.get()) nui.takeOverFromBackupOnNextPull.set(true)
    }

    override suspend fun connect(): Boolean {
        if (!mayTouchNative()) return false
        // A failed reinitialize throws IllegalStateException rather than returning false.
        check(nui.reinitializeEngine(reason = "language switch")) {
            "NUI initialize failed after meeting switch"
        }
        // Checked again because reinitializing suspends, and the engine may be released or the
        // scope cancelled meanwhile.
        return mayTouchNative()
    }

    override suspend fun resumeDialog() {
        nui.openDialogAndUnlock(reason = "language switch")
    }

    /** Falls back to a full dialog restart. */
    override suspend fun recoverDialog() {
        nui.restartDialog()
    }

    /** Whether the session still needs the engine: not released and
     * recording state not 2. */
    private fun engineStillNeeded(): Boolean =
        !nui.released && nui.recordingState != 2

    /** Asks [NuiLifecycleGuard] whether a native step may run, given the
     * engine's release state and whether this coroutine is still active. */
    private suspend fun mayTouchNative(): Boolean = NuiLifecycleGuard.shouldProceedNativeStep(
        released = nui.released,
        coroutineActive = coroutineContext.isActive,
    )
}
