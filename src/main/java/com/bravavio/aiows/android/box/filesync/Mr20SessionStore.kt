/*
 * Keeps one JSON record per MR20 recording session on disk, in an AtomicFile named by a SHA-256
 * digest of owner, MAC and session key. Device events drive the record forward: a requested and
 * acknowledged clock sync plus the first observed file form an in-memory active recording.
 * Stopping that recording writes a stopped entry, and a later directory listing that shows every
 * segment adds a manifest request. Submission, target pinning, time receipts and the
 * time-correction queue then read and rewrite the same entry. Every public method runs under one
 * lock, and writes given an account token finish only while the account epoch gate still accepts
 * that token.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.DeviceBindingStateStore
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.clock.DeviceClockContext
import com.bravavio.aiows.android.box.device.clock.DeviceClockStore
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionResult
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRtc
import com.bravavio.aiows.android.common.network.bean.RecordingSessionSegment
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.Locale
import java.util.PriorityQueue
import kotlin.math.max

object Mr20SessionStore {
    /**
     * The single pending clock sync, held in memory only. A new request replaces it, and the
     * acknowledged and confirmed flags are only ever raised by the two matching methods below.
     */
    private data class Clock(
        val owner: String,
        val mac: String,
        val connection: String,
        val rtc: String,
        val zone: String,
        val confirmed: Boolean,
        val evidence: DeviceClockContext?,
        val acknowledged: Boolean = false
    )

    /**
     * Persisted session state, serialized by Gson. Fields fill in stage by stage: the stop file
     * and time at stop, the request once the listing is complete, then target, receipts and
     * correction state. The legacy flag marks entries made without a stop record, which
     * recordStopped and observeDirectory leave untouched.
     */
    data class Entry(
        val owner: String,
        val mac: String,
        val sessionKey: String,
        val stoppedFile: String? = null,
        val stoppedAt: Long? = null,
        val request: RecordingSessionRequest? = null,
        val result: RecordingSessionResult? = null,
        val legacy: Boolean = false,
        val errorCode: String? = null,
        val timeZone: String? = null,
        val automaticDeletionCopies: Map<String, Mr20AutomaticDeletionCopy>? = null,
        val origin: Mr20RecordingOrigin? = null,
        val timeCorrection: Mr20TimeCorrectionState? = null,
        val submissionEnvironment: String? = null,
        val timeCorrectionReceipt: RecordingSessionResult? = null,
        val receivedSubmissionRequest: RecordingSessionRequest? = null,
        val receivedSubmissionEvidence: Map<String, Mr20PlayableLossAcceptance>? = null
    )

    /**
     * The recording in progress between observeFile and observeStop; account is the epoch token
     * captured when the file was seen, and it is checked again at stop.
     */
    private data class Active(
        val owner: String,
        val mac: String,
        val connection: String,
        val name: String,
        val timeZone: String?,
        val origin: Mr20RecordingOrigin?,
        val account: AccountEpochToken
    )

    private val gson = Gson()
    private val lock = Any()
    /**
     * Directory listings merged across calls, keyed by owner, device and epochs; cleared on every
     * recorded stop and by clearAll.
     */
    private val catalogEvidence = Mr20SessionCatalogEvidence()
    /**
     * These two fields are not persisted, so a restarted process starts with no active recording
     * and no pending clock.
     */
    private var active: Active? = null
    private var clock: Clock? = null

    fun clockRequested(
        context: Context,
        mac: String,
        connection: String,
        rtc: String,
        zone: String,
        evidence: DeviceClockContext? = null
    ) {
        synchronized(lock) {
            // When the account gate is not open the owner is null and the pending clock is cleared
            // instead of replaced.
            clock = owner(context)?.let { owner ->
                Clock(owner, mac, connection, rtc, zone, false, evidence)
            }
        }
    }

    /**
     * Returns Unit when a matching clock was updated and null otherwise, so callers can tell
     * whether the acknowledgement applied.
     */
    fun clockAcknowledged(context: Context, mac: String, connection: String, clockSyncId: String): Unit? =
        synchronized(lock) {
            matchingClock(context, mac, connection, clockSyncId)?.let { clock = it.copy(acknowledged = true) }
        }

    /**
     * Confirming also sets acknowledged, so a confirmed clock passes the acknowledged check in
     * observeFile.
     */
    fun clockConfirmed(context: Context, mac: String, connection: String, clockSyncId: String): Unit? =
        synchronized(lock) {
            matchingClock(context, mac, connection, clockSyncId)?.let {
                clock = it.copy(confirmed = true, acknowledged = true)
            }
        }

    /**
     * Every field must match, including the sync id carried in the evidence; a clock requested
     * without evidence has no sync id and so can never be acknowledged or confirmed.
     */
    private fun matchingClock(context: Context, mac: String, connection: String, clockSyncId: String) =
        clock?.takeIf {
            it.owner == owner(context) &&
                it.mac == mac && it.connection == connection && it.evidence?.request?.clock_sync_id == clockSyncId
        }

    /**
     * Yields the owner fingerprint only while the gate state is OPEN; the null it returns
     * otherwise turns most entry points into no-ops.
     */
    fun owner(context: Context): String? = with(AccountEpochGates.get(context).snapshot()) {
        ownerFingerprint.takeIf { state == AccountEpochGate.State.OPEN }
    }

    /**
     * Replaces any previous active recording without recording it as stopped. An unparseable name
     * returns before the replacement, so the earlier active recording stays.
     */
    fun observeFile(context: Context, mac: String, connection: String, name: String) {
        synchronized(lock) {
            val owner = owner(context) ?: return
            val epochToken = AccountEpochGates.get(context).capture(owner) ?: return
            val file = Mr20SessionFile.parse(name) ?: return
            // The clock only counts if it was acknowledged for this owner, device and connection,
            // its evidence token (if any) is still valid, and the file's rtc is not earlier than
            // the clock's rtc. Both rtc values are strings, so this comparison is lexicographic.
            val confirmedClock = clock?.takeIf {
                it.acknowledged && it.owner == owner && it.mac == mac && it.connection == connection &&
                    file.rtc >= it.rtc &&
                    (it.evidence == null || AccountEpochGates.get(context)
                        .isTokenValid(it.evidence.identity.account))
                }
            // An origin is captured even without a usable clock; the clock only adds its sync id
            // to the origin.
            val origin = captureOrigin(context, owner, mac, confirmedClock?.evidence)
            // Only a confirmed clock supplies the time zone; an acknowledged but unconfirmed clock
            // still feeds its evidence into the origin.
            active = Active(
                owner,
                mac,
                connection,
                name,
                confirmedClock?.takeIf { it.confirmed }?.zone,
                origin,
                epochToken
            )
        }
    }

    fun observeStop(context: Context, mac: String, connection: String) {
        synchronized(lock) {
            // Active is cleared before the checks, so a stop always ends tracking, even when the
            // owner, device or token no longer match and nothing is written.
            val value = active ?: return
            active = null
            if (owner(context) == value.owner && value.mac == mac && value.connection == connection &&
                AccountEpochGates.get(context).isTokenValid(value.account)
            ) {
                // The stop time is the phone's wall clock at the moment the stop is observed.
                recordStopped(
                    context,
                    value.owner,
                    mac,
                    value.name,
                    System.currentTimeMillis(),
                    value.timeZone,
                    value.origin,
                    value.account
                )
            }
        }
    }

    fun recordStopped(
        context: Context,
        owner: String,
        mac: String,
        name: String,
        stoppedAt: Long,
        timeZone: String? = null,
        origin: Mr20RecordingOrigin? = null,
        account: AccountEpochToken? = null
    ) {
        synchronized(lock) {
            // An unparseable name throws IllegalArgumentException here rather than returning.
            val file = requireNotNull(Mr20SessionFile.parse(name))
            val current = read(context, owner, mac, file.sessionKey)
            // A stop never overwrites an entry that already has a request or is legacy; a
            // stop-only entry is replaced with the new stop time and file.
            if (current?.request != null || current?.legacy == true) return
            // Every merged listing is dropped, for all sessions, whenever a stop is recorded.
            catalogEvidence.clear()
            // Without a token the write is unguarded; with one, it finishes only if the token is
            // still current when the file is committed.
            commitWrite(
                context,
                Entry(
                    owner,
                    mac,
                    file.sessionKey,
                    name,
                    stoppedAt,
                    timeZone = timeZone,
                    origin = origin
                ),
                account?.let { accountCommit(context, it) }
            )
        }
    }

    /**
     * Returns true if at least one entry was rewritten and read back intact. completeDirectories
     * defaults to every directory that appears in files.
     */
    fun observeDirectory(
        context: Context,
        owner: String,
        mac: String,
        files: List<DeviceCatalogFile>,
        observedAt: Long,
        scope: Mr20CatalogScope? = null,
        completeDirectories: Set<String> = files.mapTo(linkedSetOf()) { it.directory }
    ): Boolean = synchronized(lock) {
        var account: AccountEpochToken? = null
        // A scoped listing must belong to the current account generation, the same MAC ignoring
        // case, and the open owner; otherwise nothing is touched and false is returned.
        if (scope != null) {
            if (scope.accountEpoch != AccountEpochGates.get(context).snapshot().generation ||
                !scope.device.normalizedMac.equals(mac, ignoreCase = true) ||
                owner(context) != owner
            ) {
                return false
            }
            account = AccountEpochGates.get(context).capture(owner) ?: return false
        }
        // The merge key includes both epochs, so listings from different account or session epochs
        // never combine. A null merge result aborts the whole call, and unscoped calls use the
        // files as given.
        val observed = scope?.let {
            catalogEvidence.merge(
                "$owner/${mac.uppercase(Locale.ROOT)}/${it.accountEpoch}/${it.sessionEpoch}",
                completeDirectories,
                files,
                observedAt
            ) ?: return false
        } ?: files
        var changed = false
        // Groups files by parsed session key; names that don't parse fall into a null group that
        // is skipped.
        observed.groupBy { Mr20SessionFile.parse(it.name)?.sessionKey }.forEach { (key, group) ->
                if (key == null) return@forEach
                val current = read(context, owner, mac, key)
                // Only non-legacy, request-less entries with a stop time no later than the listing
                // are built. For example, stoppedAt 5000 with observedAt 4000 is skipped, because
                // that listing predates the stop.
                if (current == null || current.legacy || current.request != null ||
                    current.stoppedAt == null || current.stoppedAt > observedAt
                ) return@forEach
                current.stoppedFile ?: return@forEach
                val stopped = Mr20SessionFile.parse(current.stoppedFile) ?: return@forEach
                // Scoped listings must also show these directories observed after the stop;
                // unscoped calls skip this check.
                if (!catalogEvidence.observedAfter(
                        group.mapTo(linkedSetOf()) { it.directory },
                        current.stoppedAt
                    ) && scope != null
                ) return@forEach
                // The stopped file's sequence is treated as the last index, so a stop file with
                // sequence 3 needs exactly 4 files. Only the count is checked, not which sequences
                // are present.
                if (group.size != stopped.sequence + 1) return@forEach
                val segments = group.map {
                    val file = Mr20SessionFile.parse(it.name) ?: return@forEach
                    // The name gains exactly one .mp3 suffix, so "a" and "a.mp3" both become
                    // "a.mp3"; toInt truncates the duration to whole seconds.
                    RecordingSessionSegment(
                        file.sequence,
                        SyncedDeviceFileStore.buildKey(mac, it.directory, it.name),
                        it.name.removeSuffix(".mp3") + ".mp3",
                        it.timeSeconds.toInt(),
                        it.sizeBytes
                    )
                }
                // Clock history is read only for sessions with an origin, and a failed read falls
                // back to an empty history.
                val history = current.origin?.let {
                    runCatching {
                        DeviceClockStore.get(context).journal.history(owner)
                    }.getOrDefault(emptyList())
                } ?: emptyList()
                val commit = Mr20TimeEvidence.resolve(
                    owner,
                    mac,
                    key,
                    current.stoppedFile,
                    current.stoppedAt,
                    current.origin,
                    history
                )
                // Without a time commit, the rtc comes from the stopped file's name.
                val rtc = commit?.rtc ?: RecordingSessionRtc(stopped.rtc)
                val request = Mr20SessionManifest.build(
                    mac,
                    rtc,
                    segments
                ) ?: return@forEach
                // A fresh correction state is attached only when the time quality is "unknown" and
                // an origin exists; in every other case the correction is cleared to null.
                val updated = current.copy(
                    request = request,
                    timeCorrection = if (request.rtc.timeQuality == "unknown" &&
                        current.origin != null
                    ) Mr20TimeCorrectionState() else null
                )
                // Sessions with an origin need a live account token; others are written unguarded.
                val updateAccount = account ?: current.origin?.let {
                    AccountEpochGates.get(context).capture(owner) ?: return@forEach
                }
                // commitWrite sits on the left of "||" so it still runs after an earlier session
                // has already set changed.
                changed = commitWrite(context, updated, updateAccount?.let { accountCommit(context, it) }) || changed
            }
        changed
    }

    /**
     * Returns a stored entry as is. When none exists, it creates an unguarded legacy entry, but
     * only if the device is confirmed idle and the key is not the active recording; otherwise it
     * returns null.
     */
    fun entryForSubmission(
        context: Context,
        owner: String,
        mac: String,
        key: String,
        deviceConfirmedIdle: Boolean
    ): Entry? = synchronized(lock) {
        read(context, owner, mac, key) ?: run {
            if (!deviceConfirmedIdle) return null
            val current = active
            if (current != null && current.owner == owner && current.mac == mac &&
                Mr20SessionFile.parse(current.name)?.sessionKey == key
            ) return null
            Entry(owner, mac, key, legacy = true).also { write(context, it) }
        }
    }

    /**
     * Does not return null for damaged files. It throws IllegalArgumentException when the base or
     * backup file exceeds 1,000,000 bytes. It throws IllegalStateException when the stored owner,
     * MAC or key differ, or when a frozen received request no longer equals the one recomputed
     * from the request and evidence.
     */
    fun read(context: Context, owner: String, mac: String, key: String): Entry? = synchronized(lock) {
        val file = path(context, owner, mac, key)
        if (!exists(file)) return null
        require(max(file.baseFile.length(), File(file.baseFile.path + ".bak").length()) <= 1_000_000)
        file.openRead().use {
            gson.fromJson(InputStreamReader(it, Charsets.UTF_8), Entry::class.java)
        }.also {
            check(it.owner == owner && it.mac == mac && it.sessionKey == key)
            it.receivedSubmissionRequest?.let { request ->
                check(
                    it.request != null &&
                        it.receivedSubmissionEvidence != null &&
                        Mr20SessionManifest.receivedSubmission(it.request, it.receivedSubmissionEvidence) == request
                )
            }
        }
    }

    /**
     * Runs publish under the lock only if the entry still matches. Independent mode needs no entry
     * at all; otherwise the stored request must equal expected, or, when expected is null, the
     * entry must be legacy. A mismatch returns 0 without calling publish.
     */
    internal fun publishLocalCloudSelection(
        context: Context,
        owner: String,
        mac: String,
        key: String?,
        expected: RecordingSessionRequest?,
        independent: Boolean,
        replacement: RecordingSessionRequest? = null,
        account: AccountEpochToken? = null,
        includedKeys: Set<String> = emptySet(),
        publish: () -> Int
    ): Int = synchronized(lock) {
        val current = key?.let { read(context, owner, mac, it) }
        val match = if (independent) current == null else expected?.let { current?.request == it }
            ?: (current?.legacy == true)
        if (!match) return@synchronized 0
        // With no replacement, or one equal to expected, nothing is written and publish runs
        // directly.
        if (replacement == null || replacement == expected) return@synchronized publish()
        // A replacement is allowed only for the token's owner and an entry with no result, target
        // or error. It must also cover the same physical parts, and the device keys of its
        // uploaded segments must equal includedKeys exactly.
        val replacementMatches = current != null &&
            expected != null &&
            account != null &&
            account.ownerFingerprint == owner &&
            current.result == null &&
            current.submissionEnvironment == null &&
            current.errorCode == null &&
            LocalRecordingCloudSelections.samePhysicalParts(expected, replacement) &&
            replacement.segments.filter { it.state == "uploaded"
            }.mapTo(linkedSetOf()) { it.deviceFileKey } == includedKeys
        if (!replacementMatches || current == null || account == null) return@synchronized 0
        // The replacement is committed before publish runs, so publishing happens against the
        // replaced request.
        val requestCommitted =
            commitWrite(context, current.copy(request = replacement), accountCommit(context, account))
        if (!requestCommitted) return@synchronized 0
        // Restore the previous request when publishing does not go through.
        try {
            val published = publish()
            // A positive count keeps the replacement. Zero or a negative count rewrites the
            // original entry and returns that count, and the rollback's own result is not checked.
            if (published > 0) return@synchronized published
            commitWrite(context, current, accountCommit(context, account))
            published
        } catch (e: Throwable) {
            commitWrite(context, current, accountCommit(context, account))
            throw e
        }
    }

    fun update(context: Context, owner: String, mac: String, key: String, transform: (Entry) -> Entry) {
        // Unguarded and silent when the entry is missing. A transform that changes owner, MAC or
        // key writes to the file for the new identity and leaves the old file in place.
        synchronized(lock) { read(context, owner, mac, key)?.let { write(context, transform(it)) } }
    }

    fun write(context: Context, entry: Entry) {
        // Unguarded; whether the write was read back intact is not reported.
        synchronized(lock) { commitWrite(context, entry) }
    }

    /**
     * Unlike update, this rejects transforms that change identity, and it commits only while the
     * token is current; the result is whether the write landed.
     */
    fun updateIfCurrent(
        context: Context,
        owner: String,
        mac: String,
        key: String,
        account: AccountEpochToken,
        transform: (Entry) -> Entry
    ): Boolean = synchronized(lock) {
        if (account.ownerFingerprint != owner) return false
        val current = read(context, owner, mac, key) ?: return false
        val next = transform(current)
        if (next.owner != current.owner || next.mac != current.mac || next.sessionKey != current.sessionKey) {
            return false
        }
        commitWrite(context, next, accountCommit(context, account))
    }

    /**
     * Returns the request to submit. An already frozen request wins, even if the receipts now
     * differ. Entries with a result or target, or calls with no receipts, get expected back
     * unchanged. Otherwise the received request is computed, persisted with its receipts, and
     * returned, or null if either step fails.
     */
    fun freezeReceivedSubmission(
        context: Context,
        owner: String,
        mac: String,
        key: String,
        expected: RecordingSessionRequest,
        receipts: Map<String, Mr20PlayableLossAcceptance>,
        account: AccountEpochToken
    ): RecordingSessionRequest? = synchronized(lock) {
        if (account.ownerFingerprint != owner ||
            !AccountEpochGates.get(context).isTokenValid(account)
        ) return null
        val current = read(context, owner, mac, key) ?: return null
        if (current.request != expected) return null
        current.receivedSubmissionRequest?.let { return it }
        if (current.result != null || current.submissionEnvironment != null) return expected
        if (receipts.isEmpty()) return expected
        val received = Mr20SessionManifest.receivedSubmission(expected, receipts) ?: return null
        if (!commitWrite(
                context,
                current.copy(
                    receivedSubmissionRequest = received,
                    receivedSubmissionEvidence = receipts
                ),
                accountCommit(context, account)
            )
        ) return null
        received
    }

    /**
     * Pins the entry to one submission target. A missing entry or an origin-less entry returns
     * true with nothing to pin. A wrong origin environment, a changed request, or a pin to another
     * target returns false, and repeating the call for the same target is a no-op.
     */
    fun prepareSubmissionTarget(
        context: Context,
        owner: String,
        mac: String,
        key: String,
        request: RecordingSessionRequest,
        target: String,
        account: AccountEpochToken
    ): Boolean = synchronized(lock) {
        if (account.ownerFingerprint != owner ||
            !AccountEpochGates.get(context).isTokenValid(account)
        ) return false
        val current = read(context, owner, mac, key) ?: return true
        val origin = current.origin ?: return true
        if (origin.environment != target || !matchesSubmittedRequest(current, request) ||
            current.submissionEnvironment != null && current.submissionEnvironment != target
        ) return false
        if (current.submissionEnvironment == target) return true
        commitWrite(
            context,
            current.copy(submissionEnvironment = target),
            accountCommit(context, account)
        )
    }

    /**
     * Pure function that does no I/O; the caller must persist the result. The first receipt is
     * stored only while no result exists. A later receipt with a different card, session or
     * manifest hash blocks the correction and keeps the stored receipt.
     */
    fun withAcceptedTimeReceipt(
        entry: Entry,
        request: RecordingSessionRequest,
        receipt: RecordingSessionResult,
        target: String
    ): Entry {
        val origin = entry.origin
        if (origin?.environment != target || entry.submissionEnvironment != target ||
            !matchesSubmittedRequest(entry, request)
        ) return entry
        val current = entry.timeCorrectionReceipt
        if (current != null && (current.cardId != receipt.cardId ||
                current.sessionId != receipt.sessionId ||
                current.manifestHash != receipt.manifestHash)
        ) {
            return entry.copy(
                timeCorrection = entry.timeCorrection?.copy(
                    phase = "blocked",
                    lastCode = "receipt_identity_changed"
                )
            )
        }
        return if (current == null && entry.result == null) {
            entry.copy(timeCorrectionReceipt = receipt)
        } else {
            entry
        }
    }

    /**
     * Compares against the frozen received request when there is one. confirmLongRecording is
     * copied over before comparing, so requests differing only in that flag still match.
     */
    private fun matchesSubmittedRequest(
        entry: Entry,
        request: RecordingSessionRequest
    ): Boolean {
        val submitted = entry.receivedSubmissionRequest ?: entry.request ?: return false
        return request.copy(confirmLongRecording = submitted.confirmLongRecording) == submitted
    }

    fun pendingTimeCorrections(
        context: Context,
        owner: String,
        checkCurrent: () -> Unit = {}
    ): List<Mr20TimeCorrectionRecord> {
        // Scans only the owner directory, one level deep, so entries in the flat layout are never
        // listed. checkCurrent runs before each file, and if it throws, the scan is aborted.
        synchronized(lock) {
        val oldestFirst = compareByDescending<Mr20TimeCorrectionRecord> { it.stoppedAtMs }
        // Bounded to 32 records; the comparator decides which one is evicted first.
        val selected = PriorityQueue(oldestFirst)

        ownerDirectory(context, owner)
            .walkTopDown()
            .maxDepth(1)
            .forEach { file ->
                checkCurrent()
                if (!file.isFile) return@forEach
                // Base files pass; a backup file is read only when its base file is gone, so each
                // session is counted once.
                if (file.name.endsWith(".json")) Unit
                else if (file.name.endsWith(".json.bak")) {
                    if (File(file.path.removeSuffix(".bak")).exists()) return@forEach
                } else return@forEach

                val base = File(file.parentFile, file.name.removeSuffix(".bak"))
                // Oversized, unreadable or foreign-owner files and non-pending entries are dropped
                // silently here, unlike read, which throws.
                val record = runCatching {
                    require(max(base.length(), File(base.path + ".bak").length()) <= 1_000_000)
                    val entry = AtomicFile(base).openRead().use {
                        gson.fromJson(InputStreamReader(it, Charsets.UTF_8), Entry::class.java)
                    }
                    require(entry.owner == owner)
                    if (entry.timeCorrection?.phase == "pending") {
                        correctionRecord(entry)
                    } else {
                        null
                    }
                }.getOrNull() ?: return@forEach

                if (record.cardId.isNullOrBlank()) return@forEach
                selected.add(record)
                // The comparator orders by stoppedAtMs descending, so the head is the latest stop.
                // Adding a 33rd record therefore evicts the most recently stopped one, and the 32
                // earliest-stopped records remain.
                if (selected.size > 32) selected.poll()
            }

        // Returned in ascending stop order, earliest first.
        return selected.sortedBy { it.stoppedAtMs }
        }
    }

    /**
     * Compare-and-swap on one session's correction state. It fails when the stored record differs
     * from expected in any field, including state and receipt. Validation matches
     * correctionRecord, so a state written here can be read back as a record.
     */
    fun replaceTimeCorrection(
        context: Context,
        expected: Mr20TimeCorrectionRecord,
        next: Mr20TimeCorrectionState,
        runtime: Mr20TimeCorrectionRuntime,
        requireBinding: Boolean
    ): Mr20TimeCorrectionRecord? = synchronized(lock) {
        if (runtime.owner != expected.owner) return null
        if (
            next.phase !in setOf(
                "pending",
                "done",
                "blocked"
            ) ||
            next.attempts !in 0..1_000 ||
            next.nextAttemptAtMs < 0L
        ) {
            return null
        }
        val current = read(context, expected.owner, expected.mac, expected.sessionKey)
            ?: return null
        if (correctionRecord(current) != expected) return null
        // admit is evaluated inside the commit gate and again after a refused write. A refusal
        // while admit still holds throws IOException; a refusal because the runtime is no longer
        // current returns null.
        val admit = {
            runtime.isCurrent() &&
                (!requireBinding || runtime.binding(expected) == Mr20TimeCorrectionRuntime.Binding.CURRENT)
        }
        if (!commitWrite(
                context,
                current.copy(timeCorrection = next),
                runtime.commit,
                admit
            )
        ) {
            if (admit()) throw IOException("recording time intent persistence failed")
            return null
        }
        return correctionRecord(current.copy(timeCorrection = next))
    }

    fun clearAll(context: Context) {
        // In-memory state is cleared before deletion, so it stays cleared even when deletion
        // fails. A failure throws IllegalStateException, and the flat layout is deleted as well.
        synchronized(lock) {
            active = null
            clock = null
            catalogEvidence.clear()
            val directory = File(context.filesDir, "recording_sessions")
            check(!directory.exists() || directory.deleteRecursively()) {
                "recording session metadata cleanup failed"
            }
        }
    }

    /**
     * Returns null unless every submission and correction field is present and consistent: not
     * legacy, the target equals the origin environment, time quality is "unknown", the key and MAC
     * match, and the device id is positive.
     */
    private fun correctionRecord(entry: Entry): Mr20TimeCorrectionRecord? {
        val origin = entry.origin ?: return null
        val request = entry.request ?: return null
        val environment = entry.submissionEnvironment ?: return null
        val correction = entry.timeCorrection ?: return null
        val receipt = entry.timeCorrectionReceipt ?: return null
        val stoppedAt = entry.stoppedAt ?: return null
        val stoppedFile = entry.stoppedFile ?: return null
        if (entry.legacy || environment != origin.environment ||
            request.rtc.timeQuality != "unknown" ||
            request.sessionKey != entry.sessionKey ||
            !request.deviceMac.equals(entry.mac, ignoreCase = true) ||
            origin.deviceId <= 0 || origin.environment.isBlank() ||
            correction.phase !in setOf(
                "pending",
                "done",
                "blocked"
            ) || correction.attempts !in 0..1_000 || correction.nextAttemptAtMs < 0L
        ) return null
        return Mr20TimeCorrectionRecord(
            owner = entry.owner,
            mac = entry.mac,
            sessionKey = entry.sessionKey,
            stoppedFile = stoppedFile,
            stoppedAtMs = stoppedAt,
            origin = origin,
            requestTarget = environment,
            request = request,
            originalResult = receipt,
            state = correction
        )
    }

    /**
     * Requires a refreshable session whose user fingerprint equals owner and a BOUND MR20 binding
     * with a positive device id. The binding's server environment must also equal the fixed
     * address below. The recorded environment is ApiClient.BASE_URL, and the clock sync id is kept
     * only when the clock's account and device match.
     */
    private fun captureOrigin(
        context: Context,
        owner: String,
        mac: String,
        clock: DeviceClockContext?
    ): Mr20RecordingOrigin? {
        val session = HybridAuthManager.getInstance(context).refreshableSession ?: return null
        val userId = session.userId ?: return null
        if (AccountEpochGates.fingerprintFor(userId) != owner) return null
        val binding = DeviceBindingStateStore.fromContext(context).peek(userId, mac)
            ?: return null
        val deviceId = binding.deviceId?.takeIf { it > 0 } ?: return null
        val environment = ApiClient.BASE_URL
        if (binding.phase != DeviceBindingPhase.BOUND ||
            binding.deviceType != DeviceType.MR20 ||
            binding.serverEnvironment != "https://api.example"
        ) return null
        val matchedClock = clock?.takeIf {
            it.identity.account.ownerFingerprint == owner && it.identity.deviceId == deviceId
        }
        return Mr20RecordingOrigin(
            environment,
            deviceId,
            System.currentTimeMillis(),
            matchedClock?.request?.clock_sync_id
        )
    }

    /**
     * committed is true only when the gate ran the block and admit passed, before commitIfCurrent
     * returned; in every other case the caller sees false.
     */
    private fun accountCommit(context: Context, token: AccountEpochToken) =
        Mr20TimeCommit { admit, action ->
            var committed = false
            AccountEpochGates.get(context).commitIfCurrent(token) {
                if (admit()) {
                    action()
                    committed = true
                }
            }
            committed
        }

    /**
     * Writes through the AtomicFile's temporary stream and finishes it only when the permit, or
     * admit alone if there is no permit, allows. Otherwise the write is discarded and the previous
     * content stays. Returns true only when the file reads back byte for byte equal, and any
     * exception discards the write before it is rethrown.
     */
    private fun commitWrite(
        context: Context,
        entry: Entry,
        permit: Mr20TimeCommit? = null,
        admit: () -> Boolean = { true }
    ): Boolean {
        val file = path(context, entry.owner, entry.mac, entry.sessionKey)
        file.baseFile.parentFile!!.mkdirs()
        val stream = file.startWrite()
        val bytes = gson.toJson(entry).toByteArray(Charsets.UTF_8)
        try {
            stream.write(bytes)
            // Syncing before asking for permission means that a finished write is already durable.
            stream.fd.sync()
            val committed = permit?.commit(admit) {
                file.finishWrite(stream)
            } ?: if (admit()) {
                file.finishWrite(stream)
                true
            } else {
                false
            }
            if (!committed) {
                file.failWrite(stream)
                return false
            }
            // Read the file back to verify what was persisted.
            return file.openRead().use { it.readBytes().contentEquals(bytes) }
        } catch (throwable: Throwable) {
            file.failWrite(stream)
            throw throwable
        }
    }

    private fun path(context: Context, owner: String, mac: String, key: String): AtomicFile {
        // The MAC is hashed as given, so the same MAC in different letter case maps to a different
        // file.
        val digest = digest("$owner|$mac|$key")
        val scoped = AtomicFile(File(ownerDirectory(context, owner), "$digest.json"))
        if (exists(scoped)) return scoped
        // Fall back to the flat, pre-owner-directory layout if only that file exists.
        val legacy = AtomicFile(File(context.filesDir, "recording_sessions/$digest.json"))
        // A flat-layout file, when present, is also where writes go, so those entries stay at
        // their old path.
        return if (exists(legacy)) legacy else scoped
    }

    /**
     * The owner fingerprint is hashed again to name the directory.
     */
    private fun ownerDirectory(context: Context, owner: String): File =
        File(context.filesDir, "recording_sessions/${digest(owner)}")

    /**
     * An entry exists if either its base or its backup file exists.
     */
    private fun exists(file: AtomicFile): Boolean =
        file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()

    private fun digest(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Lowercase hex, two characters per byte, so a SHA-256 digest gives 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
