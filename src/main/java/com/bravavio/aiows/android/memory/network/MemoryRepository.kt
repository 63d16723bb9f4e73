/*
 * Wraps each memory-API call in a Single that ends as a MemoryResult, so callers never see raw
 * envelopes or stream errors. Plain envelopes go through toResult, which uses toApiCallResult with
 * localized failure messages. Paged envelopes go through toPagedResult, which builds PagedData
 * itself and turns thrown errors into failures. The about-you read, the contact and fact lists,
 * and the single-fact read also get withForegroundReadDeadline. subscribeUi is the bridge to UI
 * code: it runs the call on the IO scheduler and delivers every outcome on the main thread.
 */
package com.bravavio.aiows.android.memory.network

import com.google.gson.Gson
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.WireGson
import com.bravavio.aiows.android.common.network.withForegroundReadDeadline
import com.bravavio.aiows.android.memory.network.bean.AboutYouBean
import com.bravavio.aiows.android.memory.network.bean.AboutYouDraftData
import com.bravavio.aiows.android.memory.network.bean.AboutYouDraftRequest
import com.bravavio.aiows.android.memory.network.bean.AboutYouIdentityRequest
import com.bravavio.aiows.android.memory.network.bean.AboutYouUpdateRequest
import com.bravavio.aiows.android.memory.network.bean.ContactBean
import com.bravavio.aiows.android.memory.network.bean.ContactDetailsData
import com.bravavio.aiows.android.memory.network.bean.FactBean
import com.bravavio.aiows.android.memory.network.bean.VoiceprintAudioPlayback
import com.bravavio.aiows.android.memory.network.bean.VoiceprintAudioUploadRequest
import com.bravavio.aiows.android.memory.network.bean.VoiceprintEnrollData
import com.bravavio.aiows.android.memory.network.bean.VoiceprintEnrollRequest
import com.bravavio.aiows.android.memory.network.bean.VoiceprintRecordingPauseBean
import com.bravavio.aiows.android.memory.network.bean.VoiceprintRecordingPauseRequest
import com.bravavio.aiows.android.memory.network.bean.VoiceprintSettingsBean
import com.bravavio.aiows.android.memory.network.bean.VoiceprintSettingsPatchRequest
import com.bravavio.aiows.android.memory.network.bean.VoiceprintSummaryBean
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import com.bravavio.aiows.android.common.network.ApiCallResult
import com.bravavio.aiows.android.common.network.ApiFailureMessages
import com.bravavio.aiows.android.common.network.apiCallResultFromError
import com.bravavio.aiows.android.common.network.toApiCallResult
import com.bravavio.aiows.android.memory.network.bean.MemoryEnvelope
import com.bravavio.aiows.android.memory.network.bean.PagedEnvelope

object MemoryRepository {
    /**
     * Built on first use, with serializeNulls set so that null fields are written as explicit JSON
     * nulls instead of being left out; only saveIdentity uses it.
     */
    private val nullSerializingGson: Gson by lazy {
        WireGson.builder().serializeNulls().create()
    }

    /**
     * The read ticket is captured before the request is built and handed back with the data only
     * on Success. runCatching keeps an exception in afterRead from turning an already successful
     * result into a stream error.
     */
    fun getAboutYou(): Single<MemoryResult<AboutYouBean>> {
        val readTicket = ProfileLanguageSync.captureRead()
        return ApiClient.memoryApi.getAboutYou()
            .withForegroundReadDeadline()
            .toResult()
            .doOnSuccess { result ->
                if (result is MemoryResult.Success) {
                    runCatching { ProfileLanguageSync.afterRead(readTicket, result.data) }
                }
            }
    }

    fun updateAboutYou(names: List<String>) =
        ApiClient.memoryApi.updateAboutYou(AboutYouUpdateRequest(names)).toResult()

    /**
     * The name becomes a one-element names list. The role is trimmed and a blank one becomes null,
     * so "  Nurse " is sent as "Nurse" and "   " as null.
     */
    fun saveOnboardingProfile(
        name: String,
        professionalRole: String?,
        introProfile: String? = null,
    ) =
        ApiClient.memoryApi.updateAboutYou(
            AboutYouUpdateRequest(
                names = listOf(name),
                professionalRole = professionalRole?.trim()?.takeIf(String::isNotEmpty),
                introProfile = introProfile,
            ),
        ).toResult()

    /**
     * Unlike saveOnboardingProfile, the body is serialized by hand with nullSerializingGson, so a
     * role of "   " trims to "", becomes null, and is sent as "professionalRole":null rather than
     * being omitted.
     */
    fun saveIdentity(names: List<String>, professionalRole: String?): Single<MemoryResult<AboutYouBean>> {
        val payload = AboutYouIdentityRequest(
            names = names,
            professionalRole = professionalRole?.trim()?.takeIf(String::isNotEmpty),
        )
        val body = nullSerializingGson
            .toJson(payload)
            .toRequestBody(JSON_MEDIA_TYPE)
        return ApiClient.memoryApi.updateAboutYouAllowingClear(body).toResult()
    }

    /**
     * Applies the same trim-and-blank-to-null rule to professionalRole; introText is sent as
     * given.
     */
    fun generateAboutYouDraft(introText: String, professionalRole: String?) =
        ApiClient.memoryApi.generateAboutYouDraft(
            AboutYouDraftRequest(
                introText = introText,
                professionalRole = professionalRole?.trim()?.takeIf(String::isNotEmpty),
            ),
        ).toResult()

    /**
     * Pass the nextCursor from the previous PagedData to fetch the next page. sortBy and order are
     * forwarded unchanged, including null.
     */
    fun getContacts(
        cursor: String? = null,
        limit: Int = 50,
        sortBy: String? = null,
        order: String? = null,
    ): Single<MemoryResult<PagedData<ContactBean>>> =
        ApiClient.memoryApi.getContacts(limit = limit, cursor = cursor, sortBy = sortBy, order = order)
            .withForegroundReadDeadline()
            .toPagedResult()

    fun getContactDetails(contactId: String): Single<MemoryResult<ContactDetailsData>> =
        ApiClient.memoryApi.getContactDetails(contactId).toResult()

    /**
     * Uses the same contacts endpoint as getContacts, filtered by the fixed memoryState "removed"
     * and carrying the account epoch token. No limit or sort arguments are passed.
     */
    fun removedContacts(
        cursor: String?,
        epoch: AccountEpochToken,
    ): Single<MemoryResult<PagedData<ContactBean>>> =
        ApiClient.memoryApi.getContacts(cursor = cursor, memoryState = "removed", epoch = epoch)
            .withForegroundReadDeadline()
            .toPagedResult()

    /**
     * The removed flag is wrapped in a ContactMemoryVisibilityRequest and sent with the epoch
     * token. This call has no foreground read deadline.
     */
    fun setContactMemoryRemoved(
        contactId: String,
        removed: Boolean,
        epoch: AccountEpochToken,
    ): Single<MemoryResult<ContactMemoryVisibility>> =
        ApiClient.memoryApi.setContactMemoryVisibility(
            contactId,
            ContactMemoryVisibilityRequest(removed),
            epoch,
        ).toResult()

    fun getFact(factId: String, epoch: AccountEpochToken): Single<MemoryResult<FactBean>> =
        ApiClient.memoryApi.getFact(factId, epoch)
            .withForegroundReadDeadline()
            .toResult()

    fun getFacts(
        cursor: String? = null,
        limit: Int = 50,
        personId: String? = null,
    ): Single<MemoryResult<PagedData<FactBean>>> =
        ApiClient.memoryApi.getFacts(limit = limit, cursor = cursor, personId = personId)
            .withForegroundReadDeadline()
            .toPagedResult()

    fun uploadVoiceprintAudio(data: String, epoch: AccountEpochToken): Single<MemoryResult<VoiceprintEnrollData>> =
        ApiClient.memoryApi.uploadVoiceprintAudio(VoiceprintAudioUploadRequest(data), epoch).toResult()

    fun getVoiceprintAudio(epoch: AccountEpochToken): Single<MemoryResult<VoiceprintAudioPlayback>> =
        ApiClient.memoryApi.getVoiceprintAudio(epoch).toResult()

    fun getVoiceprints(): Single<MemoryResult<VoiceprintSummaryBean>> =
        ApiClient.memoryApi.getVoiceprints().toResult()

    /**
     * The epoch defaults to null, so callers without an account epoch token can still enroll.
     */
    fun enrollSelfVoiceprint(
        objectKey: String,
        epoch: AccountEpochToken? = null,
    ): Single<MemoryResult<VoiceprintEnrollData>> =
        ApiClient.memoryApi.enrollSelfVoiceprint(VoiceprintEnrollRequest(objectKey), epoch).toResult()

    fun deleteVoiceprint(contactCardId: String): Single<MemoryResult<VoiceprintEnrollData>> =
        ApiClient.memoryApi.deleteVoiceprint(contactCardId).toResult()

    fun getVoiceprintSettings(): Single<MemoryResult<VoiceprintSettingsBean>> =
        ApiClient.memoryApi.getVoiceprintSettings().toResult()

    fun patchVoiceprintSettings(
        request: VoiceprintSettingsPatchRequest,
    ): Single<MemoryResult<VoiceprintSettingsBean>> =
        ApiClient.memoryApi.patchVoiceprintSettings(request).toResult()

    fun getRecordingLearningPause(
        cardId: String,
    ): Single<MemoryResult<VoiceprintRecordingPauseBean>> =
        ApiClient.memoryApi.getRecordingLearningPause(cardId).toResult()

    fun patchRecordingLearningPause(
        cardId: String,
        paused: Boolean,
    ): Single<MemoryResult<VoiceprintRecordingPauseBean>> =
        ApiClient.memoryApi.patchRecordingLearningPause(
            cardId,
            VoiceprintRecordingPauseRequest(paused),
        ).toResult()

    /**
     * Every path ends in onResult on the main thread. Any error that reaches the subscriber,
     * including one raised inside a mapper, becomes a Failure with code "unknown" and the generic
     * chat error string. The returned Disposable is the caller's only handle for cancelling the
     * call.
     */
    fun <T> subscribeUi(
        single: Single<MemoryResult<T>>,
        onResult: (MemoryResult<T>) -> Unit,
    ): Disposable {
        return single
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onResult(it)
                },
                {
                    onResult(MemoryResult.Failure("unknown", HeraApp.instance.getString(R.string.chat_session_err_generic)))
                },
            )
    }

    /**
     * Content type for the hand-built request body in saveIdentity.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
}


/**
 * Delegates envelope and error handling to toApiCallResult with the memory failure strings, then
 * converts the three ApiCallResult cases one to one.
 */
internal fun <T> Single<MemoryEnvelope<T>>.toResult(): Single<MemoryResult<T>> =
    toApiCallResult(memoryFailureMessages()).map { it.toMemoryResult() }

internal fun <T> Single<PagedEnvelope<T>>.toPagedResult(): Single<MemoryResult<PagedData<T>>> {
    // Transport and parsing errors are handled by the onErrorReturn below. This map only sorts
    // envelopes by their success flag.
    return this.map { envelope ->
            if (envelope.success) {
                // A null data becomes an empty list. hasMore is true only when the envelope says
                // exactly true, so a missing hasMore of null yields false and paging stops.
                MemoryResult.Success(
                    PagedData(
                        items = envelope.data ?: emptyList(),
                        hasMore = envelope.hasMore == true,
                        nextCursor = envelope.nextCursor,
                    )
                )
            } else {
                // When the envelope has no error or no message, the 503 unavailable string is
                // shown. code and httpStatus then stay null.
                MemoryResult.Failure(
                    code = envelope.error?.code,
                    message = envelope.error?.message ?: HeraApp.instance.getString(R.string.error_503_unavailable),
                    httpStatus = envelope.error?.httpStatus,
                )
            }
        }
        .onErrorReturn { apiCallResultFromError<PagedData<T>>(it, memoryFailureMessages()).toMemoryResult() }
}

/**
 * The when is exhaustive over ApiCallResult, so a new case there will not compile until it is
 * mapped here.
 */
internal fun <T> ApiCallResult<T>.toMemoryResult(): MemoryResult<T> = when (this) {
    is ApiCallResult.Success -> MemoryResult.Success(data)
    is ApiCallResult.Failure -> MemoryResult.Failure(code, message, httpStatus)
    ApiCallResult.Unauthorized -> MemoryResult.Unauthorized
}

/**
 * Strings are read from the application on every call rather than cached, so each failure uses the
 * resources current at that moment.
 */
private fun memoryFailureMessages(): ApiFailureMessages = HeraApp.instance.let { app ->
    ApiFailureMessages(
        fallback = app.getString(R.string.error_unknown),
        unavailable = app.getString(R.string.error_503_unavailable),
        network = app.getString(R.string.error_network),
        timeout = app.getString(R.string.error_timeout),
    )
}
