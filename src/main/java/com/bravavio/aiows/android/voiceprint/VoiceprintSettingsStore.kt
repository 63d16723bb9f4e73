/*
 * Loads and patches the voiceprint settings through one VoiceprintRequestCache and exposes the
 * copy cached for the current owner through read-only properties. Every patch uses
 * supersedesReads, so a load still in flight when a patch is issued is superseded rather than
 * overwriting the patched settings. The two contact patches also clear the voiceprint summary
 * cache on success.
 */
package com.bravavio.aiows.android.voiceprint

import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.network.bean.VoiceprintConsentPayload
import com.bravavio.aiows.android.memory.network.bean.VoiceprintSettingsBean
import com.bravavio.aiows.android.memory.network.bean.VoiceprintSettingsPatchRequest
import io.reactivex.rxjava3.core.Single

/** Voiceprint settings and contact recognition authorization. */
object VoiceprintSettingsStore {
    private val cache = VoiceprintRequestCache<VoiceprintSettingsBean>()

    private val cached: VoiceprintSettingsBean? get() = cache.read()
    /**
     * Sent with every contact enablement and passed to needsConsentReconfirmation as the version
     * to check the cached settings against.
     */
    const val CONSENT_VERSION = "2026-09-16"

    val cachedSettings: VoiceprintSettingsBean? get() = cached

    /**
     * Null, not false, when no settings are cached for the current owner.
     */
    val contactsRecognitionEnabled: Boolean? get() = cached?.recognizeContactsEnabled

    /**
     * Also false when nothing is cached, since only a true result counts.
     */
    val needsConsentReconfirmation: Boolean
        get() = cached?.needsConsentReconfirmation(CONSENT_VERSION) == true

    fun load(): Single<MemoryResult<VoiceprintSettingsBean>> =
        cache.request(MemoryRepository.getVoiceprintSettings(), { it })

    /**
     * Answers from the cache only when it holds settings for the current owner; otherwise it
     * issues load.
     */
    fun loadCachedFirst(): Single<MemoryResult<VoiceprintSettingsBean>> =
        cache.read()?.let { Single.just(MemoryResult.Success(it)) }
            ?: load()

    /**
     * Always sends recognizeContactsEnabled true; the two flags only fill the consent payload
     * together with CONSENT_VERSION.
     */
    fun enableContacts(
        authorization: Boolean,
        regionLimits: Boolean
    ): Single<MemoryResult<VoiceprintSettingsBean>> =
        cache.request(MemoryRepository.patchVoiceprintSettings(
            VoiceprintSettingsPatchRequest(
                recognizeContactsEnabled = true,
                consent = VoiceprintConsentPayload(
                    authorization,
                    regionLimits,
                    CONSENT_VERSION
                )
            )
        ), { it }, supersedesReads = true) { VoiceprintRepository.invalidateSummaryCache() }

    /**
     * Unlike the contact patches, this leaves the voiceprint summary cache in place on success.
     */
    fun setSelfEnabled(enabled: Boolean): Single<MemoryResult<VoiceprintSettingsBean>> =
        cache.request(
            MemoryRepository.patchVoiceprintSettings(
                VoiceprintSettingsPatchRequest(recognizeSelfEnabled = enabled)
            ),
            { it },
            supersedesReads = true
        )

    fun disableContacts(): Single<MemoryResult<VoiceprintSettingsBean>> =
        cache.request(
            MemoryRepository.patchVoiceprintSettings(
                VoiceprintSettingsPatchRequest(recognizeContactsEnabled = false)
            ),
            { it },
            supersedesReads = true
        ) { VoiceprintRepository.invalidateSummaryCache() }

    /**
     * Also advances the revision, so a settings request still in flight is not stored.
     */
    fun clearCacheForAccountSwitch() = cache.clear()
}
