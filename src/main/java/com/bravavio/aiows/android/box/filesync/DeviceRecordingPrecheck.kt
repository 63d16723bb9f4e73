/*
 * Decides whether a stored card file row's device recording may proceed (Allow), must wait
 * (Waiting), is held as having no speech (Hold), or awaits the rest of its session
 * (AwaitingGroup). evaluate captures an account epoch token for the row's owner and collects
 * related rows, grouping device type 3 rows by session key and MAC. Most branches end early in
 * Allow. For short, complete groups it builds a content key with contentKey, inspects the audio
 * for speech, and caches the decision in completedGroups. The token and key are checked again
 * after inspection, so an owner or content change yields Waiting.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.audio.RecordingContentInspector
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class DeviceRecordingPrecheck {
    /**
     * Decisions keyed by the string from contentKey and shared by every evaluate call on this
     * instance; at most MAX_CONTENT_GROUPS entries are kept.
     */
    private val completedGroups = ConcurrentHashMap<String, DeviceRecordingPrecheckResult>()

    suspend fun evaluate(context: Context, row: CardFileInfoEntity): DeviceRecordingPrecheckResult = withContext(Dispatchers.IO) {
        val coroutineContext = currentCoroutineContext()
        val gate = AccountEpochGates.get(context)
        val ownerFingerprint = row.ownerFingerprint
            ?: return@withContext DeviceRecordingPrecheckResult.Allow
        // A null capture yields Waiting; a non-null token is checked again before any result is
        // cached or returned.
        val token = gate.capture(ownerFingerprint)
            ?: return@withContext DeviceRecordingPrecheckResult.Waiting
        if (row.automaticTranscriptionApproved || row.isIndividualImport() || !row.objectKey.isNullOrBlank() || !row.cardId.isNullOrBlank()) {
            return@withContext DeviceRecordingPrecheckResult.Allow
        }
        val dao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
        // recordingId is preferred over fileName; if parsing fails, the row is treated as a group
        // of one.
        val parsed = if (row.sourceDeviceType == 3) Mr20SessionFile.parse(row.recordingId ?: row.fileName) else null
        // Without a parsed session, related is just the row itself; otherwise it holds same-owner
        // type 3 rows with the same session key and a MAC that matches ignoring case.
        val related = dao.queryAll().filter { it.ownerFingerprint == token.ownerFingerprint }.let {
            if (parsed == null) listOf(row)
            else it.filter { item ->
                item.sourceDeviceType == 3 && item.deviceMac.equals(row.deviceMac, true) &&
                    Mr20SessionFile.parse(item.recordingId ?: item.fileName)?.sessionKey == parsed.sessionKey
            }
        }
        // Distinct non-null device file keys in insertion order; later steps add keys from the
        // session store and import task.
        val eligible = related.mapNotNullTo(LinkedHashSet()) { it.deviceFileKey }
        // A group is complete when the known device file keys cover every related row.
        var groupComplete = true
        if (parsed != null) {
            val mac = row.deviceMac ?: return@withContext DeviceRecordingPrecheckResult.Waiting
            val entry = Mr20SessionStore.read(context, token.ownerFingerprint, mac, parsed.sessionKey)
            // If any stored segment is in a state other than "uploaded", the row is allowed
            // without further checks.
            if (entry?.request?.segments?.any { it.state != "uploaded" } == true) return@withContext DeviceRecordingPrecheckResult.Allow
            entry?.request?.segments?.mapTo(eligible) { it.deviceFileKey }
            // Files of the accepted import task for this account epoch also belong to the group.
            val owned = FileSyncCoordinator.getInstance(context).importTaskRepository.snapshot()
                ?.takeIf { it.accountEpoch == token.generation }?.task?.takeIf { it.deviceMac.equals(mac, true) }
            owned?.files?.forEach { file ->
                if (Mr20SessionFile.parse(file.name)?.sessionKey == parsed.sessionKey) eligible.add(file.key(mac))
            }
            // No stored entry, only one known key and a sequence above zero: allowed without
            // inspection.
            if (entry == null && eligible.size == 1 && parsed.sequence > 0) return@withContext DeviceRecordingPrecheckResult.Allow
            // For example, 3 related rows with known keys {a, b} give an incomplete group, and so
            // do extra keys that push the set past the row count.
            groupComplete = eligible.size == related.size
        }
        if (related.any { !it.isIndividualImport() && (it.automaticTranscriptionApproved || !it.objectKey.isNullOrBlank() || !it.cardId.isNullOrBlank()) }) return@withContext DeviceRecordingPrecheckResult.Allow
        val paths = related.map { it.audioFilePath?.takeIf { path -> File(path).isFile } }
        if (paths.any { it == null }) return@withContext DeviceRecordingPrecheckResult.Allow
        // A duration is null when it cannot be determined.
        val durationsKnown = paths.filterNotNull().map { RecordingContentInspector.durationMs(it) }
        // Saturating sum over known durations; 12,000 + 20,000 = 32,000 exceeds 30,000, so such a
        // group is allowed.
        val total = durationsKnown.filterNotNull().fold(0L) { total, duration ->
            if (duration > Long.MAX_VALUE - total) return@fold Long.MAX_VALUE
            total + duration
        }
        if (total > 30_000L) return@withContext DeviceRecordingPrecheckResult.Allow
        // This runs after the length check, so an incomplete short group waits even when some
        // durations are unknown.
        if (!groupComplete) return@withContext DeviceRecordingPrecheckResult.AwaitingGroup
        if (durationsKnown.any { it == null }) return@withContext DeviceRecordingPrecheckResult.Allow
        // A failure while hashing the files lets the recording through rather than holding it,
        // except that cancellation propagates and an owner change defers the decision.
        val key = runCatching {
            contentKey(token, eligible, paths.filterNotNull(), coroutineContext, gate)
        }.getOrElse {
            if (it is CancellationException) {
                // Rethrows if this coroutine was cancelled; otherwise the exception came from an
                // owner change.
                coroutineContext.ensureActive()
                return@withContext DeviceRecordingPrecheckResult.Waiting
            }
            return@withContext DeviceRecordingPrecheckResult.Allow
        }
        // Cached decisions exist only for complete groups and are served only while the token is still valid.
        if (groupComplete) completedGroups[key]?.let {
            return@withContext if (!gate.isTokenValid(token)) DeviceRecordingPrecheckResult.Waiting else it
        }
        var unavailable = false
        var speechAvailable = false
        for (path in paths.filterNotNull()) {
            val inspection = RecordingContentInspector.inspect(context, path, true) {
                coroutineContext.ensureActive()
                if (!gate.isTokenValid(token)) throw CancellationException("Recording owner changed")
            }
            // One path with positive speech is enough to allow the whole group.
            if ((inspection?.speechMs ?: 0L) > 0L) { speechAvailable = true; break }
            // Unknown results do not stop the loop, so a later path can still find speech.
            if (inspection == null || !inspection.complete || inspection.speechMs == null) unavailable = true
        }
        val result = if (speechAvailable || unavailable) DeviceRecordingPrecheckResult.Allow else {
            if (groupComplete) DeviceRecordingPrecheckResult.Hold("LOCAL_NO_SPEECH_HELD") else DeviceRecordingPrecheckResult.AwaitingGroup
        }
        if (!gate.isTokenValid(token)) return@withContext DeviceRecordingPrecheckResult.Waiting
        // Recomputed after inspection; a hashing failure gives null, so a changed owner, changed
        // files or failed read all end in Waiting.
        val finalKey = runCatching {
            contentKey(token, eligible, paths.filterNotNull(), coroutineContext, gate)
        }.getOrNull()
        if (finalKey != key) return@withContext DeviceRecordingPrecheckResult.Waiting
        if (groupComplete) {
            // Evicts whichever key the map yields first, which is not necessarily the oldest.
            if (completedGroups.size >= MAX_CONTENT_GROUPS) completedGroups.keys.firstOrNull()?.let { completedGroups.remove(it) }
            completedGroups[key] = result
        }
        result
    }

    /**
     * Builds "fingerprint:generation|sorted keys|path:sha256hex, ..." so the key changes with the
     * owner epoch, the group membership or any file byte.
     */
    private fun contentKey(
        token: AccountEpochToken,
        keys: Set<String>,
        paths: List<String>,
        context: CoroutineContext,
        gate: AccountEpochGate
    ): String =
        token.ownerFingerprint + ":" + token.generation + "|" +
        keys.sorted().joinToString() + "|" + paths.joinToString { path ->
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(File(path)).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Cancellation and the owner token are checked before every 64 KiB read, so a
                    // large file stops hashing promptly.
                    context.ensureActive()
                    if (!gate.isTokenValid(token)) throw CancellationException("Recording owner changed")
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            // Each byte becomes two lowercase hex digits.
            path + ":" + digest.digest().joinToString("") { "%02x".format(it) }
        }

    companion object { private const val MAX_CONTENT_GROUPS = 64 }
}
