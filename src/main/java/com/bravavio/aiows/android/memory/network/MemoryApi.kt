/*
 * Declares the v3 memory endpoints for Retrofit; each call returns an RxJava Single of a
 * MemoryEnvelope, or a PagedEnvelope for contact and fact lists. Methods that take an
 * AccountEpochToken pass it with @Tag, which attaches it to the OkHttp request keyed by its type
 * rather than sending it; their comments mark them as account-sensitive. Null @Query values, such
 * as the default cursor, sortBy and memoryState, are left out of the URL. Three PUT methods share
 * v3/about-you with different bodies; the RequestBody variant sets Content-Type itself because its
 * body is sent as given, without a converter.
 */
package com.bravavio.aiows.android.memory.network

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.memory.network.bean.AboutYouBean
import com.bravavio.aiows.android.memory.network.bean.AboutYouDraftData
import com.bravavio.aiows.android.memory.network.bean.AboutYouDraftRequest
import com.bravavio.aiows.android.memory.network.bean.AboutYouProfileLanguageRequest
import com.bravavio.aiows.android.memory.network.bean.AboutYouUpdateRequest
import com.bravavio.aiows.android.memory.network.bean.ContactBean
import com.bravavio.aiows.android.memory.network.bean.ContactDetailsData
import com.bravavio.aiows.android.memory.network.bean.FactBean
import com.bravavio.aiows.android.memory.network.bean.MemoryEnvelope
import com.bravavio.aiows.android.memory.network.bean.PagedEnvelope
import com.bravavio.aiows.android.memory.network.bean.VoiceprintAudioPlayback
import com.bravavio.aiows.android.memory.network.bean.VoiceprintAudioUploadRequest
import com.bravavio.aiows.android.memory.network.bean.VoiceprintEnrollData
import com.bravavio.aiows.android.memory.network.bean.VoiceprintEnrollRequest
import com.bravavio.aiows.android.memory.network.bean.VoiceprintRecordingPauseBean
import com.bravavio.aiows.android.memory.network.bean.VoiceprintRecordingPauseRequest
import com.bravavio.aiows.android.memory.network.bean.VoiceprintSettingsBean
import com.bravavio.aiows.android.memory.network.bean.VoiceprintSettingsPatchRequest
import com.bravavio.aiows.android.memory.network.bean.VoiceprintSummaryBean
import io.reactivex.rxjava3.core.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * 记忆 API(v3)。
 */
interface MemoryApi {

    /** PATCH /v3/contacts/{contactId}/memory-visibility。写方法=账号敏感,需 Tag(epoch)。 */
    @PATCH("v3/contacts/{contactId}/memory-visibility")
    fun setContactMemoryVisibility(
        @Path("contactId") contactId: String,
        @Body request: ContactMemoryVisibilityRequest,
        @Tag epoch: AccountEpochToken?,
    ): Single<MemoryEnvelope<ContactMemoryVisibility>>

    // --- 声纹(v3) ---

    /** GET /v3/voiceprints */
    @GET("v3/voiceprints")
    fun getVoiceprints(): Single<MemoryEnvelope<VoiceprintSummaryBean>>

    /** POST /v3/voiceprints/self — 自己声音入库。account-scoped 写需 Tag。 */
    @POST("v3/voiceprints/self")
    fun enrollSelfVoiceprint(
        @Body request: VoiceprintEnrollRequest,
        @Tag epoch: AccountEpochToken? = null,
    ): Single<MemoryEnvelope<VoiceprintEnrollData>>

    /** POST /v3/voiceprints/self/audio — 样本上传。 */
    @POST("v3/voiceprints/self/audio")
    fun uploadVoiceprintAudio(
        @Body body: VoiceprintAudioUploadRequest,
        @Tag epoch: AccountEpochToken?,
    ): Single<MemoryEnvelope<VoiceprintEnrollData>>

    /** DELETE /v3/voiceprints/{contactCardId}。 */
    @DELETE("v3/voiceprints/{contactCardId}")
    fun deleteVoiceprint(
        @Path("contactCardId") contactCardId: String,
    ): Single<MemoryEnvelope<VoiceprintEnrollData>>

    /** GET /v3/voiceprints/settings */
    @GET("v3/voiceprints/settings")
    fun getVoiceprintSettings(): Single<MemoryEnvelope<VoiceprintSettingsBean>>

    /** PATCH /v3/voiceprints/settings */
    @PATCH("v3/voiceprints/settings")
    fun patchVoiceprintSettings(
        @Body request: VoiceprintSettingsPatchRequest,
    ): Single<MemoryEnvelope<VoiceprintSettingsBean>>

    /** GET /v3/voiceprints/recordings/{cardId} — 取单场录音学习状态。 */
    @GET("v3/voiceprints/recordings/{cardId}")
    fun getRecordingLearningPause(
        @Path("cardId") cardId: String,
    ): Single<MemoryEnvelope<VoiceprintRecordingPauseBean>>

    /** PATCH /v3/voiceprints/recordings/{cardId} — 更新单场录音学习状态。 */
    @PATCH("v3/voiceprints/recordings/{cardId}")
    fun patchRecordingLearningPause(
        @Path("cardId") cardId: String,
        @Body request: VoiceprintRecordingPauseRequest,
    ): Single<MemoryEnvelope<VoiceprintRecordingPauseBean>>

    /** GET /v3/voiceprints/self/audio */
    @GET("v3/voiceprints/self/audio")
    fun getVoiceprintAudio(
        @Tag epoch: AccountEpochToken?,
    ): Single<MemoryEnvelope<VoiceprintAudioPlayback>>

    /** GET /v3/contacts?exclude_placeholders=true&exclude_self=true&lean=true&limit=*&cursor=*。*/
    @GET("v3/contacts")
    fun getContacts(
        @Query("exclude_placeholders") excludePlaceholders: Boolean = true,
        @Query("exclude_self") excludeSelf: Boolean = true,
        @Query("lean") lean: Boolean = true,
        @Query("limit") limit: Int = 50,
        @Query("cursor") cursor: String? = null,
        @Query("sort_by") sortBy: String? = null,
        @Query("order") order: String? = null,
        @Query("memory_state") memoryState: String? = null,
        @Tag epoch: AccountEpochToken? = null,
    ): Single<PagedEnvelope<ContactBean>>

    /** GET /v3/contacts/{contactId}/details。 */
    @GET("v3/contacts/{contactId}/details")
    fun getContactDetails(
        @Path("contactId") contactId: String,
    ): Single<MemoryEnvelope<ContactDetailsData>>

    /**
     * GET /v3/facts?limit=*&cursor=*&person_id=*。
     *
     * @param personId 可选过滤:传 contactId 仅拉该人相关记忆。单页默认 50。
     */
    @GET("v3/facts")
    fun getFacts(
        @Query("limit") limit: Int = 50,
        @Query("cursor") cursor: String? = null,
        @Query("person_id") personId: String? = null,
    ): Single<PagedEnvelope<FactBean>>

    /**
     * GET /v3/facts/{factId}。account-scoped 读需 Tag。
     */
    @GET("v3/facts/{factId}")
    fun getFact(
        @Path("factId") factId: String,
        @Tag epoch: AccountEpochToken?,
    ): Single<MemoryEnvelope<FactBean>>



    /**
     * PUT /v3/about-you。
     */
    @PUT("v3/about-you")
    fun updateAboutYou(
        @Body request: AboutYouUpdateRequest,
    ): Single<MemoryEnvelope<AboutYouBean>>

    /**
     * PUT /v3/about-you(携 `key:null` 清空)。原始 JSON body,需显式 Content-Type。
     */
    @Headers("Content-Type: application/json")
    @PUT("v3/about-you")
    fun updateAboutYouAllowingClear(
        @Body body: RequestBody,
    ): Single<MemoryEnvelope<AboutYouBean>>

    /**
     * PUT /v3/about-you。profile-language 写,账号敏感需 Tag。
     */
    @PUT("v3/about-you")
    fun updateProfileLanguage(
        @Body request: AboutYouProfileLanguageRequest,
        @Tag epoch: AccountEpochToken?,
    ): Single<MemoryEnvelope<AboutYouBean>>

    /**
     * POST /v3/about-you/draft。
     */
    @POST("v3/about-you/draft")
    fun generateAboutYouDraft(
        @Body request: AboutYouDraftRequest,
    ): io.reactivex.rxjava3.core.Single<MemoryEnvelope<AboutYouDraftData>>

    /**
     * GET v3/about-you takes no epoch tag and returns the same AboutYouBean envelope as the three
     * PUTs, which is the type AboutYouCache stores. The fully qualified Single is the same RxJava
     * 3 type imported above.
     */
    @GET("v3/about-you")
    fun getAboutYou(): io.reactivex.rxjava3.core.Single<MemoryEnvelope<AboutYouBean>>
}
