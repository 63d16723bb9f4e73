/*
 * Drives the translation panel for one meeting by keeping a persisted TranslationControl, sending
 * intents to TranslationRemote and folding the returned snapshots back into that state. Every
 * state change goes through update, which saves to the checkpoint before publishing and calling
 * onChanged, and does nothing once isCurrent reports false. refresh and submit each claim a new
 * revision, so only the newest call's response is applied. busy is set only while submit runs, and
 * it turns away refresh, begin and retry until that call finishes.
 */
package com.bravavio.aiows.android.trans.translation

import java.util.UUID
import java.util.concurrent.CancellationException

class MeetingTranslationFlow(
    private val remote: TranslationRemote,
    private val checkpoint: TranslationCheckpoint = MemoryTranslationCheckpoint(),
    private val isCurrent: () -> Boolean = { true },
    private val onChanged: () -> Unit = {},
) {
    var state: TranslationControl = checkpoint.load()
        private set
    // Starts from the checkpoint's last snapshot; after that, only accept changes it, taking the
    // enabled flag of each remote result.
    var available: Boolean = state.latest?.enabled == true
        private set
    var busy: Boolean = false
        private set
    var error: Boolean = false
        private set

    // Bumped for every remote call so that responses to superseded calls are ignored.
    private var revision: Long = 0

    val shownJob: TranslationJob? get() = if (state.visible) state.latest?.job else null
    // A missing latest job counts as non-terminal, so an intent with a jobId and a null or
    // "running" job is still pending.
    val pending: Boolean get() = state.intent?.let { it.jobId == null || state.latest?.job?.status !in setOf("ready", "failed", "stale") } == true
    // Order matters: a local error outranks busy, and server stale or failed states outrank plain
    // pending.
    val notice: TranslationNotice get() = when {
        error -> TranslationNotice.FAILED
        busy -> TranslationNotice.PENDING
        state.latest?.job?.status == "stale" -> TranslationNotice.SOURCE_CHANGED
        state.latest?.job?.status == "failed" -> TranslationNotice.FAILED
        pending -> TranslationNotice.PENDING
        else -> TranslationNotice.NONE
    }
    // Compares against the source version saved in the checkpoint, not the in-memory state.
    val exportDefault: String? get() = state.lastFull?.takeIf {
        it.job?.status == "ready" && it.sourceVersion != null && it.sourceVersion == checkpoint.load().latest?.sourceVersion
    }?.job?.targetLanguage

    fun hide() {
        if (!isCurrent()) return
        update(state.copy(visible = false))
    }

    suspend fun refresh() {
        if (!isCurrent() || busy) return
        val request = revision + 1
        revision = request
        // The intent is captured before suspending so that the response is paired with the intent
        // that was actually sent.
        val current = state.intent
        try {
            val next = remote.read(current)
            if (isCurrent() && request == revision) accept(next, current)
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            if (isCurrent() && request == revision) error = true
        }
    }

    suspend fun begin(target: String) {
        if (!isCurrent() || busy || target !in TranslationLanguages.targets) return
        // Bumped even on the cached path, so any refresh still in flight is ignored.
        revision += 1
        val next = TranslationIntent(requestId = UUID.randomUUID().toString(), target = target)
        // Keys follow the targetLanguage_scope form that accept writes, so target "fr" looks up
        // "fr_all".
        val cached = checkpoint.load().cached["${target}_all"]?.takeIf {
            it.job?.status == "ready"
                && !it.sourceVersion.isNullOrBlank()
                && it.sourceVersion == checkpoint.load().latest?.sourceVersion
                && it.job.valid()
        }
        if (cached != null) {
            update(state.copy(visible = true, intent = next.copy(jobId = cached.job?.jobId), lastFull = cached, latest = cached))
            return
        }
        if (!available) {
            error = true
            return
        }
        // Clears the old job so its status doesn't show for the new intent, and submits only if
        // the save succeeded.
        if (!update(state.copy(visible = true, intent = next, latest = state.latest?.copy(job = null)))) return
        submit(next)
    }

    suspend fun retry() {
        if (!isCurrent() || busy || !available) return
        var current = state.intent ?: return
        // A job that is still pending or running is polled again rather than resubmitted.
        if (current.jobId != null && state.latest?.job?.status in setOf("pending", "running")) {
            refresh()
            return
        }
        // A finished job, such as a failed or stale one, needs a new requestId and no jobId, so a
        // fresh job is requested.
        if (current.jobId != null) current = current.copy(requestId = UUID.randomUUID().toString(), jobId = null)
        if (!update(state.copy(intent = current))) return
        submit(current)
    }

    private suspend fun submit(current: TranslationIntent) {
        val request = revision + 1
        revision = request
        busy = true
        error = false
        try {
            val next = remote.request(current)
            // The requestId check drops the response if the intent was replaced while the request
            // was in flight.
            if (isCurrent() && request == revision && state.intent?.requestId == current.requestId) accept(next, current)
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            if (isCurrent() && request == revision) error = true
        } finally {
            busy = false
        }
    }

    private fun accept(result: TranslationSnapshot, requested: TranslationIntent?) {
        val accepted = result.job
        // A violation throws IllegalArgumentException, which refresh and submit catch and record
        // as error.
        require(accepted == null || (accepted.valid() && !result.sourceVersion.isNullOrBlank()))
        require(accepted == null || requested == null || accepted.targetLanguage == requested.target && accepted.scope == requested.scope)
        available = result.enabled
        error = requested != null && accepted == null
        // The intent survives only if it is the one requested; it takes the returned jobId or
        // keeps its own.
        val matching = state.intent?.takeIf { it.requestId == requested?.requestId }
            ?.let { it.copy(jobId = accepted?.jobId ?: it.jobId) }
        update(state.copy(
            intent = matching,
            lastFull = if (accepted?.scope == "all" && accepted.status == "ready") result else state.lastFull,
            latest = result,
            cached = accepted?.let { state.cached + ("${it.targetLanguage}_${it.scope}" to result) } ?: state.cached,
        ))
    }

    suspend fun prepareExport(
        target: String,
        scope: String,
        intent: TranslationIntent,
    ): TranslationSnapshot {
        // Touches neither busy nor revision, and it only adds the result to the cache.
        check(isCurrent() && target == intent.target && scope == intent.scope)
        val result = remote.request(intent)
        check(isCurrent())
        val next = checkNotNull(result.job)
        require(next.valid() && !result.sourceVersion.isNullOrBlank() && next.targetLanguage == target && next.scope == scope)
        update(state.copy(cached = state.cached + ("${target}_${scope}" to result)))
        return result
    }

    private fun update(next: TranslationControl): Boolean {
        if (!isCurrent()) return false
        // An equal state counts as success, with no save and no notification.
        if (next == state) return true
        // Saving comes first, so a failed save leaves state unchanged and sets error.
        if (!checkpoint.save(next)) {
            error = true
            return false
        }
        state = next
        onChanged()
        return true
    }
}
