/*
 * Resolves and downloads a card's recording audio for one account token. It wraps
 * CloudRecordingAudioCore with callbacks that check the account, load the card from the server or
 * cache, look up cached audio and save downloads. The server load maps HTTP and I/O errors to a
 * CloudAudioLoadFailure reason. It refreshes the card detail cache only when the card's owner
 * matches the token. When the cloud has no audio for the caller's own card, resolve falls back to
 * original parts recovered from the device. download then re-checks that those parts are still
 * current instead of fetching anything.
 */
package com.bravavio.aiows.android.trans

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.Mr20SourceRecovery
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import com.bravavio.aiows.android.common.network.bean.CardVo
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.rx3.await
import retrofit2.HttpException

private const val REMOTE_DEADLINE_WITH_CACHE_MS = 8_000L

class CloudRecordingAudioRepository(context: Context) {
    /**
     * The application context is kept so the repository does not hold an Activity alive.
     */
    private val context = context.applicationContext
    /**
     * loadCached builds a CloudAudioCard from the cached card detail. A blank user id gives a null
     * fingerprint, and duration comes from the audio reference when positive, otherwise from
     * meetingDuration. For example, durationMs 0 with meetingDuration 90000 gives 90000. save
     * writes into a cache scoped by card id, revision and audio reference. Its beforePublish hook
     * reloads the card from the server, so a download is kept only if the card still matches the
     * resource.
     */
    private val core = CloudRecordingAudioCore(
        current = { RecordingAudioSource.isCurrent(this.context, it) },
        loadRemote = ::loadAuthoritativeCard,
        loadCached = { cardId, owner ->
            CardDetailCache.load(this.context, cardId)?.let { card ->
                CloudAudioCard(
                    cardId = card.card_id,
                    title = card.title.orEmpty(),
                    ownerFingerprint = card.user_id?.takeIf { it.isNotBlank() }?.let(AccountEpochGates::fingerprintFor),
                    audioRef = card.payload?.info?.audioRef?.copy(),
                    revision = card.updated_at,
                    durationMs = card.payload?.info?.audioRef?.durationMs?.takeIf { it > 0L }
                        ?: card.payload?.info?.meetingDuration?.takeIf { it > 0L },
                )
            }
        },
        cached = { sourceRef, owner, cacheScope ->
            RecordingAudioSource.completeRemoteCache(this.context, sourceRef, owner, cacheScope)
        },
        save = { resource ->
            val scope = RecordingAudioSource.cloudCacheScope(resource.cardId, resource.cardRevision, resource.audioRef)
            RecordingAudioCache(
                context = this.context,
                owner = resource.owner,
                cacheScope = scope,
                beforePublish = {
                    // Re-check the card on the server before the downloaded audio is kept.
                    val current = loadAuthoritativeCard(resource.cardId, resource.owner)
                    if (current.ownerFingerprint != resource.owner.ownerFingerprint) {
                        // A server owner fingerprint that differs from the resource owner's is
                        // reported as permission denied.
                        throw CloudAudioLoadFailure(CloudRecordingAudioFailure.PERMISSION_DENIED)
                    }
                    if (!(current.revision == resource.cardRevision &&
                        RecordingAudioSource.sameSource(current.audioRef, resource.audioRef) &&
                        current.audioRef?.size == resource.audioRef.size &&
                        RecordingAudioSource.cloudCacheScope(current.cardId, current.revision, current.audioRef) == scope)
                    ) {
                        // Any change in revision, audio source, byte size or derived cache scope
                        // since the resource was resolved means the file may not match the card,
                        // so it is rejected rather than published.
                        throw CloudAudioLoadFailure(CloudRecordingAudioFailure.SOURCE_CHANGED)
                    }
                    true
                },
            ).save(resource.audioRef)
        },
    )

    suspend fun resolve(
        cardId: String,
        owner: AccountEpochToken,
    ): CloudRecordingAudioResult {
        // Every result except NO_AUDIO for this same owner is returned unchanged. A null metadata
        // also skips the fallback.
        val cloudResult = core.resolve(cardId, owner)
        // Without cloud audio, fall back to original recordings imported from the device.
        if (
            cloudResult is CloudRecordingAudioResult.Unavailable &&
            cloudResult.reason == CloudRecordingAudioFailure.NO_AUDIO &&
            cloudResult.metadata?.owner == owner
        ) {
            val title = cloudResult.metadata?.title.orEmpty()
            // Only the first recovered part becomes the playback file. All parts are kept in
            // originalParts so download can re-verify each one.
            val originalParts = Mr20SourceRecovery.resolve(context, cardId, owner)
            // The built AudioRefData is labelled mp3 and converts durationSec to milliseconds, so
            // 95 becomes 95000. cardRevision is null because this audio is not tied to a server
            // revision.
            originalParts.firstOrNull()?.let { proof ->
                return CloudRecordingAudioResult.Ready(
                    CloudRecordingAudioResource(
                        cardId = cardId,
                        title = title,
                        playbackPath = proof.localPath,
                        completeLocalFile = File(proof.localPath),
                        sourceLabel = CloudRecordingAudioSourceLabel.LOCAL_ORIGINAL,
                        owner = owner,
                        audioRef = AudioRefData(
                            size = proof.copySizeBytes,
                            format = "mp3",
                            durationMs = proof.target.durationSec * 1000,
                            recordingAudioFileName = File(proof.localPath).name,
                        ),
                        cardRevision = null,
                        originalParts = originalParts,
                    ),
                )
            }
        }
        // An empty recovery list also ends here, returning the original NO_AUDIO result.
        return cloudResult
    }

    /** The card [cardId] as cached on this device for the signed-in account, or null. */
    suspend fun cachedCard(cardId: String): CardVo? = CardDetailCache.load(context, cardId)

    /**
     * Local originals are not fetched. They are Ready only if every part is still current,
     * otherwise SOURCE_CHANGED. An empty originalParts list passes all() and is Ready.
     */
    suspend fun download(resource: CloudRecordingAudioResource): CloudRecordingAudioResult =
        if (resource.sourceLabel == CloudRecordingAudioSourceLabel.LOCAL_ORIGINAL) {
            val current = resource.originalParts.all {
                Mr20SourceRecovery.current(context, resource.cardId, resource.owner, it)
            }
            if (current) {
                CloudRecordingAudioResult.Ready(resource)
            } else {
                CloudRecordingAudioResult.Unavailable(CloudRecordingAudioFailure.SOURCE_CHANGED)
            }
        } else {
            core.download(resource)
        }

    /**
     * Fetches the card from the server for owner. It serves both the core's remote load and the
     * pre-publish check in save.
     */
    private suspend fun loadAuthoritativeCard(cardId: String, owner: AccountEpochToken): CloudAudioCard {
        return try {
            val response = ApiClient.apiService.getCard(cardId, owner).await()
            val detail = if (response.success) {
                response.data
            } else {
                // An unsuccessful response is classified by its reported HTTP status. A missing
                // status counts as NETWORK.
                throw CloudAudioLoadFailure(reasonForStatus(response.error?.http_status))
            }
            // The account check runs after the request completes, so a sign-out or account switch
            // during the call fails with ACCOUNT_CHANGED before anything is cached or returned.
            if (!RecordingAudioSource.isCurrent(context, owner))
                throw CloudAudioLoadFailure(CloudRecordingAudioFailure.ACCOUNT_CHANGED)
            val ownerFingerprint = detail.user_id?.takeIf { it.isNotBlank() }
                ?.let(AccountEpochGates::fingerprintFor)
            // Only a card owned by the requesting account is written to the cache. The card is
            // returned either way, so callers can still see the owner mismatch.
            if (ownerFingerprint == owner.ownerFingerprint) {
                CardDetailCache.saveIfCurrent(context, detail, owner)
            }
            CloudAudioCard(
                cardId = detail.card_id,
                title = detail.title.orEmpty(),
                ownerFingerprint = ownerFingerprint,
                audioRef = detail.payload?.info?.audioRef?.copy(),
                revision = detail.updated_at,
                durationMs = detail.payload?.info?.audioRef?.durationMs?.takeIf { it > 0L }
                    ?: detail.payload?.info?.meetingDuration?.takeIf { it > 0L },
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown untouched so coroutine cancellation is not reported as a
            // load failure.
            throw error
        } catch (error: HttpException) {
            // Retrofit HTTP errors are mapped by status code, so 404 becomes NOT_FOUND.
            throw CloudAudioLoadFailure(reasonForStatus(error.code()))
        } catch (error: CloudAudioLoadFailure) {
            // This catch must stay before the IOException one: CloudAudioLoadFailure is an
            // IOException, and its reason would otherwise be replaced by NETWORK.
            throw error
        } catch (_: IOException) {
            // Any other I/O error, such as a dropped connection, becomes NETWORK.
            throw CloudAudioLoadFailure(CloudRecordingAudioFailure.NETWORK)
        }
    }

    /**
     * Every status not listed, including 500 and null, is treated as NETWORK.
     */
    private fun reasonForStatus(status: Int?): CloudRecordingAudioFailure = when (status) {
        401, 403 -> CloudRecordingAudioFailure.PERMISSION_DENIED
        404, 410 -> CloudRecordingAudioFailure.NOT_FOUND
        else -> CloudRecordingAudioFailure.NETWORK
    }
}
