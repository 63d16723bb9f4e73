/*
 * Resolves where a recording's audio can be played from, preferring a verified local file over the
 * cloud URL and tying every result to the account that was current when the request began.
 * captureAccount takes an account token, and isCurrent re-checks it before and after slow lookups
 * so results for a switched account are dropped. remoteResource maps an audio reference and owner
 * to a fixed cache file, and completeRemoteCache accepts that file only when it is complete.
 * resolveForCard tries several sources in a fixed order: scoped cache, upload tasks, ledger
 * evidence, pending phone cards, MR20 recovery, unscoped cache, then the cloud URL.
 */
package com.bravavio.aiows.android.trans

import android.content.Context
import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.Mr20SourceRecovery
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.upload.UploadDatabase

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object RecordingAudioSource {

    /**
     * Suffixes accepted for cache filenames; when no candidate matches, the suffix becomes
     * "audio".
     */
    private val AUDIO_EXTENSIONS = setOf("mp3", "wav", "m4a", "aac", "ogg", "flac", "opus")

    /**
     * Identity is the exact string hashed into the target filename, so two requests share a file
     * only when their identities are equal.
     */
    data class RemoteResource(
        val owner: AccountEpochToken,
        val identity: String,
        val target: File
    )

    /**
     * If getExternalFilesDir returns null, the directory part is empty and the result is only the
     * separator followed by "transcription/".
     */
    fun appAudioDir(context: Context): String {
        return "${context.getExternalFilesDir("audioFile")?.absolutePath ?: ""}${File.separator}transcription/"
    }

    /**
     * Returns null when the snapshot has no owner fingerprint, which makes callers skip the
     * account-scoped cache.
     */
    fun captureAccount(context: Context): AccountEpochToken? {
        val gate = AccountEpochGates.get(context)
        val snapshot = gate.snapshot()
        val fingerprint = snapshot.ownerFingerprint ?: return null
        return gate.capture(fingerprint)
    }

    fun isCurrent(context: Context, owner: AccountEpochToken): Boolean =
        AccountEpochGates.get(context).isTokenValid(owner)

    fun remoteResource(
        context: Context,
        audioRef: AudioRefData?,
        owner: AccountEpochToken,
        cacheScope: String? = null
    ): RemoteResource? {
        // A token from an earlier account yields no cache location at all.
        if (!isCurrent(context, owner)) return null
        val objectKey = audioRef?.objectKey?.takeIf { it.isNotBlank() }
        val cloudUrl = httpUrl(audioRef)
        // The object key outranks the URL: with both present, the identity is "object:" plus the
        // key.
        val identity = when {
            objectKey != null -> "object:$objectKey"
            cloudUrl != null -> "url:$cloudUrl"
            else -> return null
        }
        // With a cache scope the identity also carries the scope and the expected size;
        // without one the size is not part of the filename.
        val revisionScope = cacheScope?.let { "$it|$identity|bytes:${audioRef?.size}" }
        val cacheRoot = context.getExternalFilesDir("audioFile") ?: return null
        val cloudPath = cloudUrl?.toHttpUrlOrNull()
        val sourceName = cloudPath?.pathSegments?.lastOrNull()
        // Takes the first candidate whose text after its last dot is a known type, e.g.
        // "dir/rec.M4A" gives "m4a"; a dotless value such as a format of "mp3" matches as a whole.
        val extension = listOfNotNull(
            objectKey,
            sourceName,
            audioRef?.recordingAudioFileName,
            audioRef?.format
        ).asSequence()
            .map { it.substringAfterLast('.').lowercase(Locale.ROOT) }
            .firstOrNull { it in AUDIO_EXTENSIONS }
            ?: "audio"
        // Scoped and unscoped entries live in separate directories, so the two key schemes never
        // collide.
        val variant = if (cacheScope == null) "v1" else "v2"
        // SHA-256 hex of the fingerprint and identity gives one directory per account and
        // fixed-length names with no path characters.
        val target = File(
            cacheRoot,
            "remote-audio/$variant/${digest(owner.ownerFingerprint)}/${digest(revisionScope ?: identity)}.$extension"
        )
        return RemoteResource(owner, revisionScope ?: identity, target)
    }

    /**
     * Builds the cache scope for a card; falls back to the cloud URL when no revision is known.
     */
    fun cloudCacheScope(cardId: String, revision: String?, ref: AudioRefData?): String =
        "card:$cardId|revision:${revision?.takeIf(String::isNotBlank) ?: ref?.cloudUrl.orEmpty()}"

    /** Returns the cached file only when it is non-empty and matches the expected size, if one is known. */
    fun completeRemoteCache(
        context: Context,
        audioRef: AudioRefData?,
        owner: AccountEpochToken,
        cacheScope: String? = null
    ): File? {
        val resource = remoteResource(context, audioRef, owner, cacheScope) ?: return null
        val target = resource.target
        if (!isUsable(target)) return null
        // A size of zero or less is treated as unknown, so only the non-empty check applies.
        val expectedSize = audioRef?.size?.takeIf { it > 0L }
        return target.takeIf { expectedSize == null || it.length() == expectedSize }
    }

    fun resolvePlayablePath(
        context: Context,
        audioRef: AudioRefData?,
        cacheScope: String? = null
    ): String? {
        // Without a captured owner the cache is skipped and only the validated cloud URL, or null,
        // is returned.
        val owner = captureAccount(context)
        owner?.let { completeRemoteCache(context, audioRef, it, cacheScope)?.let { file -> return file.absolutePath } }
        return httpUrl(audioRef)
    }

    /**
     * Compares by the strongest identifier either side carries: if either has an object key, the
     * keys must match even when one is null; if neither has one, the URLs must match; otherwise
     * the file names must match.
     */
    fun sameSource(first: AudioRefData?, second: AudioRefData?): Boolean = when {
        !first?.objectKey.isNullOrBlank() || !second?.objectKey.isNullOrBlank() ->
            first?.objectKey == second?.objectKey
        !first?.cloudUrl.isNullOrBlank() || !second?.cloudUrl.isNullOrBlank() ->
            first?.cloudUrl == second?.cloudUrl
        else -> first?.recordingAudioFileName == second?.recordingAudioFileName
    }

    suspend fun resolveForCard(
        context: Context,
        cardId: String?,
        audioRef: AudioRefData?,
        owner: AccountEpochToken,
        cardRevision: String? = null
    ): String? = withContext(Dispatchers.IO) {
        if (!isCurrent(context, owner)) return@withContext null
        // The scoped cache is tried first because it needs no database access.
        if (!cardId.isNullOrBlank()) {
            completeRemoteCache(
                context,
                audioRef,
                owner,
                cloudCacheScope(cardId, cardRevision, audioRef)
            )?.let { return@withContext it.absolutePath }
        }
        // Collects files from both tables that belong to this owner (a blank owner is accepted)
        // and match the reference's key or URL.
        val localCandidates = mutableListOf<File>()
        if (!cardId.isNullOrBlank()) {
            try {
                val uploadDao = UploadDatabase.getInstance(context).uploadTaskDao()
                uploadDao.getAllTasks()
                    .filter { it.cardId == cardId }
                    .filter {
                        (it.uploadOwner.isNullOrBlank() || it.uploadOwner == owner.ownerFingerprint) &&
                            sameRepresentation(audioRef, it.objectKey, it.cloudUrl)
                    }
                    .mapNotNullTo(localCandidates) { usableFile(it.localFilePath) }

                val evidenceDao = HeraLedgerDatabase.getInstance(context).cardFileInfoEntityDao()
                evidenceDao.querySourceEvidenceForCard(cardId)
                    .filter {
                        (it.ownerFingerprint.isNullOrBlank() || it.ownerFingerprint == owner.ownerFingerprint) &&
                            sameRepresentation(audioRef, it.objectKey, it.uploadUrl)
                    }
                    .mapNotNullTo(localCandidates) { usableFile(it.audioFilePath) }
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation is not absorbed by the generic handler
                // below.
                throw error
            } catch (error: Exception) {
                // Only the exception type is logged, and resolution goes on with whatever
                // candidates were already gathered.
                Log.w("RecordingAudioSource", "local source lookup unavailable type=${error.javaClass.simpleName}")
            }
        }
        // The token is checked again because the account may have changed during the database
        // reads.
        if (!isCurrent(context, owner)) return@withContext null
        // A local file is used only when all candidates resolve to one canonical path; two
        // distinct files count as ambiguous and fall through.
        localCandidates.distinctBy { it.absolutePath }.singleOrNull()?.let { return@withContext it.absolutePath }
        if (!cardId.isNullOrBlank()) {
            PendingPhoneCards.localSourceForCard(context, cardId, audioRef?.objectKey, owner)
                ?.let { return@withContext it }
            // Repeats the scoped cache check after the local lookups, so a cache file that became
            // complete in the meantime is still found.
            completeRemoteCache(
                context,
                audioRef,
                owner,
                cloudCacheScope(cardId, cardRevision, audioRef)
            )?.let { return@withContext it.absolutePath }
        }
        if (!cardId.isNullOrBlank() && audioRef?.objectKey.isNullOrBlank() && httpUrl(audioRef) == null) {
            // Cards without an object key or usable cloud URL may be recovered from the MR20 import;
            // only a single unambiguous match is used.
            val proof = Mr20SourceRecovery.resolve(context, cardId, owner).singleOrNull()
            proof?.let { return@withContext it.localPath }
        }
        // Without a card revision, fall back to the unscoped remote cache before the cloud URL.
        if (cardRevision.isNullOrBlank()) {
            completeRemoteCache(context, audioRef, owner)?.let { return@withContext it.absolutePath }
        }
        // This is the last fallback; it is null when the URL is missing or does not parse.
        httpUrl(audioRef)
    }

    /**
     * When the reference has neither a key nor a URL, every candidate is treated as matching.
     */
    private fun sameRepresentation(ref: AudioRefData?, key: String?, url: String?): Boolean = when {
        !ref?.objectKey.isNullOrBlank() -> ref?.objectKey == key
        !ref?.cloudUrl.isNullOrBlank() -> ref?.cloudUrl == url
        else -> true
    }

    /**
     * Canonical paths make different spellings of one file collapse in distinctBy; a failure to
     * resolve gives null through runCatching.
     */
    private fun usableFile(path: String?): File? =
        path?.takeIf(String::isNotBlank)?.let { runCatching { File(it).canonicalFile }.getOrNull() }?.takeIf(::isUsable)

    /**
     * Existing directories and empty files both count as unusable.
     */
    private fun isUsable(file: File): Boolean = file.isFile && file.length() > 0L

    /**
     * A URL is kept only if OkHttp parses it as an http or https URL.
     */
    private fun httpUrl(ref: AudioRefData?): String? =
        ref?.cloudUrl?.takeIf { it.toHttpUrlOrNull() != null }

    /**
     * Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
