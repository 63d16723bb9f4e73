/*
 * Declares the app's HTTP API as a Retrofit interface. Retrofit builds the implementation at
 * runtime, and each method turns its annotated arguments into one request on a relative v3 path,
 * resolved against the client's base URL. Arguments become path segments, query parameters,
 * headers or a body written by the configured converter. @Tag arguments ride on the OkHttp request
 * as typed tags for request handling elsewhere to read. Three result styles coexist: RxJava Single
 * for most calls, a raw Call where the caller runs the request itself, and suspend functions for
 * coroutine callers. Several methods share one path but differ in argument or response types, so
 * the chosen method decides how the body is written and read.
 */
package com.bravavio.aiows.android.common.network

import com.google.gson.JsonElement
import com.bravavio.aiows.android.ainote.AiNoteLanguageEnvelope
import com.bravavio.aiows.android.ainote.AiNoteViewEnvelope
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.device.OtherPhoneConnectionHintRequest
import com.bravavio.aiows.android.box.device.OtherPhoneConnectionHintResponse
import com.bravavio.aiows.android.box.filesync.DeviceFileMarkUploadedRequest
import com.bravavio.aiows.android.box.filesync.DeviceFileMarkUploadedResponse
import com.bravavio.aiows.android.box.filesync.DeviceFileStatusRequest
import com.bravavio.aiows.android.box.filesync.DeviceFileStatusResponse
import com.bravavio.aiows.android.common.alibaba.bean.MeetingConfig
import com.bravavio.aiows.android.common.alibaba.bean.MeetingJoinResponse
import com.bravavio.aiows.android.common.alibaba.bean.StopMeetingConfig
import com.bravavio.aiows.android.common.alibaba.bean.StopMeetingResponse
import com.bravavio.aiows.android.common.clientstatus.ClientStatusRequest
import com.bravavio.aiows.android.common.clientstatus.ClientStatusResponse
import com.bravavio.aiows.android.common.google.network.bean.SpeechRecognitionRequest
import com.bravavio.aiows.android.common.google.network.bean.SpeechRecognitionResult
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStartRequest
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStartResponse
import com.bravavio.aiows.android.common.network.bean.AccountDeletionStateResponse
import com.bravavio.aiows.android.common.network.bean.AccountDeletionVerifyRequest
import com.bravavio.aiows.android.common.network.bean.AppleAuthRequest
import com.bravavio.aiows.android.common.network.bean.AppleTicketRedeemRequest
import com.bravavio.aiows.android.common.network.bean.AppleTicketRedeemResponse
import com.bravavio.aiows.android.common.network.bean.BindAppleRequest
import com.bravavio.aiows.android.common.network.bean.BindAppleResponse
import com.bravavio.aiows.android.common.network.bean.BindEmailStartRequest
import com.bravavio.aiows.android.common.network.bean.BindEmailVerifyRequest
import com.bravavio.aiows.android.common.network.bean.BindEmailVerifyResponse
import com.bravavio.aiows.android.common.network.bean.BindGoogleRequest
import com.bravavio.aiows.android.common.network.bean.BindGoogleResponse
import com.bravavio.aiows.android.common.network.bean.BindPhoneStartRequest
import com.bravavio.aiows.android.common.network.bean.BindPhoneVerifyRequest
import com.bravavio.aiows.android.common.network.bean.BindPhoneVerifyResponse
import com.bravavio.aiows.android.common.network.bean.CardVoResponse
import com.bravavio.aiows.android.common.network.bean.CardPurgeResponse
import com.bravavio.aiows.android.common.network.bean.CardReadBatchRequest
import com.bravavio.aiows.android.common.network.bean.CardReadBatchResponse
import com.bravavio.aiows.android.common.network.bean.CardReadInitRequest
import com.bravavio.aiows.android.common.network.bean.CardReadInitResponse
import com.bravavio.aiows.android.common.network.bean.CardRequest
import com.bravavio.aiows.android.common.network.bean.CardResponse
import com.bravavio.aiows.android.common.network.bean.CardRestoreResponse
import com.bravavio.aiows.android.common.network.bean.CardTrashBatchRequest
import com.bravavio.aiows.android.common.network.bean.CardTrashBatchResponse
import com.bravavio.aiows.android.common.network.bean.CardsResponse
import com.bravavio.aiows.android.common.network.bean.CellularAckRequest
import com.bravavio.aiows.android.common.network.bean.CellularSettingsEnvelope
import com.bravavio.aiows.android.common.network.bean.CellularStateEnvelope
import com.bravavio.aiows.android.common.network.bean.CellularUploadUpdateRequest
import com.bravavio.aiows.android.common.network.bean.ChatSessionRenameRequest
import com.bravavio.aiows.android.common.network.bean.ChatSessionsResponse
import com.bravavio.aiows.android.common.network.bean.CloudBatchItems
import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import com.bravavio.aiows.android.common.network.bean.CloudBatchOperations
import com.bravavio.aiows.android.common.network.bean.CloudSelectionConfirmation
import com.bravavio.aiows.android.common.network.bean.CloudSelectionEnvelope
import com.bravavio.aiows.android.common.network.bean.CloudSelectionScope
import com.bravavio.aiows.android.common.network.bean.CloudSelectionSnapshot
import com.bravavio.aiows.android.common.network.bean.DeviceAutomaticImportRequest
import com.bravavio.aiows.android.common.network.bean.DeviceAutomaticImportResponse
import com.bravavio.aiows.android.common.network.bean.DeviceBenefitActivateRequest
import com.bravavio.aiows.android.common.network.bean.DeviceBenefitsEnvelope
import com.bravavio.aiows.android.common.network.bean.DeviceBindRequest
import com.bravavio.aiows.android.common.network.bean.DeviceBindResponse
import com.bravavio.aiows.android.common.network.bean.DeviceBindingStatusRequest
import com.bravavio.aiows.android.common.network.bean.DeviceBindingStatusResponse
import com.bravavio.aiows.android.common.network.bean.DeviceClockSyncEnvelope
import com.bravavio.aiows.android.common.network.bean.DeviceClockSyncRequest
import com.bravavio.aiows.android.common.network.bean.DeviceImportSettingsMigrationRequest
import com.bravavio.aiows.android.common.network.bean.DeviceImportSettingsRequest
import com.bravavio.aiows.android.common.network.bean.DeviceKeyResponse
import com.bravavio.aiows.android.common.network.bean.DeviceUnbindRequest
import com.bravavio.aiows.android.common.network.bean.DeviceUnbindResponse
import com.bravavio.aiows.android.common.network.bean.DeviceUpdateRequest
import com.bravavio.aiows.android.common.network.bean.DeviceUpdateResponse
import com.bravavio.aiows.android.common.network.bean.DevicesListResponse
import com.bravavio.aiows.android.common.network.bean.FeedbackRequest
import com.bravavio.aiows.android.common.network.bean.FeedbackResponse
import com.bravavio.aiows.android.common.network.bean.FirmwareCheckEnvelope
import com.bravavio.aiows.android.common.network.bean.GlobalSearchResponse
import com.bravavio.aiows.android.common.network.bean.GoogleAuthRequest
import com.bravavio.aiows.android.common.network.bean.GuideState
import com.bravavio.aiows.android.common.network.bean.GuideStateResponse
import com.bravavio.aiows.android.common.network.bean.GuideStatesResponse
import com.bravavio.aiows.android.common.network.bean.HistoryMessageResponse
import com.bravavio.aiows.android.common.network.bean.IdentitiesResponse
import com.bravavio.aiows.android.common.network.bean.LogoutRequest
import com.bravavio.aiows.android.common.network.bean.LogoutResponse
import com.bravavio.aiows.android.common.network.bean.MessageFeedbackRequest
import com.bravavio.aiows.android.common.network.bean.MessageFeedbackResponse
import com.bravavio.aiows.android.common.network.bean.MessageResponse
import com.bravavio.aiows.android.common.network.bean.OtpStartRequest
import com.bravavio.aiows.android.common.network.bean.OtpStartResponse
import com.bravavio.aiows.android.common.network.bean.OtpVerifyRequest
import com.bravavio.aiows.android.common.network.bean.OtpVerifyResponse
import com.bravavio.aiows.android.common.network.bean.QuotaCheckRequest
import com.bravavio.aiows.android.common.network.bean.QuotaCheckResponse
import com.bravavio.aiows.android.common.network.bean.RawTranscriptResponse
import com.bravavio.aiows.android.common.network.bean.RecordingDayResponse
import com.bravavio.aiows.android.common.network.bean.RecordingReimportCancellationRequest
import com.bravavio.aiows.android.common.network.bean.RecordingReimportCancellationResponse
import com.bravavio.aiows.android.common.network.bean.RecordingReimportPreparationRequest
import com.bravavio.aiows.android.common.network.bean.RecordingReimportPreparationResponse
import com.bravavio.aiows.android.common.network.bean.RecordingReimportStsRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSessionResponse
import com.bravavio.aiows.android.common.network.bean.RecordingSessionTimeConfirmationRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchCreateRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchFinishRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchListResponse
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchResponse
import com.bravavio.aiows.android.common.network.bean.RefreshTokenRequest
import com.bravavio.aiows.android.common.network.bean.ResumeDeviceRequest
import com.bravavio.aiows.android.common.network.bean.ResumeDeviceResponse
import com.bravavio.aiows.android.common.network.bean.RetranscribeEnvelope
import com.bravavio.aiows.android.common.network.bean.SessionTakeoverRequest
import com.bravavio.aiows.android.common.network.bean.ShareCreateRequest
import com.bravavio.aiows.android.common.network.bean.ShareCreateResponse
import com.bravavio.aiows.android.common.network.bean.SmsOtpStartRequest
import com.bravavio.aiows.android.common.network.bean.SmsOtpVerifyRequest
import com.bravavio.aiows.android.common.network.bean.StsTokenRequest
import com.bravavio.aiows.android.common.network.bean.StsTokenResponse
import com.bravavio.aiows.android.common.network.bean.SubscriptionOverviewEnvelope
import com.bravavio.aiows.android.common.network.bean.SubscriptionStatusEnvelope
import com.bravavio.aiows.android.common.network.bean.SummaryRetryResponse
import com.bravavio.aiows.android.common.network.bean.TranscriptCardRequest
import com.bravavio.aiows.android.common.network.bean.TranscriptionLanguagesEnvelope
import com.bravavio.aiows.android.common.network.bean.TrashedCardsResponse
import com.bravavio.aiows.android.common.network.bean.UnbindIdentityResponse
import com.bravavio.aiows.android.common.network.bean.VersionCheckEnvelope
import com.bravavio.aiows.android.common.telemetry.TelemetryBatchRequest
import com.bravavio.aiows.android.common.telemetry.TelemetryBatchResponse
import com.bravavio.aiows.android.gift.GiftEnvelope
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse
import com.bravavio.aiows.android.home.bean.FileSyncRequest
import com.bravavio.aiows.android.home.bean.FileSyncResponse
import com.bravavio.aiows.android.trans.edit.TranscriptEditResponse
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewSyncEnvelope
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewsEnvelope
import com.bravavio.aiows.android.trans.longrecording.LongRecordingTaskEnvelope
import com.bravavio.aiows.android.trans.translation.TranslationEnvelope
import com.bravavio.aiows.android.upload.RecordingPlaceholderDiscardRequest
import com.bravavio.aiows.android.upload.RecordingPlaceholderDiscardResponse

import io.reactivex.rxjava3.core.Single

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Tag

interface ApiService {

    /**
     * Returns a cold Single. Nothing is sent until subscription, and each new subscription sends
     * the message again. A non-2xx status arrives as an HttpException error. A null accountEpoch
     * sets no AccountEpochToken tag on the request.
     */
    @POST("v3/messages")
    fun sendMessage(@Body request: MessageRequest, @Tag accountEpoch: AccountEpochToken? = null): Single<MessageResponse>

    /**
     * Takes the same body type as sendMessage but posts to its own path. Here the
     * MutationAuthorization tag is required, so this endpoint cannot be called without one; the
     * epoch tag stays optional.
     */
    @POST("v3/messages/web-search")
    fun sendWebSearch(
        @Body request: MessageRequest,
        @Tag authorization: MutationAuthorization,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<MessageResponse>

    /**
     * Takes no epoch tag. The response is parsed as OtpStartResponse, the same class returned by
     * the email, SMS and bind start calls further down, so changing that class affects all of
     * them.
     */
    @POST("v3/auth/refresh")
    fun refreshToken(@Body request: RefreshTokenRequest): Single<OtpStartResponse>

    /**
     * Returns a Call rather than a Single: the caller runs execute() or enqueue(). A Call runs
     * only once, so a retry needs clone(). A non-2xx status does not throw here; it comes back as
     * a Response whose body() is null.
     */
    @POST("v3/aliyun/sts-token")
    fun stsToken(@Body request: StsTokenRequest): Call<StsTokenResponse>

    /**
     * Posts the same body to the same endpoint as stsToken. The only difference is the required
     * AccountEpochToken tag, so code that must tie the request to an epoch has to use this
     * variant.
     */
    @POST("v3/aliyun/sts-token")
    fun ownedStsToken(
        @Body request: StsTokenRequest,
        @Tag epoch: AccountEpochToken,
    ): Call<StsTokenResponse>

    /**
     * Also returns a Call. The owner parameter is just another AccountEpochToken tag; tags are
     * keyed by type, so the parameter name has no effect on the request.
     */
    @POST("v3/feedback")
    fun submitFeedback(@Body request: FeedbackRequest, @Tag owner: AccountEpochToken? = null): Call<FeedbackResponse>

    @GET("v3/devices")
    fun getDevices(): Single<DevicesListResponse>

    /**
     * Kotlin fills in default arguments before Retrofit sees the call, so recording_source=3 is
     * always sent unless the caller passes another value. A null events_limit or events_cursor is
     * left out. Query parameters follow declaration order: with date "d" and tz "z" the URL is
     * v3/recording-days/d?tz=z&recording_source=3, with X-Language as a header. Retrofit
     * percent-encodes the date, including any slash, and rejects "." or "..".
     */
    @GET("v3/recording-days/{date}")
    fun getRecordingDay(
        @Path("date") date: String,
        @Query("tz") timeZone: String,
        @Header("X-Language") language: String,
        @Query("recording_source") recordingSource: Int = 3,
        @Query("events_limit") eventsLimit: Int? = null,
        @Query("events_cursor") eventsCursor: String? = null,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<RecordingDayResponse>

    @GET("v3/subscription/status")
    fun getSubscriptionStatus(): Single<SubscriptionStatusEnvelope>

    /**
     * A POST with no body parameter, so Retrofit sends an empty request body. It returns the same
     * envelope class as getSubscriptionStatus, so callers can handle both results with one code
     * path.
     */
    @POST("v3/subscription/refresh")
    fun refreshSubscriptionStatus(): Single<SubscriptionStatusEnvelope>

    @GET("v3/subscription/overview")
    fun getSubscriptionOverview(): Single<SubscriptionOverviewEnvelope>

    @GET("v3/device-benefits")
    fun getDeviceBenefits(): Single<DeviceBenefitsEnvelope>

    /**
     * Returns the same DeviceBenefitsEnvelope as getDeviceBenefits, so the activation response can
     * replace a previously fetched benefit list directly.
     */
    @POST("v3/device-benefits/activate")
    fun activateDeviceBenefit(@Body request: DeviceBenefitActivateRequest): Single<DeviceBenefitsEnvelope>

    @POST("v3/recording-days/{date}/retry")
    fun retryRecordingDay(
        @Path("date") date: String,
        @Query("tz") timeZone: String,
        @Header("X-Language") language: String,
        @Query("recording_source") recordingSource: Int,
        @Body body: Map<String, String>,
        @Tag accountEpoch: AccountEpochToken,
        @Tag authorization: MutationAuthorization,
    ): Single<RecordingDayResponse>

    /**
     * The epoch tag is optional, so a call without it still goes out, just without the tag.
     */
    @GET("v3/auth/identities")
    fun getIdentities(
        @Tag epoch: AccountEpochToken? = null
    ): Single<IdentitiesResponse>

    @GET("v3/auth/account/deletion/status")
    fun getAccountDeletionStatus(): Single<AccountDeletionStateResponse>

    /**
     * Deletion has one verify endpoint per credential kind: code, Apple and Google. All of them,
     * plus status and cancel, return AccountDeletionStateResponse; only start has its own response
     * type.
     */
    @POST("v3/auth/account/deletion/start")
    fun startAccountDeletion(
        @Body request: AccountDeletionStartRequest,
    ): Single<AccountDeletionStartResponse>

    @POST("v3/auth/account/deletion/verify")
    fun verifyAccountDeletion(
        @Body request: AccountDeletionVerifyRequest,
    ): Single<AccountDeletionStateResponse>

    @POST("v3/auth/account/deletion/apple/verify")
    fun verifyAccountDeletionApple(
        @Body request: AppleAuthRequest,
    ): Single<AccountDeletionStateResponse>

    @POST("v3/auth/account/deletion/google/verify")
    fun verifyAccountDeletionGoogle(
        @Body request: GoogleAuthRequest,
    ): Single<AccountDeletionStateResponse>

    /**
     * The Authorization header value comes straight from the argument and is sent exactly as
     * given. The Kotlin type is non-null, so the header is always present on this request.
     */
    @POST("v3/auth/account/deletion/cancel")
    fun cancelAccountDeletion(@Header("Authorization") authorization: String): Single<AccountDeletionStateResponse>

    /**
     * The four cellular calls share the device_id path, and the Int is written with toString().
     * The read and ack calls return CellularStateEnvelope; the update and package calls return
     * CellularSettingsEnvelope.
     */
    @GET("v3/devices/{device_id}/cellular")
    fun getDeviceCellular(@Path("device_id") deviceId: Int, @Tag epoch: AccountEpochToken? = null): Single<CellularStateEnvelope>

    @PUT("v3/devices/{device_id}/cellular")
    fun updateDeviceCellular(
        @Path("device_id") deviceId: Int,
        @Body request: CellularUploadUpdateRequest,
        @Tag epoch: AccountEpochToken? = null,
    ): Single<CellularSettingsEnvelope>

    /**
     * A POST with no body parameter, so an empty body is sent; only the device id in the path and
     * the optional tag vary between calls.
     */
    @POST("v3/devices/{device_id}/cellular/package")
    fun issueDeviceCellularPackage(@Path("device_id") deviceId: Int, @Tag epoch: AccountEpochToken? = null): Single<CellularSettingsEnvelope>

    @POST("v3/devices/{device_id}/cellular/ack")
    fun ackDeviceCellularConfig(
        @Path("device_id") deviceId: Int,
        @Body request: CellularAckRequest,
        @Tag epoch: AccountEpochToken? = null,
    ): Single<CellularStateEnvelope>

    /**
     * With the default null mode the query string is empty and the request is just
     * v3/transcription/languages.
     */
    @GET("v3/transcription/languages")
    fun getTranscriptionLanguages(@Query("mode") mode: String? = null): Single<TranscriptionLanguagesEnvelope>

    @PATCH("v3/cards/{card_id}")
    fun patchCard(
        @Path("card_id") cardId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<CardVoResponse>

    /**
     * Uses the same path and body type as updateCard(cardId, MessageCardRequest, …) below, but the
     * epoch tag is non-null, so callers cannot omit it.
     */
    @PATCH("v3/cards/{card_id}")
    fun updateOwnedAudioCard(
        @Path("card_id") cardId: String,
        @Body request: MessageCardRequest,
        @Tag epoch: AccountEpochToken,
    ): Single<CardVoResponse>

    /**
     * Same PATCH path, but the response is read as CardResponse instead of CardVoResponse.
     */
    @PATCH("v3/cards/{card_id}")
    fun patchNote(
        @Path("card_id") cardId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Tag accountEpoch: AccountEpochToken
    ): Single<CardResponse>

    @PATCH("v3/cards/{card_id}/speakers")
    fun patchSpeakers(
        @Path("card_id") cardId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Tag accountEpoch: AccountEpochToken? = null,
        @Tag authorization: MutationAuthorization? = null,
    ): Single<CardVoResponse>

    @PATCH("v3/cards/{card_id}/speakers/single/time")
    fun patchSpeakerSingleTime(
        @Path("card_id") cardId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<CardVoResponse>

    @PATCH("v3/cards/{card_id}/transcript-segments")
    fun patchTranscriptSegments(
        @Path("card_id") cardId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<CardVoResponse>

    /**
     * Returns a TranscriptEditResponse, the same class that getTranscriptEditOperation reads back
     * for a given operation_id, so one parser serves both the submit and the follow-up reads.
     */
    @PATCH("v3/cards/{card_id}/transcript-edits")
    fun patchTranscriptEdit(
        @Path("card_id") cardId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<TranscriptEditResponse>

    /**
     * Cache-Control: no-cache asks any HTTP cache on the way to revalidate with the server.
     * Repeated reads of the same operation URL therefore reflect its current state rather than a
     * stored copy.
     */
    @GET("v3/cards/{card_id}/transcript-edits/{operation_id}")
    @Headers("Cache-Control: no-cache")
    fun getTranscriptEditOperation(
        @Path("card_id") cardId: String,
        @Path("operation_id") operationId: String,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<TranscriptEditResponse>

    /**
     * Carries neither an epoch nor an authorization tag, unlike the other card mutations near it.
     */
    @POST("v3/cards/{card_id}/retranscribe")
    fun retranscribeCard(
        @Path("card_id") cardId: String,
        @Body body: Map<String, String>
    ): Single<RetranscribeEnvelope>

    /**
     * As a suspend function it returns the decoded body directly. A non-2xx status is thrown as
     * HttpException, and a successful response with no body also throws because the return type is
     * non-null. Both tags are required.
     */
    @POST("v3/cards/{cardId}/translations")
    suspend fun requestMeetingTranslation(
        @Path("cardId") cardId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Tag epoch: AccountEpochToken,
        @Tag authorization: MutationAuthorization,
    ): TranslationEnvelope

    /**
     * target has no default, so callers must pass it, though null is allowed and then omitted.
     * scope=all and metadata_only=true are sent unless overridden; the Boolean is written as the
     * text "true" or "false".
     */
    @GET("v3/cards/{cardId}/translations")
    suspend fun getMeetingTranslation(
        @Path("cardId") cardId: String,
        @Query("target_language") target: String?,
        @Query("scope") scope: String = "all",
        @Query("job_id") jobId: String? = null,
        @Query("client_request_id") requestId: String? = null,
        @Query("metadata_only") metadataOnly: Boolean = true,
        @Tag epoch: AccountEpochToken,
    ): TranslationEnvelope

    /**
     * Requires a MutationAuthorization tag, while retryGeneration below, which returns the same
     * SummaryRetryResponse, requires only the epoch.
     */
    @POST("v3/cards/{card_id}/refresh-summary")
    suspend fun generateAiNote(
        @Path("card_id") cardId: String,
        @Body body: Map<String, String>,
        @Tag epoch: AccountEpochToken,
        @Tag authorization: MutationAuthorization,
    ): SummaryRetryResponse

    @POST("v3/cards/{card_id}/retry-generation")
    suspend fun retryGeneration(
        @Path("card_id") cardId: String,
        @Body body: Map<String, String>,
        @Tag epoch: AccountEpochToken,
    ): SummaryRetryResponse

    @GET("v3/preferences/ai-note-language")
    suspend fun getAiNoteLanguage(@Tag epoch: AccountEpochToken): AiNoteLanguageEnvelope

    /**
     * The map allows null values. They are handed to the converter as they are, and whether a null
     * entry is written or dropped depends on the converter's settings.
     */
    @PUT("v3/preferences/ai-note-language")
    suspend fun putAiNoteLanguage(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
        @Tag epoch: AccountEpochToken,
    ): AiNoteLanguageEnvelope

    /**
     * The same fixed header is declared on the POST and GET for ai-note-view. If it changes on one
     * method, change it on the other so both requests stay alike.
     */
    @Headers("X-Hera-AI-Note-Analysis-Delta: 1")
    @POST("v3/cards/{card_id}/ai-note-view")
    suspend fun prepareAiNoteView(
        @Path("card_id") cardId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @Tag epoch: AccountEpochToken,
        @Tag authorization: MutationAuthorization,
    ): AiNoteViewEnvelope

    /**
     * A null query value is left out of the request.
     */
    @Headers("X-Hera-AI-Note-Analysis-Delta: 1")
    @GET("v3/cards/{card_id}/ai-note-view")
    suspend fun getAiNoteView(
        @Path("card_id") cardId: String,
        @Query("output_language") outputLanguage: String?,
        @Query("job_id") jobId: String?,
        @Query("client_request_id") clientRequestId: String?,
        @Tag epoch: AccountEpochToken,
    ): AiNoteViewEnvelope

    /**
     * channel_id has no default yet follows defaulted parameters, so callers skipping limit or
     * cursor must use named arguments. With only channelId given, the query is
     * limit=10&channel_id=…, and the null optional values are left out.
     */
    @GET("v3/messages")
    fun getHistoryMessage(
        @Query("limit") limit: Int = 10,
        @Query("cursor") cursor: String? = null,
        @Query("channel_id") channelId: String,
        @Query("card_id") cardId: String? = null,
        @Query("client_message_id") clientMessageId: String? = null,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<HistoryMessageResponse>

    /**
     * PUT and DELETE on the same feedback path both return MessageFeedbackResponse, so setting and
     * clearing feedback are handled the same way by callers.
     */
    @PUT("v3/messages/{message_id}/feedback")
    fun putMessageFeedback(
        @Path("message_id") messageId: String,
        @Body request: MessageFeedbackRequest
    ): Single<MessageFeedbackResponse>

    @DELETE("v3/messages/{message_id}/feedback")
    fun deleteMessageFeedback(@Path("message_id") messageId: String): Single<MessageFeedbackResponse>

    /**
     * Lists active sessions by default, 20 per page. A null cursor is omitted, which requests the
     * first page; later pages pass the cursor from the previous response.
     */
    @GET("v3/chat/sessions")
    fun getChatSessions(
        @Query("state") state: String = "active",
        @Query("limit") limit: Int = 20,
        @Query("cursor") cursor: String? = null,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<ChatSessionsResponse>

    /**
     * A DELETE with no body. It returns ChatSessionsResponse, as restore, rename and trash do, so
     * every session mutation yields the same response shape.
     */
    @DELETE("v3/chat/sessions/{channel_id}")
    fun purgeChatSession(
        @Path("channel_id") channelId: String,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<ChatSessionsResponse>

    @POST("v3/chat/sessions/{channel_id}/restore")
    fun restoreChatSession(
        @Path("channel_id") channelId: String,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<ChatSessionsResponse>

    /**
     * Rename and trash take no epoch tag, unlike purge and restore.
     */
    @PATCH("v3/chat/sessions/{channel_id}")
    fun renameChatSession(
        @Path("channel_id") channelId: String,
        @Body request: ChatSessionRenameRequest
    ): Single<ChatSessionsResponse>

    @POST("v3/chat/sessions/{channel_id}/trash")
    fun trashChatSession(@Path("channel_id") channelId: String): Single<ChatSessionsResponse>

    /**
     * offlineBind and bindOwnedAudio post the same body type to one endpoint; bindOwnedAudio adds
     * a required epoch tag.
     */
    @POST("v3/offline/bind")
    fun offlineBind(@Body fileSyncRequest: FileOfflineBindRequest): Single<FileOfflineBindResponse>

    @POST("v3/offline/bind")
    fun bindOwnedAudio(
        @Body request: FileOfflineBindRequest,
        @Tag epoch: AccountEpochToken,
    ): Single<FileOfflineBindResponse>

    /**
     * Defaults to 50 reviews per page; a null cursor is omitted and requests the first page.
     */
    @GET("v3/offline/reviews")
    fun getLongRecordingReviews(
        @Query("limit") limit: Int = 50,
        @Query("cursor") cursor: String? = null,
        @Tag epoch: AccountEpochToken? = null,
    ): Single<LongRecordingReviewsEnvelope>

    /**
     * A POST with no body parameter, so an empty body is sent; the required epoch tag is the only
     * per-call input.
     */
    @POST("v3/offline/reviews/sync")
    fun syncLongRecordingReviews(
        @Tag epoch: AccountEpochToken,
    ): Single<LongRecordingReviewSyncEnvelope>

    @GET("v3/offline/tasks/{task_id}")
    fun getLongRecordingTask(
        @Path("task_id") taskId: String,
        @Tag epoch: AccountEpochToken,
    ): Single<LongRecordingTaskEnvelope>

    /**
     * Returns FileOfflineBindResponse, the same type as the offline bind calls, so a confirmed
     * long recording is read with the bind response model.
     */
    @POST("v3/offline/tasks/{task_id}/confirm")
    fun confirmLongRecording(
        @Path("task_id") taskId: String,
        @Tag epoch: AccountEpochToken? = null,
    ): Single<FileOfflineBindResponse>

    /**
     * Status and mark-uploaded take request objects of the device-file types, which the reimport
     * status and mark-uploaded calls further down reuse with a different path.
     */
    @POST("v3/device-files/status")
    fun deviceFileStatus(
        @Body request: DeviceFileStatusRequest,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<DeviceFileStatusResponse>

    @POST("v3/device-files/mark-uploaded")
    fun markDeviceFileUploaded(
        @Body request: DeviceFileMarkUploadedRequest,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<DeviceFileMarkUploadedResponse>

    /**
     * Returns a Call, so the caller decides whether to run it synchronously or enqueue it. The
     * owner tag is required here, unlike submitFeedback.
     */
    @POST("v3/devices/connection-hint")
    fun otherPhoneConnectionHint(
        @Body request: OtherPhoneConnectionHintRequest,
        @Tag owner: AccountEpochToken,
    ): Call<OtherPhoneConnectionHintResponse>

    @POST("v3/client-status")
    fun reportClientStatus(
        @Body request: ClientStatusRequest,
        @Tag owner: AccountEpochToken,
    ): Call<ClientStatusResponse>

    @POST("v3/telemetry/batch")
    fun reportTelemetryBatch(
        @Body request: TelemetryBatchRequest,
        @Tag epoch: AccountEpochToken,
    ): Single<TelemetryBatchResponse>

    /**
     * platform defaults to "android" but precedes required parameters, so callers that keep the
     * default must name versionCode and versionName.
     */
    @GET("v3/app/version/check")
    fun checkAppVersion(
        @Query("platform") platform: String = "android",
        @Query("versionCode") versionCode: Int,
        @Query("versionName") versionName: String,
    ): Single<VersionCheckEnvelope>

    /**
     * Most parameters have defaults, so a call needs only currentVersion. The null MCU and Wi-Fi
     * versions are then omitted, while deviceType, component, clientPlatform, a fixed
     * clientVersionCode and supportsSameVersionReflash=true are always sent.
     */
    @GET("v3/firmware/check")
    fun checkFirmwareVersion(
        @Query("deviceType") deviceType: String = "heraclip",
        @Query("component") component: String = "wifi",
        @Query("currentVersion") currentVersion: String,
        @Query("clientPlatform") clientPlatform: String = "android",
        @Query("clientVersionCode") clientVersionCode: Int = 4040303,
        @Query("currentMcuVersion") currentMcuVersion: String? = null,
        @Query("currentWifiVersion") currentWifiVersion: String? = null,
        @Query("supportsSameVersionReflash") supportsSameVersionReflash: Boolean = true,
    ): Single<FirmwareCheckEnvelope>

    /**
     * Each filters entry is appended as an extra query parameter, and encoded=false makes Retrofit
     * percent-encode keys and values. The entries add to the named queries rather than replace
     * them: a filter keyed "q" yields two q parameters. An empty map adds nothing.
     */
    @GET("v3/search/global")
    fun globalSearch(
        @Query("q") q: String,
        @Query("group") group: String = "all",
        @Query("limit") limit: Int? = null,
        @Query("cursor") cursor: String? = null,
        @QueryMap(encoded = false) filters: Map<String, String> = emptyMap()
    ): Single<GlobalSearchResponse>

    /**
     * Carries no epoch tag, unlike getChatSessions, which pages the same ChatSessionsResponse
     * type.
     */
    @GET("v3/chat/sessions/search")
    fun searchChatSessions(
        @Query("q") q: String,
        @Query("limit") limit: Int = 20,
        @Query("cursor") cursor: String? = null,
    ): Single<ChatSessionsResponse>

    /**
     * Query parameters appear in declaration order, with filters placed between cursor and
     * group_bounds. Each null optional value is omitted. recording_source is a String here but an
     * Int on the recording-day calls. The tag sits before excludeInitialized, so positional
     * callers must respect this order.
     */
    @GET("v3/cards")
    fun getCards(
        @Query("type") type: String? = null,
        @Query("limit") limit: Int = 10,
        @Query("cursor") cursor: String? = null,
        @QueryMap(encoded = false) filters: Map<String, String> = emptyMap(),
        @Query("group_bounds") groupBounds: String? = null,
        @Query("include_total") includeTotal: Boolean? = null,
        @Query("recording_source") recordingSource: String? = null,
        @Tag accountEpoch: AccountEpochToken? = null,
        @Query("exclude_initialized") excludeInitialized: Boolean? = null
    ): Single<CardsResponse>

    /**
     * Sends a GET to the same path as getCards, with state=trashed and type=transcript by default
     * and 20 per page. The body is parsed as TrashedCardsResponse instead of CardsResponse.
     */
    @GET("v3/cards")
    fun getTrashedCards(
        @Query("state") state: String = "trashed",
        @Query("type") type: String = "transcript",
        @Query("limit") limit: Int = 20,
        @Query("cursor") cursor: String? = null,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<TrashedCardsResponse>

    @POST("v3/cards/trash/batch")
    fun trashCardsBatch(
        @Body request: CardTrashBatchRequest,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<CardTrashBatchResponse>

    /**
     * Get, delete, restore and purge all take just the card id and optional tag, but each returns
     * a different response class, so each result must be read with its own model.
     */
    @GET("v3/cards/{card_id}")
    fun getCard(
        @Path("card_id") cardId: String,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<CardVoResponse>

    @DELETE("v3/cards/{card_id}")
    fun deleteCard(
        @Path("card_id") cardId: String,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<CardResponse>

    @POST("v3/cards/{card_id}/restore")
    fun restoreCard(
        @Path("card_id") cardId: String,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<CardRestoreResponse>

    @POST("v3/cards/{card_id}/purge")
    fun purgeCard(
        @Path("card_id") cardId: String,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<CardPurgeResponse>

    /**
     * Takes no epoch tag.
     */
    @POST("v3/shares")
    fun createShare(@Body request: ShareCreateRequest): Single<ShareCreateResponse>

    @GET("v3/raw-transcripts/{id}")
    fun getRawTranscripts(
        @Path("id") id: String,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<RawTranscriptResponse>

    /**
     * Logout and the bind and unbind calls below take no epoch tag. unbindGoogle and unbindApple
     * are bodiless POSTs, so an empty body is sent.
     */
    @POST("v3/auth/logout")
    fun logout(@Body request: LogoutRequest): Single<LogoutResponse>

    @POST("v3/auth/bind-email/start")
    fun startBindEmail(@Body request: BindEmailStartRequest): Single<OtpStartResponse>

    @POST("v3/auth/bind-email/verify")
    fun verifyBindEmail(@Body request: BindEmailVerifyRequest): Single<BindEmailVerifyResponse>

    @POST("v3/auth/bind-phone/start")
    fun startBindPhone(@Body request: BindPhoneStartRequest): Single<OtpStartResponse>

    @POST("v3/auth/bind-phone/verify")
    fun verifyBindPhone(@Body request: BindPhoneVerifyRequest): Single<BindPhoneVerifyResponse>

    @POST("v3/auth/bind-google")
    fun bindGoogle(@Body request: BindGoogleRequest): Single<BindGoogleResponse>

    @POST("v3/auth/unbind-google")
    fun unbindGoogle(): Single<UnbindIdentityResponse>

    @POST("v3/auth/bind-apple")
    fun bindApple(@Body request: BindAppleRequest): Single<BindAppleResponse>

    @POST("v3/auth/unbind-apple")
    fun unbindApple(): Single<UnbindIdentityResponse>

    @GET("v3/auth/new-customer-gift")
    fun getNewCustomerGift(@Tag epoch: AccountEpochToken): Single<GiftEnvelope>

    /**
     * The body defaults to an empty map but comes before the required tag, so callers keeping the
     * default must pass epoch by name. markNewCustomerGift has no such default.
     */
    @POST("v3/auth/new-customer-gift/claim")
    fun claimNewCustomerGift(@Body body: Map<String, Boolean> = emptyMap(), @Tag epoch: AccountEpochToken): Single<GiftEnvelope>

    @POST("v3/auth/new-customer-gift/presentation")
    fun markNewCustomerGift(@Body body: Map<String, Boolean>, @Tag epoch: AccountEpochToken): Single<GiftEnvelope>

    @GET("v3/guide-states")
    fun getGuideStates(@Tag epoch: AccountEpochToken): Single<GuideStatesResponse>

    /**
     * Writes one GuideState but returns GuideStateResponse, while the read endpoint returns the
     * plural GuideStatesResponse.
     */
    @PUT("v3/guide-states")
    fun putGuideState(@Body body: GuideState, @Tag epoch: AccountEpochToken): Single<GuideStateResponse>

    /**
     * The email and SMS start calls return OtpStartResponse. The verify, takeover, Google and
     * Apple calls below all return OtpVerifyResponse, so every sign-in route ends in one response
     * shape.
     */
    @POST("v3/auth/email-otp/start")
    fun startEmailOtp(@Body request: OtpStartRequest): Single<OtpStartResponse>

    @POST("v3/auth/email-otp/verify")
    fun verifyEmailOtp(@Body request: OtpVerifyRequest): Single<OtpVerifyResponse>

    @POST("v3/auth/sms-otp/start")
    fun startSmsOtp(@Body request: SmsOtpStartRequest): Single<OtpStartResponse>

    @POST("v3/auth/sms-otp/verify")
    fun verifySmsOtp(@Body request: SmsOtpVerifyRequest): Single<OtpVerifyResponse>

    @POST("v3/auth/sessions/takeover")
    fun takeoverSession(@Body request: SessionTakeoverRequest): Single<OtpVerifyResponse>

    @POST("v3/auth/google/verify")
    fun verifyGoogle(@Body request: GoogleAuthRequest): Single<OtpVerifyResponse>

    @POST("v3/auth/apple/verify")
    fun verifyApple(@Body request: AppleAuthRequest): Single<OtpVerifyResponse>

    @POST("v3/auth/apple/web-ticket/redeem")
    fun redeemAppleTicket(
        @Body request: AppleTicketRedeemRequest,
    ): Single<AppleTicketRedeemResponse>

    @POST("v3/aliyun/start-realtime-meeting")
    fun startRealtimeMeeting(@Body request: MeetingConfig): Single<MeetingJoinResponse>

    @POST("v3/aliyun/stop-realtime-meeting")
    fun stopRealtimeMeeting(@Body request: StopMeetingConfig): Single<StopMeetingResponse>

    /**
     * Returns FileSyncResponse, the same type as createReimportUpload, which posts the same
     * request type to a reimport path and requires the epoch tag.
     */
    @POST("v3/aliyun/file-upload")
    fun createFileUploadUrl(
        @Body fileSyncRequest: FileSyncRequest,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<FileSyncResponse>

    @POST("v3/recording-sessions")
    fun submitRecordingSession(
        @Body request: RecordingSessionRequest,
        @Tag accountEpoch: AccountEpochToken? = null,
    ): Single<RecordingSessionResponse>

    /**
     * The session id in the path is percent-encoded by Retrofit, and the epoch tag is required,
     * unlike submitRecordingSession.
     */
    @POST("v3/recording-sessions/{session_id}/time-confirmation")
    fun confirmRecordingSessionTime(
        @Path("session_id") sessionId: String,
        @Body request: RecordingSessionTimeConfirmationRequest,
        @Tag accountEpoch: AccountEpochToken,
    ): Single<RecordingSessionResponse>

    /**
     * The X-Hera-Sync-Reconcile header is only sent when a non-null value is passed. With the
     * default null, Retrofit adds no header at all.
     */
    @POST("v3/recording-sync-batches")
    fun createRecordingSyncBatch(
        @Body request: RecordingSyncBatchCreateRequest,
        @Tag accountEpoch: AccountEpochToken,
        @Header("X-Hera-Sync-Reconcile") reconcileDisabled: String? = null,
    ): Single<RecordingSyncBatchResponse>

    @GET("v3/recording-sync-batches")
    fun listRecordingSyncBatches(
        @Tag accountEpoch: AccountEpochToken,
    ): Single<RecordingSyncBatchListResponse>

    @GET("v3/recording-sync-batches/{batch_id}")
    fun getRecordingSyncBatch(
        @Path("batch_id") batchId: String,
        @Tag accountEpoch: AccountEpochToken,
    ): Single<RecordingSyncBatchResponse>

    /**
     * Create, get and finish return RecordingSyncBatchResponse, and list returns
     * RecordingSyncBatchListResponse. The batch_id path segment links get and finish to the same
     * batch.
     */
    @POST("v3/recording-sync-batches/{batch_id}/finish")
    fun finishRecordingSyncBatch(
        @Path("batch_id") batchId: String,
        @Body request: RecordingSyncBatchFinishRequest,
        @Tag accountEpoch: AccountEpochToken,
    ): Single<RecordingSyncBatchResponse>

    /**
     * Submit and confirm both take RecordingSessionRequest and return RecordingSessionResponse,
     * the same types as submitRecordingSession, but on separate reimport paths.
     */
    @POST("v3/recording-sessions/reimports")
    fun submitRecordingReimport(
        @Body request: RecordingSessionRequest,
        @Tag accountEpoch: AccountEpochToken,
    ): Single<RecordingSessionResponse>

    @POST("v3/recording-sessions/reimports/prepare")
    fun prepareRecordingReimport(
        @Body request: RecordingReimportPreparationRequest,
        @Tag accountEpoch: AccountEpochToken,
    ): Single<RecordingReimportPreparationResponse>

    /**
     * Reuses the device-file status types on a reimport path. Its epoch tag is optional, unlike
     * the other reimport calls here.
     */
    @POST("v3/recording-sessions/reimports/status")
    fun reimportFileStatus(
        @Body request: DeviceFileStatusRequest,
        @Tag accountEpoch: AccountEpochToken? = null,
    ): Single<DeviceFileStatusResponse>

    @POST("v3/recording-sessions/reimports/mark-uploaded")
    fun markReimportUploaded(
        @Body request: DeviceFileMarkUploadedRequest,
        @Tag accountEpoch: AccountEpochToken,
    ): Single<DeviceFileMarkUploadedResponse>

    @POST("v3/recording-sessions/reimports/file-upload")
    fun createReimportUpload(
        @Body request: FileSyncRequest,
        @Tag accountEpoch: AccountEpochToken,
    ): Single<FileSyncResponse>

    /**
     * Returns a Call like the other STS token methods, so a non-2xx status arrives as a Response
     * with a null body rather than as a thrown error.
     */
    @POST("v3/recording-sessions/reimports/sts-token")
    fun reimportStsToken(
        @Body request: RecordingReimportStsRequest,
        @Tag accountEpoch: AccountEpochToken,
    ): Call<StsTokenResponse>

    @POST("v3/recording-sessions/reimports/confirm")
    fun confirmRecordingReimport(
        @Body request: RecordingSessionRequest,
        @Tag accountEpoch: AccountEpochToken,
    ): Single<RecordingSessionResponse>

    @POST("v3/recording-sessions/reimports/cancel-v2")
    fun cancelRecordingReimport(
        @Body request: RecordingReimportCancellationRequest,
        @Tag accountEpoch: AccountEpochToken,
    ): Single<RecordingReimportCancellationResponse>

    /**
     * Returns the full Response wrapping a raw JsonElement. The Single succeeds even on a non-2xx
     * status, so the caller must check isSuccessful and read errorBody() itself; body() is null in
     * that case.
     */
    @POST("v3/phone-recording-sessions")
    fun createPhoneRecordingSession(
        @Body request: Map<String, String>,
        @Tag accountEpoch: AccountEpochToken,
    ): Single<Response<JsonElement>>

    @POST("v3/devices/binding-status")
    fun queryBindingStatus(@Body request: DeviceBindingStatusRequest): Single<DeviceBindingStatusResponse>

    @POST("v3/devices/bind")
    fun bindDevice(@Body request: DeviceBindRequest): Single<DeviceBindResponse>

    @POST("v3/devices/unbind")
    fun unbindDevice(@Body request: DeviceUnbindRequest): Single<DeviceUnbindResponse>

    /**
     * The owner parameter is an AccountEpochToken tag; the other device bind calls nearby take no
     * tag.
     */
    @POST("v3/devices/update")
    fun updateDevice(@Body request: DeviceUpdateRequest, @Tag owner: AccountEpochToken? = null): Single<DeviceUpdateResponse>

    @GET("v3/devices/key")
    fun getDeviceKey(): Single<DeviceKeyResponse>

    /**
     * The caller supplies the Authorization value, which is sent exactly as given. The Int device
     * id is written into the path with toString().
     */
    @POST("v3/devices/{device_id}/clock-syncs")
    fun reportDeviceClockSync(
        @Path("device_id") deviceId: Int,
        @Header("Authorization") authorization: String,
        @Body request: DeviceClockSyncRequest,
    ): Single<DeviceClockSyncEnvelope>

    /**
     * The three import-preference PUTs return the same DeviceAutomaticImportResponse, so their
     * results can be handled by one code path.
     */
    @PUT("v3/devices/import-settings")
    fun setImportSettings(@Body request: DeviceImportSettingsRequest): Single<DeviceAutomaticImportResponse>

    @PUT("v3/devices/import-settings/migrate")
    fun migrateImportSettings(@Body request: DeviceImportSettingsMigrationRequest): Single<DeviceAutomaticImportResponse>

    @PUT("v3/devices/automatic-import")
    fun setAutomaticImportPreference(@Body request: DeviceAutomaticImportRequest): Single<DeviceAutomaticImportResponse>

    @PUT("v3/devices/resume-device")
    fun setResumeDevice(@Body request: ResumeDeviceRequest): Single<ResumeDeviceResponse>

    /**
     * Both read-state calls require the epoch tag and differ only in path and request and response
     * types.
     */
    @POST("v3/cards/read-state/init")
    fun initializeCardReadState(@Body body: CardReadInitRequest, @Tag epoch: AccountEpochToken): Single<CardReadInitResponse>

    @POST("v3/cards/read-state/batch")
    fun setCardReadState(@Body body: CardReadBatchRequest, @Tag epoch: AccountEpochToken): Single<CardReadBatchResponse>

    @POST("v3/cards")
    @JvmSuppressWildcards
    fun createCard(
        @Body request: MessageCardRequest,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<CardVoResponse>

    /**
     * Neither this overload nor createTranscriptCard takes a tag; both return CardVoResponse.
     */
    @POST("v3/cards")
    fun createCard(@Body request: CardRequest): Single<CardVoResponse>

    @POST("v3/cards")
    fun createTranscriptCard(@Body request: TranscriptCardRequest): Single<CardVoResponse>

    /**
     * The two updateCard overloads PATCH the same path as patchCard. They are chosen by body type,
     * and only the MessageCardRequest form takes an epoch tag.
     */
    @PATCH("v3/cards/{card_id}")
    fun updateCard(
        @Path("card_id") cardId: String,
        @Body request: MessageCardRequest,
        @Tag accountEpoch: AccountEpochToken? = null
    ): Single<CardVoResponse>

    @PATCH("v3/cards/{card_id}")
    fun updateCard(
        @Path("card_id") cardId: String,
        @Body request: CardRequest
    ): Single<CardVoResponse>

    /**
     * Retrofit reads the full generic return type from each method, so the type argument of
     * CloudSelectionEnvelope tells the converter how to decode that call's payload.
     */
    @GET("v3/cards/bulk-selections/operations")
    suspend fun listCloudBatches(
        @Tag epoch: AccountEpochToken,
    ): CloudSelectionEnvelope<CloudBatchOperations>

    @POST("v3/cards/bulk-selections/snapshots")
    suspend fun createCloudSelection(
        @Body body: CloudSelectionScope,
        @Tag epoch: AccountEpochToken,
    ): CloudSelectionEnvelope<CloudSelectionSnapshot>

    /**
     * The id path segment is shared in form with readCloudBatch and cloudBatchItems, but confirm
     * and read return an envelope of CloudBatchOperation, while items returns CloudBatchItems.
     */
    @POST("v3/cards/bulk-selections/snapshots/{id}/confirm")
    suspend fun confirmCloudSelection(
        @Path("id") id: String,
        @Body body: CloudSelectionConfirmation,
        @Tag epoch: AccountEpochToken,
    ): CloudSelectionEnvelope<CloudBatchOperation>

    @GET("v3/cards/bulk-selections/operations/{id}")
    suspend fun readCloudBatch(
        @Path("id") id: String,
        @Tag epoch: AccountEpochToken,
    ): CloudSelectionEnvelope<CloudBatchOperation>

    /**
     * A null cursor is omitted and requests the first page of items. cursor has a default but
     * precedes the required epoch tag, so callers must pass epoch by name.
     */
    @GET("v3/cards/bulk-selections/operations/{id}/items")
    suspend fun cloudBatchItems(
        @Path("id") id: String,
        @Query("cursor") cursor: String? = null,
        @Tag epoch: AccountEpochToken,
    ): CloudSelectionEnvelope<CloudBatchItems>

    /**
     * Both the card id in the path and the epoch tag are required.
     */
    @POST("v3/cards/{card_id}/discard-recording-placeholder")
    fun discardRecordingPlaceholder(
        @Path("card_id") cardId: String,
        @Body request: RecordingPlaceholderDiscardRequest,
        @Tag accountEpoch: AccountEpochToken,
    ): Single<RecordingPlaceholderDiscardResponse>

    /**
     * The owner tag is optional; when null, the request carries no AccountEpochToken.
     */
    @POST("v3/speech/recognize")
    fun recognizeSpeech(
        @Body request: SpeechRecognitionRequest,
        @Tag owner: AccountEpochToken? = null,
    ): Single<SpeechRecognitionResult>

    /**
     * A POST whose result is a Single, so a non-2xx quota answer arrives as an HttpException
     * error, not as a QuotaCheckResponse.
     */
    @POST("v3/quota/check")
    fun checkQuota(
        @Body request: QuotaCheckRequest,
        @Tag accountEpoch: AccountEpochToken? = null,
    ): Single<QuotaCheckResponse>

}
