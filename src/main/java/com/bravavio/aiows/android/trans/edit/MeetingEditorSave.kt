/*
 * Saves a meeting editor's changes to the server as one chained RxJava Single, then mirrors the
 * accepted parts into local caches. execute runs a preflight that refetches the card and checks it
 * against the plan, then appends one EditorSaveResult per stage: text, whole-speaker changes, each
 * single-speaker change, and the title. Every stage after the preflight passes the list through
 * unchanged once it holds a Preflight result or a failed Text result. persist takes that list and
 * applies only the successful stages, first to CardDetailCache and then, under the
 * TransDatabaseCache write lock, to the cached card list, checking the caller's current() gate
 * before each.
 */
package com.bravavio.aiows.android.trans.edit

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.MutationAuthorization
import com.bravavio.aiows.android.home.viewmodel.CardViewModel
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.trans.speaker.ContactLinkAction
import com.bravavio.aiows.android.trans.speaker.SpeakerDisplayPolicy
import com.bravavio.aiows.android.trans.speaker.SpeakerLabelSource
import com.bravavio.aiows.android.trans.speaker.acceptedSpeakerIdentity
import com.bravavio.aiows.android.trans.speaker.toSpeakerJudgment
import com.bravavio.aiows.android.voiceprint.ContactLearningIntentPolicy
import com.bravavio.aiows.android.voiceprint.LearningIntent
import com.bravavio.aiows.android.voiceprint.LearningIntentDecision
import com.bravavio.aiows.android.voiceprint.LearningIntentFacts
import com.bravavio.aiows.android.voiceprint.LearningIntentSubmission
import com.bravavio.aiows.android.voiceprint.VoiceprintFacts
import io.reactivex.rxjava3.core.Single

internal object MeetingEditorSave {

    /**
     * When the policy returns Fixed for marking this contact, that intent wins over whatever was
     * submitted. Otherwise the submitted value is used. The trailing elvis only applies when that
     * submitted value is null, since the Fixed branch is never null.
     */
    internal fun learningForSave(
        submitted: LearningIntentSubmission?,
        facts: LearningIntentFacts,
        contactId: String,
    ): LearningIntentSubmission {
        return when (
            val decision = ContactLearningIntentPolicy.decide(
                facts = facts,
                markingAsContact = true,
                contactId = contactId,
            )
        ) {
            is LearningIntentDecision.Fixed -> LearningIntentSubmission.Express(decision.intent)
            else -> submitted
        } ?: defaultLearning
    }

    /**
     * Fallback used when the policy gives no Fixed intent and nothing was submitted.
     */
    private val defaultLearning = LearningIntentSubmission.Express(ContactLearningIntentPolicy.DEFAULT_INTENT)

    /**
     * Re-run before every network stage and inside the speaker authorization, so an account switch
     * partway through the chain stops any later writes.
     */
    private fun isAccountCurrent(context: Context, plan: MeetingEditorSavePlan): Boolean {
        return RecordingAudioSource.isCurrent(context, plan.owner)
    }

    fun execute(
        context: Context,
        model: CardViewModel,
        plan: MeetingEditorSavePlan,
    ): Single<List<EditorSaveResult>> {
        // Segment edits cannot be saved without an edit context, so the save fails up front as a
        // Preflight result and makes no network call.
        if (plan.segments.isNotEmpty() && plan.editContext == null) {
            return Single.just(listOf(EditorSaveResult.Preflight(TranscriptEditUnavailable())))
        }
        // The defer moves the account check and the refetch to subscription time. Any exception
        // thrown inside it, whether a failed check or EditorSourceChanged, becomes a single
        // Preflight result through the onErrorReturn that follows, which then blocks every later
        // stage.
        var chain: Single<List<EditorSaveResult>> = Single.defer {
            check(isAccountCurrent(context, plan)) { "Account changed" }
            ApiClient.apiService.getCard(plan.cardId, plan.owner).map { response ->
                check(response.success)
                val card = checkNotNull(response.data)
                // Both the card id and its raw transcript link must still match the plan;
                // otherwise the source was replaced after the editor opened.
                if (card.card_id != plan.cardId) throw EditorSourceChanged()
                if (card.payload?.links?.rawTranscriptId != plan.rawId) {
                    throw EditorSourceChanged()
                }
                // The returned card must belong to the account the plan was made for.
                val returnedUserId = card.user_id?.takeIf { it.isNotBlank() }
                // A null or blank user_id fails this check, as does a user whose fingerprint
                // differs from the plan owner's. Either case raises IllegalStateException rather
                // than EditorSourceChanged.
                check(
                    returnedUserId != null &&
                        AccountEpochGates.fingerprintFor(returnedUserId) == plan.owner.ownerFingerprint,
                )
                // Every speaker the editor recorded must still exist on the refetched card with
                // the same displayed identity.
                plan.expectedSpeakers.forEach { (speakerId, expected) ->
                    val speaker = card.payload?.info?.speakers?.firstOrNull {
                        it.speakerId == speakerId
                    } ?: throw EditorSourceChanged()
                    // Both sides resolve with the same empty fallback, so the comparison reflects
                    // only the stored name and judgment.
                    val expectedDisplay = SpeakerDisplayPolicy.resolve(expected.name, expected) { "" }
                    val currentDisplay = SpeakerDisplayPolicy.resolve(
                        speaker.name,
                        speaker.toSpeakerJudgment(),
                    ) { "" }
                    // Because && binds tighter than ||, the label sources must always match, and
                    // the label text must also match unless the source is PLACEHOLDER. For
                    // example, two PLACEHOLDER labels reading differently pass, but "Ann" versus
                    // "Anna" under the same non-placeholder source fails.
                    if (
                        expectedDisplay.labelSource != currentDisplay.labelSource ||
                        expectedDisplay.labelSource != SpeakerLabelSource.PLACEHOLDER &&
                        expectedDisplay.label != currentDisplay.label
                    ) {
                        throw EditorSourceChanged()
                    }
                }
                // An empty list means the preflight passed; later stages append to it.
                emptyList<EditorSaveResult>()
            }
        }.onErrorReturn { listOf(EditorSaveResult.Preflight(it)) }
        // This is the only stage that sends segment text.
        if (plan.editContext != null && plan.segments.isNotEmpty()) {
            chain = chain.flatMap { results ->
                if (results.any { it is EditorSaveResult.Preflight || (it is EditorSaveResult.Text && !it.success) }) {
                    Single.just(results)
                } else {
                    // The account check is handed to the edit operation as a lambda. Success wraps
                    // the receipt and failure wraps the error, and both are appended rather than
                    // thrown.
                    TranscriptEditOperation.save(
                        ApiClient.apiService,
                        plan.cardId,
                        plan.editContext,
                        plan.segments,
                        plan.owner,
                        plan.recoveringText,
                    ) { isAccountCurrent(context, plan) }
                        .map { result -> EditorSaveResult.Text(response = null, receipt = result) }
                        .onErrorReturn { failure ->
                            EditorSaveResult.Text(response = null, error = failure)
                        }
                        .map { results + it }
                }
            }
        }
        // These are card-wide speaker changes keyed by speaker id, sent together in one patch.
        val whole = plan.speakers.whole
        if (whole.isNotEmpty()) {
            chain = chain.flatMap { results ->
                if (results.any { it is EditorSaveResult.Preflight || (it is EditorSaveResult.Text && !it.success) }) {
                    Single.just(results)
                } else {
                    Single.defer {
                        check(isAccountCurrent(context, plan)) { "Account changed" }
                        // Only changes that carry a contact become link actions. Each one's
                        // learning intent is resolved against a fresh voiceprint snapshot for this
                        // card.
                        val links = whole.mapNotNull { (speakerId, change) ->
                            change.contact?.let { contact ->
                                speakerId to ContactLinkAction(
                                    contactId = contact.contactId,
                                    submission = learningForSave(
                                        submitted = change.learning,
                                        contactId = contact.contactId,
                                        facts = VoiceprintFacts.snapshot(plan.cardId),
                                    ),
                                )
                            }
                        }.toMap()
                        // Collects the links whose resolved submission explicitly requests
                        // voiceprint enrollment.
                        val expressActions = links.values.filter {
                            it.submission ==
                                LearningIntentSubmission.Express(LearningIntent.ENROLL_VOICEPRINT)
                        }
                        // Denies the patch if the account is no longer current, or if a fresh
                        // snapshot now returns Fixed for any contact that had enrollment
                        // requested. This keeps the explicit choice from being applied once the
                        // policy would override it.
                        val groupAuthorization = MutationAuthorization {
                            isAccountCurrent(context, plan) &&
                                expressActions.none { intent ->
                                    ContactLearningIntentPolicy.decide(
                                        VoiceprintFacts.snapshot(plan.cardId),
                                        true,
                                        intent.contactId,
                                    ) is LearningIntentDecision.Fixed
                                }
                        }
                        // Unconfirmed changes are sent as renames and confirmed changes by speaker
                        // id only. No role confirmations are sent from here.
                        model.patchSpeakersWithActions(
                            cardId = plan.cardId,
                            speakerRenames = whole.filterValues { !it.confirm }.mapValues { it.value.name },
                            confirmNameSpeakerIds = whole.filterValues { it.confirm }.keys.toList(),
                            confirmRoleSpeakerIds = emptyList(),
                            contactLinks = links,
                            owner = plan.owner,
                            authorization = groupAuthorization,
                        )
                    }
                        .map { result ->
                            EditorSaveResult.Speakers(response = result, changes = whole)
                        }
                        .onErrorReturn { failure ->
                            EditorSaveResult.Speakers(response = null, changes = whole, error = failure)
                        }
                        .map { results + it }
                }
            }
        }
        // Singles get one stage each, run in plan order. A failed Speakers or SingleSpeaker result
        // does not stop the stages after it; only Preflight and failed Text results do.
        for (singleSpeaker in plan.singles) {
            chain = chain.flatMap { results ->
                if (results.any { it is EditorSaveResult.Preflight || (it is EditorSaveResult.Text && !it.success) }) {
                    Single.just(results)
                } else {
                    Single.defer {
                        check(isAccountCurrent(context, plan)) { "Account changed" }
                        // With an edit context, the segment matching this index, start time and
                        // original text supplies its edited body, so the speaker patch carries the
                        // text being saved. With no matching segment, or no edit context, the
                        // original text is sent.
                        val body = if (plan.editContext == null) {
                            singleSpeaker.originalText
                        } else {
                            plan.segments.firstOrNull {
                                it.index == singleSpeaker.index &&
                                    it.startMs == singleSpeaker.startMs &&
                                    it.originalText == singleSpeaker.originalText
                            }?.body ?: singleSpeaker.originalText
                        }
                        model.patchSpeakerSingleTime(
                            cardId = plan.cardId,
                            beginTimeMs = singleSpeaker.startMs,
                            newName = singleSpeaker.change.name,
                            originalText = body,
                            owner = plan.owner,
                        )
                    }.map { result ->
                        EditorSaveResult.SingleSpeaker(
                            submitted = singleSpeaker,
                            response = result,
                        )
                    }.onErrorReturn { failure ->
                        EditorSaveResult.SingleSpeaker(
                            response = null,
                            submitted = singleSpeaker,
                            error = failure,
                        )
                    }.map { results + it }
                }
            }
        }
        // The title is saved last, and only if no blocking result has appeared.
        return chain.flatMap { current ->
            if (current.any { it is EditorSaveResult.Preflight || (it is EditorSaveResult.Text && !it.success) }) {
                return@flatMap Single.just(current)
            }
            // Holds at most the title stage. Single.zip hands back an untyped array, hence the
            // cast when appending.
            val stages = mutableListOf<Single<EditorSaveResult>>()
            plan.title?.let { title ->
                stages += Single.defer {
                    check(isAccountCurrent(context, plan)) { "Account changed" }
                    model.updateCardTitle(plan.cardId, title, plan.owner)
                }
                    .map<EditorSaveResult> { EditorSaveResult.Title(response = it) }
                    .onErrorReturn { EditorSaveResult.Title(response = null, error = it) }
            }
            // Without a title, the accumulated results pass through unchanged.
            if (stages.isEmpty()) {
                Single.just(current)
            } else {
                Single.zip(
                    stages
                ) { array ->
                    current + array.map { it as EditorSaveResult }
                }
            }
        }
    }

    /**
     * Returns false when the gate fails or a cache update is refused. It returns true when there
     * is nothing to apply to the card list, or when the list is already up to date.
     */
    suspend fun persist(
        context: Context,
        plan: MeetingEditorSavePlan,
        results: List<EditorSaveResult>,
        current: () -> Boolean,
    ): Boolean {
        val accepted = current()
        if (!accepted) return false
        // The title is mirrored only if a Title result succeeded.
        val title = results.takeIf {
            it.any { result -> result is EditorSaveResult.Title && result.success }
        }?.let { plan.title }
        // Segments are mirrored only if the Text stage succeeded.
        val segments = results.takeIf {
            it.any { result -> result is EditorSaveResult.Text && result.success }
        }?.let { plan.segments }.orEmpty()
        // Only the first successful Speakers result counts, and execute produces at most one.
        val speakers = results
            .filterIsInstance<EditorSaveResult.Speakers>()
            .firstOrNull { it.success }
            ?.changes
            .orEmpty()
        val singles = results
            .filterIsInstance<EditorSaveResult.SingleSpeaker>()
            .filter { it.success }
        // The title and card-wide speaker identities go to the detail cache first. If that
        // conditional apply is refused, persist stops before touching the card list.
        if (
            (title != null || speakers.isNotEmpty()) &&
            !CardDetailCache.applySpeakerIdentityReceiptIfCurrent(
                context = context,
                cardId = plan.cardId,
                owner = plan.owner,
                names = speakers.filterValues { !it.confirm }.mapValues { it.value.name },
                confirmedNames = speakers.filterValues { it.confirm }.keys,
                confirmedRoles = emptyList(),
                contactIds = speakers.mapNotNull { (speakerId, change) ->
                    change.contact?.let { speakerId to it.contactId }
                }.toMap(),
                title = title,
                expectedRawId = plan.rawId,
            )
        ) return false
        // With no segment or speaker data left to write, the detail-cache step was all that was
        // needed.
        if (segments.isEmpty() && speakers.isEmpty() && singles.isEmpty()) return true
        val cache = TransDatabaseCache.getInstance(context)
        return cache.withWriteLock {
            // The gate is checked again after acquiring the lock, because the account may have
            // changed while the caller waited for it.
            val accepted = current()
            if (!accepted) return@withWriteLock false
            val detail = CardDetailCache.load(context, plan.cardId)
                ?: return@withWriteLock false
            // A plan without rawId skips this check; otherwise the cached detail must still point
            // at the same raw transcript.
            plan.rawId?.let {
                if (detail.payload?.links?.rawTranscriptId != it) return@withWriteLock false
            }
            // A blank card id falls back to the "default_session" key.
            val sessionId = plan.cardId.takeIf { it.isNotBlank() } ?: "default_session"
            val current = cache.getCardList(plan.cardId, sessionId)
            // Each segment and single must have an index that matches exactly one cached card. A
            // null index, zero matches or duplicates reject the whole update, which also keeps the
            // single() call below from throwing.
            segments.forEach { segment ->
                val index = segment.index ?: return@withWriteLock false
                if (current.count { it.index == index } != 1) return@withWriteLock false
            }
            singles.forEach { single ->
                val index = single.submitted.index ?: return@withWriteLock false
                if (current.count { it.index == index } != 1) return@withWriteLock false
            }
            segments.forEach { segment ->
                val card = current.single { it.index == segment.index }
                // The cached content may be either the original text or the already-saved body, so
                // a repeated persist still passes. The begin time must equal the segment's start.
                val accepted = listOf(segment.originalText, segment.body)
                if (card.beginTime != segment.startMs || card.content.orEmpty() !in accepted) {
                    return@withWriteLock false
                }
            }
            // Edited bodies replace content, and card-wide renames match on the card's speaker id.
            // A single change then sets both the speaker id and the name, so it takes precedence
            // over a card-wide rename of the same card.
            val updated = current.map { card ->
                val segment = segments.firstOrNull { it.index == card.index }
                var result = card.copy(content = segment?.body ?: card.content)
                speakers[card.speaker]?.let { change ->
                    result = result.copy(speakerName = change.name)
                }
                singles.firstOrNull { it.submitted.index == card.index }?.let { single ->
                    result = result.copy(
                        speaker = acceptedSpeakerIdentity(
                            sourceId = card.speaker,
                            applyToAll = false,
                            replacementId = single.response?.data?.speakerIdOverride,
                        ),
                        speakerName = single.submitted.change.name,
                    )
                }
                result
            }
            // An unchanged list skips the write and still reports success.
            if (updated == current) return@withWriteLock true
            // The result of this conditional replace becomes the return value of persist.
            cache.replaceCardListIfCurrent(plan.cardId, sessionId, updated, plan.owner)
        }
    }
}
