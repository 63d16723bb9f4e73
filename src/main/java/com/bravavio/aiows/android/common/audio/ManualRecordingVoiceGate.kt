/*
 * Decides whether manual recordings look empty of speech and, if so, asks the user to confirm
 * before going on. The check runs on the IO dispatcher: it sums file durations, asks
 * RecordingPrecheckPolicy whether that total is worth a voice scan, then scans every file. SHA-256
 * fingerprints are taken before and after the scan, and again after the user accepts, so a file
 * that changes in between raises IllegalStateException. The caller's checkingAccess callback runs
 * between steps and before each read chunk, together with coroutine cancellation checks, so a
 * throwing callback aborts the work.
 */
package com.bravavio.aiows.android.common.audio

import android.app.Activity
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.service.RecordingPrecheckPolicy
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object ManualRecordingVoiceGate {

    /**
     * Fingerprints stay empty on every early no-warning exit; confirm reads them only when warning
     * is true, which is when they were filled.
     */
    private data class Decision(
        val warning: Boolean,
        val fingerprints: List<String> = emptyList(),
    )

    suspend fun needsWarning(
        context: Context,
        paths: List<String>,
        checkingAccess: () -> Unit,
    ): Boolean = inspect(context, paths, checkingAccess).warning

    private suspend fun inspect(
        context: Context,
        paths: List<String>,
        checkingAccess: () -> Unit,
    ): Decision = withContext(Dispatchers.IO) {
        val coroutineContext = currentCoroutineContext()
        checkAccess(coroutineContext, checkingAccess)
        // An empty list, or any file whose duration is null, means no warning; the labelled return
        // leaves map at the first null without hashing anything.
        if (paths.isEmpty()) return@withContext Decision(warning = false)
        val durations = paths.map {
            RecordingContentInspector.durationMs(it) ?: return@withContext Decision(warning = false)
        }
        var total = 0L
        for (duration in durations) {
            // Saturate at Long.MAX_VALUE instead of overflowing.
            total = if (duration > Long.MAX_VALUE - total) Long.MAX_VALUE else total + duration
        }
        if (!RecordingPrecheckPolicy.shouldInspectVoice(total)) return@withContext Decision(warning = false)
        val before = fingerprints(paths) { checkAccess(coroutineContext, checkingAccess) }
        // all() stops at the first file that has speech or an incomplete or null result, so a
        // warning needs every file fully inspected with exactly 0 ms of speech.
        val noSpeech = paths.all { path ->
            val result = RecordingContentInspector.inspect(
                context,
                path,
                inspectShort = true,
            ) { checkAccess(coroutineContext, checkingAccess) }
            result != null && result.complete && result.speechMs == 0L
        }
        checkAccess(coroutineContext, checkingAccess)
        val after = fingerprints(paths) { checkAccess(coroutineContext, checkingAccess) }
        // Lists compare element by element in path order, so one changed file is enough to throw.
        check(before == after) { "Original recording changed during inspection" }
        Decision(warning = noSpeech, fingerprints = before)
    }

    suspend fun confirm(
        activity: Activity,
        owner: LifecycleOwner,
        paths: List<String>,
        checkingAccess: () -> Unit,
    ): Boolean {
        val decision = inspect(activity, paths, checkingAccess)
        if (!decision.warning) return true
        checkingAccess()
        val accepted = suspendCancellableCoroutine<Boolean> { continuation ->
            var observer: DefaultLifecycleObserver? = null
            var dialog: FigDialog? = null
            // The isActive guard lets a button click followed by the dismiss listener resume only
            // once, with the first value.
            fun finish(value: Boolean) {
                observer?.let { owner.lifecycle.removeObserver(it) }
                if (continuation.isActive) continuation.resume(value)
            }
            observer = object : DefaultLifecycleObserver {
                // If the owner is destroyed while the dialog is open, the pending answer becomes
                // false.
                override fun onDestroy(owner: LifecycleOwner) {
                    dialog?.dismiss()
                    if (continuation.isActive) continuation.resume(false)
                }
            }
            owner.lifecycle.addObserver(observer)
            dialog = FigDialog.Builder(activity)
                .setTitle(R.string.recording_manual_no_speech_title)
                .setMessage(R.string.recording_manual_no_speech_message)
                .setPrimaryAction(R.string.recording_manual_no_speech_continue) { finish(true) }
                .setSecondaryAction(R.string.cancel) { finish(false) }
                .setOnDismissListener { finish(false) }
                .show()
            // Cancellation can arrive off the main thread, so the dialog is dismissed through
            // runOnUiThread.
            continuation.invokeOnCancellation {
                activity.runOnUiThread { dialog?.dismiss() }
            }
        }
        // Only an accepted answer is re-hashed: files edited while the dialog was shown make
        // confirm throw instead of returning true.
        if (accepted) {
            withContext(Dispatchers.IO) {
                val coroutineContext = currentCoroutineContext()
                checkAccess(coroutineContext, checkingAccess)
                val confirmed = fingerprints(paths) { checkAccess(coroutineContext, checkingAccess) }
                check(decision.fingerprints == confirmed) {
                    "Original recording changed while awaiting confirmation"
                }
            }
        }
        return accepted
    }

    /**
     * Each file is streamed in 64 KiB chunks and becomes 64 lowercase hex characters, in the same
     * order as paths.
     */
    private fun fingerprints(
        paths: List<String>,
        checkingAccess: () -> Unit,
    ): List<String> = paths.map { path ->
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(File(path)).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                checkingAccess()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The context is captured inside withContext, so this plain function can still throw
     * CancellationException when that job is cancelled, before running the caller's check.
     */
    private fun checkAccess(
        context: CoroutineContext,
        checkingAccess: () -> Unit,
    ) {
        context.ensureActive()
        checkingAccess()
    }
}
