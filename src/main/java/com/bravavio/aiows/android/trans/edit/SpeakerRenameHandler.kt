/*
 * Submits speaker renames, name and role confirmations and contact links to the backend, then
 * mirrors the accepted result into the local transcript cache and card detail cache. Both entry
 * points take an account owner token first. They check it when the request is subscribed, again
 * when the response arrives on the main thread, and again inside the background cache writes. If
 * the token is null or has changed, the request fails, the response is dropped or the cache write
 * is skipped. Cache writes run in a launched coroutine, so onSuccess, the AboutYouCache clear and
 * the frequent-speaker refresh can run before the caches are updated.
 */
package com.bravavio.aiows.android.trans.edit

import android.content.Context
import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.CardVoResponse
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.viewmodel.CardViewModel
import com.bravavio.aiows.android.memory.network.AboutYouCache
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.trans.bean.AudioCardTask
import com.bravavio.aiows.android.trans.speaker.ContactLinkAction
import com.bravavio.aiows.android.trans.speaker.acceptedSpeakerIdentity
import com.bravavio.aiows.android.trans.view.SpeakerEditMode
import com.bravavio.aiows.android.voiceprint.ContactLearningIntentPolicy
import com.bravavio.aiows.android.voiceprint.LearningIntentSubmission

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 说话人改名 / 批量确认 路由层。
 *
 * 两个入口对应「单段编辑」与「整场保存」两种场景，但共享以下几件事：
 * 1. 调 [CardViewModel.patchSpeakerSingleTime] / [CardViewModel.patchSpeakersWithActions]
 *    把新名称提交给后端。请求会先 defer 检查当前 owner epoch，账号变更时直接失败。
 * 2. 成功后把新名字写回本地转写缓存与卡片详情缓存。
 */
object SpeakerRenameHandler {

    /**
     * Log tag used only by the two catch blocks in persistRenameToCaches.
     */
    private const val TAG = "SpeakerRenameHandler"

    /** 未指定时使用的默认学习意图提交。 */
    private val DEFAULT_SUBMISSION: LearningIntentSubmission.Express =
        LearningIntentSubmission.Express(ContactLearningIntentPolicy.DEFAULT_INTENT)

    /**
     * 单段编辑或「应用到所有」编辑的改名入口。
     *
     * 完整流程：
     * 1. 提交到后台。
     * 2. 后端返回成功后，把命中的转写片段在本地缓存里改成新名字。
     * 3. 通过 [CardVoResponse.getData] 拿到后端确认的 CardVo 后交给 [onSuccess]。
     */
    fun rename(
        appContext: Context,
        cardViewModel: CardViewModel,
        scope: CoroutineScope,
        cardId: String,
        recordingId: String,
        sessionId: String,
        speakerId: String,
        beginTimeMs: Long,
        originalText: String?,
        newName: String,
        mode: SpeakerEditMode,
        contact: SpeakerContactSuggestion? = null,
        learningSubmission: LearningIntentSubmission = DEFAULT_SUBMISSION,
        onSuccess: (CardVo?) -> Unit,
        onResponseFailure: (String?) -> Unit,
        onError: (Throwable) -> Unit,
    ): Disposable {
        // Captured once and compared at every later step; a null owner makes guardedRequest fail
        // with "Account changed", which reaches onError.
        val owner = FrequentSpeakersStore.owner(appContext)
        // Contact links are only allowed for apply-to-all edits with a known speaker id.
        require(
            contact == null ||
                (mode == SpeakerEditMode.APPLY_TO_ALL && speakerId.isNotBlank())
        )
        // The contact id is paired with the chosen learning submission, which defaults to
        // DEFAULT_SUBMISSION when the caller passes none.
        val contactAction = contact?.let { ContactLinkAction(it.contactId, learningSubmission) }
        // For example, speakerId "s1" with a contact gives mapOf("s1" to action); without a
        // contact the backend gets an empty link map.
        val contactLinks = contactAction?.let { mapOf(speakerId to it) } ?: emptyMap()
        // The Single is created here, before any owner check, and is subscribed only through
        // guardedRequest below.
        val request = when (mode) {
            SpeakerEditMode.SINGLE_EDIT ->
                cardViewModel.patchSpeakerSingleTime(
                    cardId = cardId,
                    beginTimeMs = beginTimeMs,
                    newName = newName,
                    originalText = originalText
                )

            SpeakerEditMode.APPLY_TO_ALL -> {
                // Apply-to-all with an empty speaker id has no speaker to target, so it falls back
                // to the single-segment patch; the cache step below treats it as single-segment
                // too.
                if (speakerId.isEmpty()) {
                    cardViewModel.patchSpeakerSingleTime(
                        cardId = cardId,
                        beginTimeMs = beginTimeMs,
                        newName = newName,
                        originalText = originalText
                    )
                } else {
                    // Renames only this one speaker and confirms nothing; contactLinks is empty
                    // unless a contact was passed.
                    cardViewModel.patchSpeakersWithActions(
                        cardId = cardId,
                        speakerRenames = mapOf(speakerId to newName),
                        confirmNameSpeakerIds = emptyList(),
                        confirmRoleSpeakerIds = emptyList(),
                        contactLinks = contactLinks
                    )
                }
            }
        }
        // The lambda just hands back the prebuilt request, so the owner check decides whether it
        // is subscribed at all.
        return guardedRequest(appContext, owner) { request }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    if (owner == null || FrequentSpeakersStore.owner(appContext) != owner) {
                        // The account changed while the request was in flight, so the response is
                        // dropped and none of the callbacks run.
                        return@subscribe
                    }
                    // A response that arrives but reports failure goes to onResponseFailure with a
                    // possibly null message, not to onError.
                    if (!response.success) {
                        onResponseFailure(response.error?.message)
                        return@subscribe
                    }
                    // May be null; persistRenameToCaches then falls back to applying only the
                    // acknowledged names.
                    val updated = response.data
                    // Mirrors the request branch above: true for SINGLE_EDIT, and for APPLY_TO_ALL
                    // with an empty speaker id.
                    val singleSegmentEdit = mode == SpeakerEditMode.SINGLE_EDIT || speakerId.isEmpty()
                    // 单段改名只命中“当前段 + 原内容 + 起始时间”，
                    // 应用到所有则只命中相同说话人 id。
                    persistRenameToCaches(
                        appContext = appContext,
                        owner = owner,
                        scope = scope,
                        recordingId = recordingId,
                        sessionId = sessionId,
                        updatedCard = updated,
                        singleSegment = singleSegmentEdit,
                        acknowledgedNames = if (singleSegmentEdit) emptyMap() else mapOf(speakerId to newName),
                        matcher = { card ->
                            val speakerMatches = if (singleSegmentEdit) {
                                // A card with no beginTime counts as 0, so a beginTimeMs of 0 also
                                // matches cards that have no start time.
                                val beginMatches = (card.beginTime ?: 0L) == beginTimeMs
                                // A null or empty originalText skips the content check, so the
                                // start time alone decides the match.
                                val contentMatches = originalText.isNullOrEmpty() || card.content == originalText
                                beginMatches && contentMatches
                            } else {
                                card.speaker == speakerId
                            }
                            if (!speakerMatches) null else newName
                        },
                    )
                    // Runs right after launching the cache coroutine and does not wait for it to
                    // finish.
                    AboutYouCache.clear()
                    FrequentSpeakersStore.refreshAfterSave(appContext)
                    // Receives the backend's CardVo, which may be null, possibly before the cached
                    // transcript reflects the new name.
                    onSuccess(updated)
                },
                { onError(it) }
            )
    }

    /**
     * 整场保存入口。批量提交改名、名字确认、角色确认与联系人关联。
     */
    fun saveSpeakerChanges(
        appContext: Context,
        cardViewModel: CardViewModel,
        scope: CoroutineScope,
        cardId: String,
        recordingId: String,
        sessionId: String,
        speakerRenames: Map<String, String>,
        confirmNameSpeakerIds: List<String>,
        confirmRoleSpeakerIds: List<String>,
        contactLinks: Map<String, ContactLinkAction> = emptyMap(),
        onSuccess: (CardVo?) -> Unit,
        onResponseFailure: (String?) -> Unit,
        onError: (Throwable) -> Unit,
    ): Disposable {
        // The same owner token guards this batch request, the response and the cache writes.
        val owner = FrequentSpeakersStore.owner(appContext)
        // All renames, confirmations and contact links are sent together in one patch.
        return guardedRequest(appContext, owner) {
            cardViewModel.patchSpeakersWithActions(
                cardId = cardId,
                speakerRenames = speakerRenames,
                confirmNameSpeakerIds = confirmNameSpeakerIds,
                confirmRoleSpeakerIds = confirmRoleSpeakerIds,
                contactLinks = contactLinks
            )
        }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    if (owner == null || FrequentSpeakersStore.owner(appContext) != owner) {
                        // Response dropped silently when the account changed in flight.
                        return@subscribe
                    }
                    if (!response.success) {
                        onResponseFailure(response.error?.message)
                        return@subscribe
                    }
                    val updated = response.data
                    // Not single-segment, so every card whose speaker id is a key in
                    // speakerRenames is renamed. For example, {"s1" to "Ann"} renames all "s1"
                    // cards and leaves "s2" cards alone. Speakers that are only confirmed return
                    // null from the matcher and stay unchanged in the transcript cache.
                    persistRenameToCaches(
                        appContext = appContext,
                        owner = owner,
                        scope = scope,
                        recordingId = recordingId,
                        sessionId = sessionId,
                        updatedCard = updated,
                        acknowledgedNames = speakerRenames,
                        confirmedNames = confirmNameSpeakerIds,
                        confirmedRoles = confirmRoleSpeakerIds,
                        acknowledgedContacts = contactLinks.mapValues { (_, action) -> action.contactId },
                        matcher = { card -> speakerRenames[card.speaker] },
                    )
                    AboutYouCache.clear()
                    FrequentSpeakersStore.refreshAfterSave(appContext)
                    onSuccess(updated)
                },
                { onError(it) }
            )
    }

    /**
     * Single.defer runs the owner check at subscription time rather than when the Single is built,
     * and fails before the network call is made.
     */
    private fun guardedRequest(
        appContext: Context,
        owner: AccountEpochToken?,
        request: () -> Single<CardVoResponse>,
    ): Single<CardVoResponse> = Single.defer {
        if (owner == null || FrequentSpeakersStore.owner(appContext) != owner) {
            Single.error(IllegalStateException("Account changed"))
        } else {
            request()
        }
    }

    /**
     * 把后端确认后的新说话人名字同步到两个缓存：
     *   * [TransDatabaseCache]：更新本地转写片段的说话人。
     *   * [CardDetailCache]：更新卡片详情缓存。
     */
    private fun persistRenameToCaches(
        appContext: Context,
        owner: AccountEpochToken,
        scope: CoroutineScope,
        recordingId: String,
        sessionId: String,
        updatedCard: CardVo?,
        singleSegment: Boolean = false,
        acknowledgedNames: Map<String, String> = emptyMap(),
        confirmedNames: Collection<String> = emptyList(),
        confirmedRoles: Collection<String> = emptyList(),
        acknowledgedContacts: Map<String, String> = emptyMap(),
        matcher: (AudioCardTask.Card) -> String?,
    ) {
        // Two independent stages, each with its own try, so a transcript cache failure is logged
        // and the detail cache step still runs.
        scope.launch {
            try {
                val cache = TransDatabaseCache.getInstance(appContext)
                cache.withWriteLock {
                    // Checked again under the lock so a cache that now belongs to another account
                    // is not written.
                    if (FrequentSpeakersStore.owner(appContext) != owner) {
                        return@withWriteLock
                    }
                    // Read the current card list inside the write lock.
                    val cards = cache.getCardList(recordingId, sessionId)
                    // In single-segment mode only the first matching card is renamed. For example,
                    // two cards with the same start time and text give one rename.
                    var appliedSingleSegment = false
                    val next = cards.map { card ->
                        val nextName = if (singleSegment && appliedSingleSegment) {
                            null
                        } else {
                            matcher(card)
                        }
                        if (nextName == null) card else {
                            appliedSingleSegment = true
                            // The new speaker id comes from acceptedSpeakerIdentity, using the
                            // backend's speakerIdOverride when present; the display name comes
                            // from the matcher.
                            card.copy(
                                speaker = acceptedSpeakerIdentity(
                                    sourceId = card.speaker,
                                    applyToAll = !singleSegment,
                                    replacementId = updatedCard?.speakerIdOverride,
                                ),
                                speakerName = nextName,
                            )
                        }
                    }
                    // Compares the lists by value, since cards are copied with copy, and skips the
                    // write when no card changed.
                    if (next != cards) {
                        cache.replaceCardList(recordingId, sessionId, next)
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged; the caller already got onSuccess and is not told.
                Log.e(TAG, "transCache patch failed", e)
            }
            // Owner checked again because the account may have switched while the transcript stage
            // ran.
            if (FrequentSpeakersStore.owner(appContext) != owner) return@launch
            try {
                // A CardVo counts only with a non-blank card_id; for example, an empty card_id
                // sends this to the receipt path.
                val usableCard = updatedCard?.card_id
                    ?.takeIf { it.isNotBlank() }
                    ?.let { updatedCard }
                if (usableCard != null) {
                    // A CardVo with a card id replaces the cached detail.
                    CardDetailCache.saveIfCurrent(appContext, usableCard, owner)
                } else {
                    // Otherwise apply only the acknowledged speaker identity changes.
                    CardDetailCache.applySpeakerIdentityReceiptIfCurrent(
                        appContext,
                        recordingId,
                        owner,
                        acknowledgedNames,
                        confirmedNames,
                        confirmedRoles,
                        acknowledgedContacts,
                    )
                }
            } catch (e: Exception) {
                // Logged only, like the transcript stage.
                Log.e(TAG, "CardDetailCache save failed", e)
            }
        }
    }
}
