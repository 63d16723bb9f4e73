/*
 * Builds RxJava Singles for card, transcript, speaker and quota requests on the shared API
 * service; each one is shifted onto the io scheduler with subscribeOn. getCard is the exception:
 * it goes through CardRepository inside a coroutine-backed Single on Dispatchers.IO. Speaker edits
 * are turned into a request body by the top-level buildSpeakerPatchBody before they are sent.
 * After a successful speaker patch that carries a voiceprint-enrolment intent, the cached
 * voiceprint authorizations are invalidated. The view model keeps no state of its own between
 * calls.
 */
package com.bravavio.aiows.android.home.viewmodel

import android.util.Log

import androidx.lifecycle.ViewModel

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.MessageCardRequest
import com.bravavio.aiows.android.common.network.MutationAuthorization
import com.bravavio.aiows.android.common.network.bean.CardVoResponse
import com.bravavio.aiows.android.common.network.bean.CardRequest
import com.bravavio.aiows.android.common.network.bean.QuotaCheckRequest
import com.bravavio.aiows.android.common.network.bean.QuotaCheckResponse
import com.bravavio.aiows.android.common.network.bean.RawTranscriptResponse
import com.bravavio.aiows.android.common.network.bean.TranscriptCardRequest
import com.bravavio.aiows.android.home.data.CardRepository
import com.bravavio.aiows.android.trans.speaker.ContactLinkAction
import com.bravavio.aiows.android.voiceprint.LearningIntent
import com.bravavio.aiows.android.voiceprint.LearningIntentSubmission
import com.bravavio.aiows.android.voiceprint.VoiceprintFacts

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.rxSingle

class CardViewModel : ViewModel() {

    fun createCard(request: CardRequest): Single<CardVoResponse> {
        Log.d("ChatFragment", "createCard -- request=$request")
        // subscribeOn moves the subscription onto the io scheduler, so callers that touch views
        // must add their own observeOn.
        return ApiClient.getApiService().createCard(request = request)
            .subscribeOn(Schedulers.io())
    }

    fun createTranscriptCard(request: TranscriptCardRequest): Single<CardVoResponse> {
        return ApiClient.getApiService().createTranscriptCard(request = request)
            .subscribeOn(Schedulers.io())
    }

    /**
     * This overload and the next differ only in the request type, so Kotlin picks between them by
     * the static type of request at the call site.
     */
    fun updateCard(cardId: String, request: CardRequest): Single<CardVoResponse> {
        Log.d("ChatFragment", "updateCard -- cardId: $cardId，request=$request")
        return ApiClient.getApiService().updateCard(cardId = cardId, request = request)
            .subscribeOn(Schedulers.io())
    }

    fun updateCard(cardId: String, request: MessageCardRequest): Single<CardVoResponse> {
        Log.d("ChatFragment", "updateCard -- cardId: $cardId，request=$request")
        return ApiClient.getApiService().updateCard(cardId = cardId, request = request)
            .subscribeOn(Schedulers.io())
    }

    fun updateCardTitle(
        cardId: String,
        title: String,
        owner: AccountEpochToken? = null,
    ): Single<CardVoResponse> {
        Log.d("ChatFragment", "updateCardTitle -- cardId: $cardId, title=$title")
        // The patch body holds only the "title" key, and owner is passed through as accountEpoch,
        // which is null by default.
        return ApiClient.getApiService()
            .patchCard(cardId = cardId, body = mapOf("title" to title), accountEpoch = owner)
            .subscribeOn(Schedulers.io())
    }

    fun getCard(cardId: String): Single<CardVoResponse> {
        Log.d("ChatFragment", "getCard -- cardId: $cardId")

        // The coroutine runs when the Single is subscribed, and an exception thrown by
        // fetchCardRemote is delivered as onError.
        return rxSingle(Dispatchers.IO) {
            CardRepository.getInstance(HeraApp.getInstance()).fetchCardRemote(cardId = cardId)
        }
    }

    fun getRawTranscripts(rawTranscriptId: String): Single<RawTranscriptResponse> {
        Log.d("ChatFragment", "getRawTranscripts -- rawTranscriptId: $rawTranscriptId")
        return ApiClient.getApiService().getRawTranscripts(id = rawTranscriptId)
            .subscribeOn(Schedulers.io())
    }

    fun patchTranscriptSegments(
        cardId: String,
        changedSegments: List<Map<String, Any?>>,
        owner: AccountEpochToken? = null,
    ): Single<CardVoResponse> {
        // The changed segments go under a single "segments" key, and an empty list is still sent
        // as an empty array.
        val body = mapOf("segments" to changedSegments)
        Log.d("ChatFragment", "patchTranscriptSegments -- cardId: $cardId, count=${changedSegments.size}")
        return ApiClient.getApiService().patchTranscriptSegments(
            cardId = cardId, body = body, accountEpoch = owner
        ).subscribeOn(Schedulers.io())
    }

    /**
     * 单点改名入口：按 begin_time 指定单点改名。
     * originalText 非空时作为 `segment.text` 一并提交。
     */
    fun patchSpeakerSingleTime(
        cardId: String,
        beginTimeMs: Long,
        newName: String,
        originalText: String?,
        owner: AccountEpochToken? = null,
    ): Single<CardVoResponse> {
        val body = mutableMapOf<String, Any>(
            "begin_time" to beginTimeMs,
            "name" to newName,
        )
        // isNullOrEmpty drops both null and "" here; for example, begin 1500, name "A" and text
        // null give {begin_time: 1500, name: "A"} with no segment key.
        if (!originalText.isNullOrEmpty()) {
            body["segment"] = mapOf("text" to originalText)
        }
        Log.d("ChatFragment", "patchSpeakerSingleTime -- cardId: $cardId, begin=$beginTimeMs, name=$newName")
        return ApiClient.getApiService().patchSpeakerSingleTime(
            cardId = cardId, body = body, accountEpoch = owner
        ).subscribeOn(Schedulers.io())
    }

    fun patchSpeakers(cardId: String, speakerId: String, newName: String): Single<CardVoResponse> {
        // This is a single-rename shortcut: there are no confirm ids, contact links, owner or
        // authorization, so the voiceprint invalidation below can never fire from this path.
        return patchSpeakersWithActions(
            cardId = cardId,
            speakerRenames = mapOf(speakerId to newName),
            confirmNameSpeakerIds = emptyList(),
            confirmRoleSpeakerIds = emptyList(),
        )
    }

    /**
     * 携带改名/确认名字/确认角色/联系人链接 4 类动作的统一入口。
     *
     * 改名放在 `speakers`（speakerId -> {name}）；存在确认动作/联系人链接时追加 `actions: [...]`。
     * `authorization` 单独传给接口，不放入 body。
     * 含声纹入册意图的请求成功后，使声纹授权失效。
     */
    fun patchSpeakersWithActions(
        cardId: String,
        speakerRenames: Map<String, String>,
        confirmNameSpeakerIds: List<String>,
        confirmRoleSpeakerIds: List<String>,
        contactLinks: Map<String, ContactLinkAction> = emptyMap(),
        owner: AccountEpochToken? = null,
        authorization: MutationAuthorization? = null,
    ): Single<CardVoResponse> {
        val body = buildSpeakerPatchBody(
            speakerRenames = speakerRenames,
            confirmNameSpeakerIds = confirmNameSpeakerIds,
            confirmRoleSpeakerIds = confirmRoleSpeakerIds,
            contactLinks = contactLinks,
        )
        // groupingBy on submission counts links per submission value, so identical submissions
        // share one count in the log.
        Log.d("ChatFragment",
            "patchSpeakersWithActions -- renames=${speakerRenames.size}, links=${contactLinks.size}, confirmName=${confirmNameSpeakerIds.size}, confirmRole=${confirmRoleSpeakerIds.size}, learningIntents=${contactLinks.values.groupingBy { it.submission }.eachCount()}")
        return ApiClient.getApiService()
            .patchSpeakers(
                cardId = cardId,
                body = body,
                accountEpoch = owner,
                authorization = authorization,
            )
            .subscribeOn(Schedulers.io())
            .doOnSuccess { response ->
                val enrolledVoiceprint = contactLinks.values.any {
                    it.submission == LearningIntentSubmission.Express(LearningIntent.ENROLL_VOICEPRINT)
                }
                // Both conditions must hold. A response with success false leaves authorizations
                // untouched, and an onError never reaches doOnSuccess at all.
                if (response.success && enrolledVoiceprint) {
                    VoiceprintFacts.invalidateAuthorizations()
                }
            }
    }

    fun checkQuota(): Single<QuotaCheckResponse> {
        // The quota check sends a default-constructed QuotaCheckRequest and takes no arguments.
        return ApiClient.getApiService().checkQuota(request = QuotaCheckRequest())
            .subscribeOn(Schedulers.io())
    }

}

/**
 * 纯函数：把改名/确认/联系人链接动作组装为 `speakers(rename)` + `actions[]` body。
 * 不附加任何客户端元数据（缓存 key / account_id 等均不出现）。
 */
fun buildSpeakerPatchBody(
    speakerRenames: Map<String, String>,
    confirmNameSpeakerIds: List<String>,
    confirmRoleSpeakerIds: List<String>,
    contactLinks: Map<String, ContactLinkAction> = emptyMap(),
): Map<String, Any> {
    // When every input is empty, the result is an empty map with neither "speakers" nor "actions".
    val body = mutableMapOf<String, Any>()
    if (speakerRenames.isNotEmpty()) {
        // Each rename becomes a nested object; for example, {"s1": "Alice"} becomes speakers =
        // {"s1": {"name": "Alice"}}.
        body["speakers"] = speakerRenames.mapValues { (_, newName) -> mapOf("name" to newName) }
    }
    // Actions are concatenated in a fixed order: all confirm_name entries, then all confirm_role
    // entries, then link_contact entries in the map's iteration order.
    val actions = confirmNameSpeakerIds.map { mapOf("action" to "confirm_name", "speaker_id" to it) } +
        confirmRoleSpeakerIds.map { mapOf("action" to "confirm_role", "speaker_id" to it) } +
        contactLinks.map { (sid, link) ->
            val action = mutableMapOf<String, Any>(
                "action" to "link_contact",
                "speakerId" to sid,
                "contactId" to link.contactId,
            )
            // Only an Express submission adds learning_intent, using the intent's wireValue; any
            // other submission sends the link without that key.
            when (val submission = link.submission) {
                is LearningIntentSubmission.Express -> {
                    action["learning_intent"] = submission.intent.wireValue
                }
                else -> {}
            }
            action
        }
    // The "actions" key is set only when at least one action exists, so a rename-only patch
    // carries just "speakers".
    if (actions.isNotEmpty()) {
        body["actions"] = actions
    }
    return body
}
