/*
 * Resolves a cloud recording card into playable audio for one account, preferring a complete
 * cached file on the phone and otherwise using the card's cloud URL. resolve races the remote card
 * load against a deadline and falls back to a cached card on timeout or network failure. It then
 * rechecks the account and the card's identity before building a Ready or Unavailable result.
 * download re-resolves first, refuses the request if the revision or audio source changed, and
 * only then saves the file through the injected save function. Account checks, card loading, cache
 * lookup and saving all come through constructor functions.
 */
package com.bravavio.aiows.android.trans

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The deadline only matters when a cached card with complete audio exists; otherwise resolve keeps
 * waiting for the remote result.
 */
internal class CloudRecordingAudioCore(
    private val current: (AccountEpochToken) -> Boolean,
    private val loadRemote: suspend (String, AccountEpochToken) -> CloudAudioCard,
    private val loadCached: suspend (String, AccountEpochToken) -> CloudAudioCard?,
    private val cached: (AudioRefData, AccountEpochToken, String) -> File?,
    private val save: suspend (CloudRecordingAudioResource) -> File?,
    private val remoteDeadlineWithCacheMs: Long = 8_000
) {
    suspend fun resolve(
        cardId: String,
        owner: AccountEpochToken
    ): CloudRecordingAudioResult {
        // The account is checked before any loading and again after it, because it can change
        // while the loads are suspended.
        if (!current(owner)) return unavailable(CloudRecordingAudioFailure.ACCOUNT_CHANGED)
        if (cardId.isBlank()) return unavailable(CloudRecordingAudioFailure.NOT_FOUND)
        // Set when the card came from cache, so a missing local file cannot be replaced by
        // streaming from the URL.
        var offline = false
        val card = try {
            coroutineScope {
                val remote = async { loadRemote(cardId, owner) }
                // When the remote load misses the deadline, a cached card with complete audio wins.
                withTimeoutOrNull(remoteDeadlineWithCacheMs) { remote.await() } ?: run {
                    // With the default 8_000 ms, a remote load still pending after 8 s triggers a
                    // cache lookup. If that cached card lacks complete audio, remote.await() waits
                    // again with no further limit.
                    val fallback = loadCached(cardId, owner)
                    if (fallback != null && hasCompleteCachedAudio(fallback, owner)) {
                        // Cancelling lets coroutineScope return at once; otherwise it would wait
                        // for the abandoned remote load to finish.
                        remote.cancel()
                        offline = true
                        fallback
                    } else remote.await()
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller is not reported as a NETWORK failure.
            throw e
        } catch (failure: CloudAudioLoadFailure) {
            // Only NETWORK failures fall back to the cache; any other reason is returned as is.
            if (failure.reason != CloudRecordingAudioFailure.NETWORK) {
                return unavailable(failure.reason)
            }
            offline = true
            loadCached(cardId, owner) ?: return unavailable(failure.reason)
        } catch (_: IOException) {
            offline = true
            loadCached(cardId, owner) ?: return unavailable(CloudRecordingAudioFailure.NETWORK)
        } catch (_: Exception) {
            // Any other exception becomes NETWORK without trying the cache.
            return unavailable(CloudRecordingAudioFailure.NETWORK)
        }
        if (!current(owner)) return unavailable(CloudRecordingAudioFailure.ACCOUNT_CHANGED)
        // Rejects a card whose id or owner fingerprint does not match the request, whether it came
        // from the remote or the cache.
        if (card.cardId != cardId || card.ownerFingerprint != owner.ownerFingerprint) {
            return unavailable(CloudRecordingAudioFailure.PERMISSION_DENIED)
        }
        val metadata = CloudRecordingAudioMetadata(
            owner = owner,
            title = card.title,
            durationMs = card.durationMs?.takeIf { it > 0 }
        )
        val sourceRef = card.audioRef ?: return CloudRecordingAudioResult.Unavailable(
            CloudRecordingAudioFailure.NO_AUDIO,
            metadata
        )
        val audioRef = sourceRef.copy()
        // A negative declared size is treated as SOURCE_CHANGED.
        if (audioRef.size?.let { it < 0 } == true) {
            return unavailable(CloudRecordingAudioFailure.SOURCE_CHANGED)
        }
        val revision = card.revision
        // The cache scope includes card id, revision and ref, so a file cached for another
        // revision is not found here.
        val file = cached(audioRef, owner, cacheScope(card.cardId, revision, audioRef))
            ?.takeIf { complete(it, audioRef) }
        // The URL is kept only if OkHttp parses it as an http or https URL.
        val url = audioRef.cloudUrl?.takeIf { it.toHttpUrlOrNull() != null }
        if (file == null && offline) {
            return CloudRecordingAudioResult.Unavailable(
                CloudRecordingAudioFailure.NETWORK,
                metadata
            )
        }
        if (file == null && url == null) return CloudRecordingAudioResult.Unavailable(
            CloudRecordingAudioFailure.NO_AUDIO,
            metadata
        )
        // requireNotNull cannot fail here, because the check above returned when both file and url
        // were null.
        return ready(cardId, card.title, audioRef, owner, revision, file, file?.absolutePath ?: requireNotNull(url))
    }

    suspend fun download(resource: CloudRecordingAudioResource): CloudRecordingAudioResult {
        val resolved = resolve(resource.cardId, resource.owner)
        if (resolved !is CloudRecordingAudioResult.Ready) return resolved
        val current = resolved.resource
        // Comparing against a fresh resolve refuses a resource that was obtained before the card's
        // revision or audio changed.
        if (resource.cardRevision != current.cardRevision ||
            !RecordingAudioSource.sameSource(resource.audioRef, current.audioRef)
        ) return unavailable(CloudRecordingAudioFailure.SOURCE_CHANGED)
        if (current.completeLocalFile != null) return resolved
        val file = try {
            save(current)
        } catch (e: CancellationException) {
            throw e
        } catch (failure: CloudAudioLoadFailure) {
            return unavailable(failure.reason)
        } catch (_: IOException) {
            // An IOException yields a null file, which is reported as DOWNLOAD_FAILED below.
            null
        }
        // this.current is the constructor's account check; the local val current shadows it.
        if (!this.current(current.owner)) {
            return unavailable(CloudRecordingAudioFailure.ACCOUNT_CHANGED)
        }
        if (file == null || !complete(file, current.audioRef)) {
            return unavailable(CloudRecordingAudioFailure.DOWNLOAD_FAILED)
        }
        return ready(
            current.cardId,
            current.title,
            current.audioRef,
            current.owner,
            current.cardRevision,
            file,
            file.absolutePath
        )
    }

    /**
     * PHONE_CACHED is chosen when a local file exists and CLOUD otherwise; pathOrUrl is the file
     * path or the cloud URL.
     */
    private fun ready(
        cardId: String,
        title: String,
        audioRef: AudioRefData,
        owner: AccountEpochToken,
        revision: String?,
        file: File?,
        pathOrUrl: String
    ) = CloudRecordingAudioResult.Ready(
        CloudRecordingAudioResource(
            cardId = cardId,
            title = title,
            playbackPath = pathOrUrl,
            completeLocalFile = file,
            sourceLabel = if (file != null) CloudRecordingAudioSourceLabel.PHONE_CACHED
            else CloudRecordingAudioSourceLabel.CLOUD,
            owner = owner,
            audioRef = audioRef.copy(),
            cardRevision = revision
        )
    )

    private fun hasCompleteCachedAudio(card: CloudAudioCard, owner: AccountEpochToken): Boolean {
        val audioRef = card.audioRef ?: return false
        val file = cached(audioRef, owner, cacheScope(card.cardId, card.revision, audioRef))
        return file != null && complete(file, audioRef)
    }

    private fun cacheScope(cardId: String, revision: String?, ref: AudioRefData) =
        RecordingAudioSource.cloudCacheScope(cardId, revision, ref)

    private fun unavailable(reason: CloudRecordingAudioFailure) =
        CloudRecordingAudioResult.Unavailable(reason)

    /**
     * With ref.size 1000, a 999-byte file is incomplete; with size null or 0, any non-empty
     * regular file passes.
     */
    private fun complete(file: File, ref: AudioRefData): Boolean = file.isFile && file.length() > 0 &&
        (ref.size?.takeIf { it > 0 }?.let { file.length() == it } ?: true)
}
