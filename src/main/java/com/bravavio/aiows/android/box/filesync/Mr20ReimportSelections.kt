/*
 * Keeps a per-owner list of manual MR20 re-import selections in one JSON file and keeps each
 * entry's member progress in line with the import task that carries those files. `register` stores
 * one selection per source group when a manual submission is accepted, with a blank task id.
 * `capture` binds or refreshes a selection once a task item for one of its keys shows up, and
 * `observeTask` refreshes every matching selection from a task snapshot. Each read-modify-write
 * runs under one in-process lock, and `write` replaces the whole file.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewEntry
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import java.io.File
import java.io.InputStreamReader
import java.util.UUID

/**
 * MR20 manual re-import selections.
 *
 * Each selection records the accepted manual request id, its member files and their import
 * progress, persisted per owner so it can be rebound to the import task carrying those files.
 */
internal object Mr20ReimportSelections {
    /**
     * `terminalFailure` marks a member that failed inside the part of the task already passed, and
     * `received` marks one whose task item reached DONE; both are recomputed by `updated`.
     */
    data class Member(val key: String, val terminalFailure: Boolean, val received: Boolean = false)
    data class Selection(
        val owner: String,
        val request: String,
        val taskId: String,
        val selectionId: String,
        val mac: String,
        val sessionKey: String,
        val members: List<Member>,
        val reimportEligible: Boolean = false,
        val sourceCardId: String? = null,
        val reimportScope: String? = null,
        val physicalKeys: List<String>? = null,
        val reviewRequestId: String? = null,
        val reviewKey: String? = null,
        val sourceManifest: String? = null,
        val sourceInstanceLocator: String? = null
    ) {
        /**
         * Needs an eligible selection, a non-empty `received` set holding only member keys, and
         * each member either received or terminally failed. Example: members a and b(failed),
         * received {a} gives true; received {a, c} gives false because c is not a member.
         */
        fun canFreeze(received: Set<String>): Boolean {
            if (!reimportEligible || members.isEmpty() || received.isEmpty()) return false
            if (received.any { key -> members.none { it.key == key } }) return false
            return members.all { it.key in received || it.terminalFailure }
        }

        /**
         * Prefers the review ledger's re-import request id and falls back to the stored request
         * id.
         */
        val logicalRequest: String get() = reviewRequestId ?: request
    }

    /**
     * Guards every read-modify-write of the store so that two callers in this process cannot drop
     * each other's appended entries.
     */
    private val lock = Any()
    private val gson = Gson()
    private fun file(context: Context): AtomicFile =
        AtomicFile(File(context.filesDir, "recording-reimport-selections-v1.json"))
    /**
     * Returns empty only when neither the base file nor its ".bak" sibling exists.
     * AtomicFile.openRead restores from the backup if the backup is present, and a parse error
     * propagates to the caller.
     */
    private fun read(context: Context): List<Selection> {
        val store = file(context)
        if (!store.baseFile.exists() && !File(store.baseFile.path + ".bak").exists()) return emptyList()
        return store.openRead().use { input ->
            gson.fromJson(InputStreamReader(input, Charsets.UTF_8), Array<Selection>::class.java).toList()
        }
    }
    /**
     * The new content is written to a fresh file and made current only by `finishWrite`. On any
     * exception `failWrite` discards it, and the failure is rethrown.
     */
    private fun write(context: Context, values: List<Selection>) {
        val store = file(context)
        val output = store.startWrite()
        try {
            output.write(gson.toJson(values).toByteArray(Charsets.UTF_8)); store.finishWrite(output)
        } catch (failure: Exception) { store.failWrite(output); throw failure }
    }
    /**
     * An accepted item with a non-blank manual selection id yields that id. An untouched item
     * (both fields null) in a MANUAL-origin task falls back to the task id. Anything else,
     * including an id that was rejected or is still undecided, yields null.
     */
    fun selectionId(task: ImportTask, key: String): String? {
        val item = task.fileByKey(key) ?: return null
        val selection = item.manualSelectionId
        return when {
            !selection.isNullOrBlank() && item.manualSelectionAccepted == true -> selection
            task.origin == SyncStartOrigin.MANUAL && selection == null && item.manualSelectionAccepted == null -> task.taskId
            else -> null
        }
    }
    /**
     * A missing source reference counts as "card". Owned-device sources must pass
     * OwnedReimportMembers.sameSource. For all other sources the card id, recording source, MAC
     * (case-insensitive) and session key must match, along with an equal segment key set.
     */
    fun samePhysicalSource(old: RecordingSessionRequest, hint: RecordingSessionRequest): Boolean {
        val oldSource = old.sourceReference ?: "card"
        val hintSource = hint.sourceReference ?: "card"
        if (oldSource != hintSource) return false
        if (old.sourceReference == "owned_device") {
            if (!OwnedReimportMembers.sameSource(old, hint)) return false
            val oldKeys = old.segments.map { it.deviceFileKey }.toSet()
            val hintKeys = hint.segments.map { it.deviceFileKey }.toSet()
            // legacy_file needs identical key sets; otherwise either set may contain the other, so
            // {a,b} matches a hint of {a}.
            return if (old.reimportScope == "legacy_file")
                oldKeys == hintKeys else oldKeys.containsAll(hintKeys) || hintKeys.containsAll(oldKeys)
        }
        if (
            old.sourceCardId != hint.sourceCardId || old.recordingSource != hint.recordingSource ||
            !old.deviceMac.equals(hint.deviceMac, ignoreCase = true) || old.sessionKey != hint.sessionKey
        ) return false
        val oldKeys = old.segments.map { it.deviceFileKey }.toSet()
        // An old request with no scope matches a hint of any scope.
        return oldKeys == hint.segments.map { it.deviceFileKey }.toSet() &&
            (old.reimportScope == hint.reimportScope || old.reimportScope == null)
    }
    /**
     * Keeps live ledger entries whose stored request carries a re-import id, has not been declared
     * discarded, and shares the hint's source. If exactly one of them is still open (not
     * completed, not approved, no confirmation), that one is returned. Otherwise the last entry
     * that is completed, approved or confirmed is returned.
     */
    private fun pending(context: Context, owner: String, hint: RecordingSessionRequest): LongRecordingReviewEntry? {
        val candidates = LongRecordingReviews.ledger(context).entries(owner).filter { entry ->
            val request = entry.sessionRequestJson?.let { gson.fromJson(it, RecordingSessionRequest::class.java) }
            !entry.discarded && !entry.retired && request?.reimportRequestId != null &&
                !PendingReimportDiscards.declared(context, owner, entry.key) && samePhysicalSource(request, hint)
        }
        return candidates.singleOrNull { !it.completed && !it.approved && it.confirmationRequestJson == null }
            ?: candidates.lastOrNull { it.confirmationRequestJson != null || it.approved || it.completed }
    }
    /**
     * Builds a grouping string from scope and source reference. Legacy scopes key on the single
     * segment's file key, so a request with zero or several segments puts "null" in that position.
     */
    private fun locator(request: RecordingSessionRequest?): String = when {
        request?.reimportScope == "legacy_file" &&
            request.sourceReference == "owned_device" ->
            "owned-legacy|${request.sourceLocator}|${request.segments.singleOrNull()?.deviceFileKey}"
        request?.reimportScope == "legacy_file" ->
            "legacy|${request.sourceCardId}|${request.segments.singleOrNull()?.deviceFileKey}"
        request?.sourceReference == "owned_device" ->
            "owned-whole|${request.sourceLocator}|${request.sessionKey}"
        else -> "whole|${request?.sourceCardId}|${request?.sessionKey}"
    }
    /**
     * For legacy_file sources, derives a name-based UUID from the lowercased selection, uppercased
     * MAC, locator or card id and key, so the same inputs always give the same id. Other scopes
     * defer to Mr20ExplicitReimports.requestID.
     */
    fun nonce(selection: String, key: String, source: RecordingSessionRequest?): String =
        if (source?.reimportScope == "legacy_file") UUID.nameUUIDFromBytes(
            "manual-reimport|${selection.lowercase()}|${source.deviceMac.uppercase()}|legacy_file|${
                if (source.sourceReference == "owned_device") source.sourceLocator else source.sourceCardId
            }|$key".toByteArray(Charsets.UTF_8)
        ).toString() else Mr20ExplicitReimports.requestID(selection, key)

    /**
     * Non-MR20 requests are ignored. Each source group becomes one selection with a blank task id,
     * which `capture` or `observeTask` later fills in.
     */
    fun register(context: Context, owner: String, submission: ManualImportSubmission) {
        val request = submission.request as? ManualImportRequest.Mr20 ?: return
        val keys = request.selection.files.map {
            SyncedDeviceFileStore.buildKey(submission.scope.normalizedMac, it.directory, it.name)
        }
        // Keys without a source hint are grouped by parsed session key, so files from one session
        // without hints share a selection.
        keys.groupBy { key ->
            val source = Mr20ExplicitReimports.sourceHint(context, owner, key)?.request
            if (source != null) locator(source) else "whole|${Mr20SessionFile.parse(key.substringAfterLast('/'))?.sessionKey}"
        }.values.forEach { group ->
            val first = group.first()
            val hint = Mr20ExplicitReimports.sourceHint(context, owner, first)
            val source = hint?.request
            // The group's first key decides the session, hint and review entry; the group is
            // skipped if that name does not parse or has no session key.
            val parsed = Mr20SessionFile.parse(first.substringAfterLast('/')) ?: return@forEach
            val session = parsed.sessionKey ?: return@forEach
            val reviewEntry = source?.let { pending(context, owner, it) }
            val reviewRequest = reviewEntry?.sessionRequestJson
                ?.let { gson.fromJson(it, RecordingSessionRequest::class.java) }
            // The stored request id is derived from the submission id and the first key, so a
            // repeat submission with the same first key maps onto the same entry.
            val logical = nonce(submission.requestId, first, source)
            // Eligible when the hint marks the source deleted or an explicit local candidate, or
            // when a pending review entry exists.
            val bound = Selection(
                owner, logical, "", submission.requestId, submission.scope.normalizedMac, session,
                group.map { Member(it, false) },
                hint?.deleted == true || hint?.explicitLocalCandidate == true || reviewEntry != null,
                source?.sourceCardId, source?.reimportScope,
                source?.segments?.map { it.deviceFileKey }, reviewRequest?.reimportRequestId, reviewEntry?.key,
                source?.let { gson.toJson(it) },
                hint?.sourceInstanceLocator
            )
            // An identical repeat is accepted; a conflicting member list fails instead of rebinding the request.
            synchronized(lock) {
                val current = read(context)
                val existing = current.singleOrNull {
                    it.owner == owner && it.selectionId == submission.requestId && it.request == bound.request
                }
                // A mismatched member key list (order included) makes `check` throw
                // IllegalStateException, and the file is left untouched.
                if (existing == null) write(context, current + bound)
                else check(existing.members.map { it.key } == bound.members.map { it.key })
            }
        }
    }
    /**
     * Returns null both when nothing matches and when several selections match.
     */
    fun forSelection(context: Context, owner: String, selectionId: String, key: String) = synchronized(lock) {
        read(context).filter { it.owner == owner && it.selectionId == selectionId && it.members.any { member -> member.key == key } }.singleOrNull()
    }
    /**
     * Rebuilds each member from the task item with the same key whose selection id still resolves
     * to this selection. A failure counts as terminal when its index lies before `currentIndex`,
     * or when the task is PARTIAL_DONE or PAUSED_EXHAUSTED. Example: a failed item at index 2 with
     * currentIndex 5 is terminal.
     */
    private fun updated(task: ImportTask, prior: Selection): Selection {
        val members = prior.members.map { oldMember ->
            val index = task.files.indexOfFirst {
                it.key(task.deviceMac) == oldMember.key && selectionId(task, oldMember.key) == prior.selectionId
            }
            // This `return` leaves `updated` itself, so a single member missing from the task
            // leaves the whole selection unchanged, task id included.
            val item = task.files.getOrNull(index) ?: return prior
            val failedInReceivedPrefix = item.state == ImportFileState.FAILED &&
                (index < task.currentIndex || task.phase in setOf(ImportTaskPhase.PARTIAL_DONE, ImportTaskPhase.PAUSED_EXHAUSTED))
            Member(oldMember.key, failedInReceivedPrefix, item.state == ImportFileState.DONE)
        }
        return prior.copy(taskId = task.taskId, members = members)
    }
    /**
     * Does nothing unless the key resolves to a selection id and a parsable session. It either
     * creates a selection from the task's files or refreshes the stored one.
     */
    fun capture(context: Context, owner: String, task: ImportTask, request: String, key: String) {
        val id = selectionId(task, key) ?: return
        val session = Mr20SessionFile.parse(key.substringAfterLast('/'))?.sessionKey ?: return
        val existing = forSelection(context, owner, id, key)
        if (existing == null) {
            val hint = Mr20ExplicitReimports.sourceHint(context, owner, key)
            val source = hint?.request
            val scope = locator(source)
            // Members are the task items with the same selection id and session and, when a source
            // hint exists, the same locator as the triggering key.
            val keys = task.files.filter { item ->
                val itemKey = item.key(task.deviceMac)
                selectionId(task, itemKey) == id && Mr20SessionFile.parse(item.recordingId)?.sessionKey == session &&
                    (source == null || locator(Mr20ExplicitReimports.sourceHint(context, owner, itemKey)?.request) == scope)
            }.map { Member(it.key(task.deviceMac), false) }
            val reviewEntry = source?.let { pending(context, owner, it) }
            val reviewRequest = reviewEntry?.sessionRequestJson
                ?.let { gson.fromJson(it, RecordingSessionRequest::class.java) }
            val selection = Selection(
                owner, request, task.taskId, id, task.deviceMac, session, keys,
                hint?.deleted == true || hint?.explicitLocalCandidate == true || reviewEntry != null,
                source?.sourceCardId, source?.reimportScope,
                source?.segments?.map { it.deviceFileKey }, reviewRequest?.reimportRequestId, reviewEntry?.key,
                source?.let { gson.toJson(it) },
                hint?.sourceInstanceLocator
            )
            synchronized(lock) {
                // Another capture may have stored this selection since the lookup above; if so,
                // refresh that one instead of appending a second copy.
                val current = read(context)
                val matches = current.filter {
                    it.owner == owner && it.selectionId == id && it.members.any { member -> member.key == key }
                }
                if (matches.isEmpty()) { write(context, current + updated(task, selection)); return }
                // Several stored matches leave the file untouched.
                val stored = matches.singleOrNull() ?: return
                // Throws when the stored selection belongs to another request or is already bound
                // to another task.
                check(stored.request == request && (stored.taskId.isBlank() || stored.taskId == task.taskId))
                write(context, current.map { if (it == stored) updated(task, stored) else it })
            }
            return
        }
        synchronized(lock) {
            check(existing.request == request && (existing.taskId.isBlank() || existing.taskId == task.taskId))
            // Matches by data-class equality, so an entry changed since the lookup above stays as
            // it is.
            write(context, read(context).map { if (it == existing) updated(task, existing) else it })
        }
    }
    /**
     * Refreshes every selection of this owner on the task's MAC that is unbound or bound to this
     * task. It reports true as soon as one matches, even when the refresh leaves the entry
     * unchanged, and writes the file only in that case.
     */
    fun observeTask(context: Context, owner: String, task: ImportTask): Boolean {
        var changed = false
        synchronized(lock) {
            val updated = read(context).map { selection ->
                if (selection.owner == owner && (selection.taskId.isBlank() || selection.taskId == task.taskId) &&
                    selection.mac.equals(task.deviceMac, ignoreCase = true)
                ) { changed = true; updated(task, selection) } else selection
            }
            if (changed) write(context, updated)
        }
        return changed
    }
    /**
     * Returns null when no entry matches and also when more than one does.
     */
    fun current(context: Context, owner: String, request: String, mac: String, session: String) = synchronized(lock) {
        read(context).filter {
            it.owner == owner && it.request == request && it.mac.equals(mac, ignoreCase = true) && it.sessionKey == session
        }.singleOrNull()
    }
    fun all(context: Context, owner: String) = synchronized(lock) { read(context).filter { it.owner == owner } }
    /**
     * Drops this owner's selections whose request id is in `deleted` but not in `remaining`; the
     * file is rewritten even when nothing is dropped.
     */
    fun removeDeletedBindings(context: Context, owner: String, deleted: Set<String>, remaining: Set<String>) =
        synchronized(lock) {
            write(context, read(context).filterNot {
                it.owner == owner && it.request in deleted && it.request !in remaining
            })
        }
    /**
     * Rewrites the file without any of this owner's selections and leaves other owners untouched.
     */
    fun clearOwner(context: Context, owner: String) = synchronized(lock) {
        write(context, read(context).filterNot { it.owner == owner })
    }
}
