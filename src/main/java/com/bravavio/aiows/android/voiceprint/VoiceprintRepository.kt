/*
 * Serves the voiceprint summary and the enroll, upload and delete calls through two
 * VoiceprintRequestCache instances: one holds the last summary for the current account owner, and
 * one is shared by every mutation. Summary fetches keep VoiceprintPreferences.selfEnrolled in step
 * with the fetched self entry. Each successful mutation clears the summary cache so the next
 * summary call refetches. The lookup helpers read only a summary cached for the current owner and
 * return null when there is none.
 */
package com.bravavio.aiows.android.voiceprint

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.network.bean.VoiceprintEnrollData
import com.bravavio.aiows.android.memory.network.bean.VoiceprintEntryBean
import com.bravavio.aiows.android.memory.network.bean.VoiceprintSummaryBean
import io.reactivex.rxjava3.core.Single

object VoiceprintRepository {
    private val cache = VoiceprintRequestCache<VoiceprintSummaryBean>()
    private val mutations = VoiceprintRequestCache<VoiceprintEnrollData>()

    private val cached: VoiceprintSummaryBean? get() = cache.read()

    fun summary(
        allowCached: Boolean = false,
        supersedesReads: Boolean = false
    ): Single<MemoryResult<VoiceprintSummaryBean>> {
        // With allowCached, a summary cached for the current owner is returned at once; otherwise,
        // or when nothing matches, a fresh request is made.
        if (allowCached) {
            cache.read()?.let { return Single.just(MemoryResult.Success(it)) }
        }
        // If this cache is cleared while the fetch is in flight, for example by a mutation calling
        // invalidateSummaryCache, the revision moves and this result comes back as
        // voiceprint/superseded instead of being stored.
        return cache.request(MemoryRepository.getVoiceprints(), { it }, supersedesReads) {
            VoiceprintPreferences.selfEnrolled = it.self?.hasReading == true
        }
    }

    fun uploadAndEnroll(
        data: String,
        epoch: AccountEpochToken
    ): Single<MemoryResult<VoiceprintEnrollData>> {
        // A Success that is not an enrolled, reading-origin enrollment with at least one segment
        // is turned into a voiceprint/invalid-enrollment Failure, so the success block below does
        // not run; for example, status enrolled with segmentCount 0 fails.
        return mutations.request(
            MemoryRepository.uploadVoiceprintAudio(data, epoch).map { result ->
                if (result is MemoryResult.Success &&
                    (
                        result.data.status != "enrolled" ||
                            result.data.origin != "reading" ||
                            result.data.segmentCount <= 0
                        )
                ) {
                    MemoryResult.Failure("voiceprint/invalid-enrollment", "")
                } else {
                    result
                }
            },
            { it }
        ) {
            invalidateSummaryCache()
            VoiceprintPreferences.selfEnrolled = true
        }
    }

    fun enrollSelf(
        objectKey: String,
        epoch: AccountEpochToken? = null
    ): Single<MemoryResult<VoiceprintEnrollData>> =
        mutations.request(MemoryRepository.enrollSelfVoiceprint(objectKey, epoch), { it }) {
            invalidateSummaryCache()
            VoiceprintPreferences.selfEnrolled = true
        }

    /** Non-blank contact-card ids of cached entries with learning authorized. */
    fun getAuthorizedContactIds(): Set<String>? =
        cached?.allEntries()?.filter { it.learningAuthorized }?.mapNotNull { it.contactCardId?.takeIf(String::isNotBlank) }?.toSet()

    /**
     * The self entry comes first, then contacts, then candidates; null lists contribute nothing.
     */
    private fun VoiceprintSummaryBean.allEntries(): List<VoiceprintEntryBean> =
        listOfNotNull(self) + contacts.orEmpty() + candidates.orEmpty()

    fun confirmedProfileContactIds(summary: VoiceprintSummaryBean): Set<String> =
        summary.allEntries().filter { it.hasAny }.mapNotNull { it.contactCardId }.toSet()

    fun entryFor(contactCardId: String): VoiceprintEntryBean? = cached?.let { entryFor(it, contactCardId) }

    /**
     * Returns the first entry in that order whose contactCardId matches exactly.
     */
    fun entryFor(data: VoiceprintSummaryBean, contactCardId: String): VoiceprintEntryBean? =
        data.allEntries().firstOrNull { it.contactCardId == contactCardId }

    fun selfContactCardId(): String? = cached?.self?.contactCardId

    fun invalidateSummaryCache() = cache.clear()

    /** Drops both the summary cache and the mutation cache. */
    fun clearCacheForAccountSwitch() {
        invalidateSummaryCache()
        // Clearing also moves the mutation revision, so a mutation still in flight resolves as
        // Unauthorized or voiceprint/superseded instead of running its success block.
        mutations.clear()
    }

    fun delete(contactCardId: String): Single<MemoryResult<VoiceprintEnrollData>> =
        mutations.request(MemoryRepository.deleteVoiceprint(contactCardId), { it }) {
            // This must run before the cache is cleared, because selfContactCardId reads the
            // cached summary and returns null once it is gone.
            if (selfContactCardId() == contactCardId) VoiceprintPreferences.selfEnrolled = false
            invalidateSummaryCache()
        }
}
