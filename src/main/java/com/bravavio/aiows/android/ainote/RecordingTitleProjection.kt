/*
 * Projects generated titles and digests onto TextViews for transcript cards. bindField gives each
 * view a Binding, held weakly in bindings. The Binding follows the view's attach state and its
 * lifecycle owner. On each start it paints the best cached text, then launches a polling coroutine
 * that runs under a two-permit semaphore. Replies go through authoritativeReply into the name
 * cache and aiNoteReadyReadings. repaint then redraws every attached binding that shares the
 * reply's read scope. Every shared map is insertion-ordered and dropped together by
 * clearDisplayCache. revoke drops a single card's entries for a single account.
 */
package com.bravavio.aiows.android.ainote

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.utils.DeviceRecordingTitlePolicy
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.coroutines.cancellation.CancellationException

internal object RecordingTitleProjection {
    /**
     * Preview derived from a card's title and digest. The source fields and revision let
     * meetingPreview discard it once the card text or the scope's cache revision moves on.
     */
    private data class MeetingPreview(
        val sourceTitle: String,
        val sourceDigest: String,
        val revision: Long,
        val title: String,
        val digest: String,
    )

    /**
     * Chooses what display renders and which cache stops a fetch: the name cache for TITLE, the
     * ready reading for PREVIEW.
     */
    internal enum class Field { TITLE, PREVIEW }

    /**
     * Tied to one view, with its scope, field, language and account captured at construction.
     * start hands off to bindField whenever any of these no longer match the live values.
     */
    internal class Binding(
        val view: TextView,
        val card: CardVo,
        val scope: AiNoteReadScope,
        val field: Field,
        val includeMeetingPreview: Boolean,
    ) : View.OnAttachStateChangeListener, DefaultLifecycleObserver {
        /**
         * Compared with the live values in start and bindField; a mismatch replaces the binding
         * instead of updating it.
         */
        val appLanguage = ApiClient.currentLanguageTag()
        val account = AiNoteLanguageRepository.token(view.context)
        /**
         * One WeakReference instance is reused because WeakReference compares by identity.
         * Removing it from attachedBindings only works with the exact object that was added.
         */
        private val repaintReference = WeakReference(this)
        /**
         * Bumped by every cancel. A launched job remembers the value as its ticket, so current()
         * turns false even if the coroutine has not yet seen its cancellation.
         */
        private var generation = 0
        private var job: Job? = null
        private var lifecycleOwner: LifecycleOwner? = null
        private var policyObservation: Job? = null
        private var cacheObservation: Job? = null

        /**
         * Used by revoke and by start; the running job is cancelled first so it cannot overwrite
         * the text.
         */
        fun showAccessDenied() {
            cancel()
            view.text = view.context.getString(R.string.export_card_unavailable)
        }

        fun restart() {
            cancel()
            start()
        }

        /**
         * Runs the full detach teardown, then unregisters the listener so later attach events no
         * longer reach this binding.
         */
        fun close() {
            onViewDetachedFromWindow(view)
            view.removeOnAttachStateChangeListener(this)
        }

        /**
         * Without a view-tree lifecycle owner nothing is registered and no fetch can start.
         */
        override fun onViewAttachedToWindow(v: View) {
            val owner = v.findViewTreeLifecycleOwner() ?: return
            if (lifecycleOwner !== owner) {
                // On the first attach, or when the owner changes, the old registration is torn
                // down before the new one is made.
                onViewDetachedFromWindow(v)
                lifecycleOwner = owner
                // Registers this binding so repaint can reach it for its scope.
                attachedBindings.getOrPut(scope) { linkedSetOf() }.add(repaintReference)
                // A newly added observer is brought up to the owner's current state, so an already
                // started owner triggers onStart and thus start.
                owner.lifecycle.addObserver(this)
                // Any change in ready readings re-runs start, which repaints and fetches if still
                // needed.
                cacheObservation =
                    owner.lifecycleScope.launch {
                        aiNoteReadyReadings.changes.collect {
                            start()
                        }
                    }
                policyObservation =
                    owner.lifecycleScope.launch {
                        AiNoteLanguageRepository.changes.collect {
                            collectPolicyChange()
                        }
                    }
            } else {
                // Re-attach to the same owner only needs a new start.
                start()
            }
        }

        /**
         * Also reached from close and onDestroy. Each step is a no-op when already undone, except
         * that generation is bumped again.
         */
        override fun onViewDetachedFromWindow(v: View) {
            attachedBindings[scope]?.let { bound ->
                bound.remove(repaintReference)
                // Drops the scope's set once empty, so repaint returns early for scopes with no
                // attached views.
                if (bound.isEmpty()) attachedBindings.remove(scope)
            }
            cancel()
            policyObservation?.cancel()
            policyObservation = null
            cacheObservation?.cancel()
            cacheObservation = null
            lifecycleOwner?.lifecycle?.removeObserver(this)
            lifecycleOwner = null
        }

        /**
         * A stop cancels the fetch and a later start resumes it, so polling only runs while the
         * owner is at least STARTED.
         */
        override fun onStart(owner: LifecycleOwner) = start()

        override fun onStop(owner: LifecycleOwner) = cancel()

        override fun onDestroy(owner: LifecycleOwner) = onViewDetachedFromWindow(view)

        private fun collectPolicyChange() {
            // A policy change (and the current value, given at once to a new collector) cancels a
            // running fetch and starts a new one while the view is attached.
            cancel()
            if (view.isAttachedToWindow) start()
        }

        /**
         * Invalidates the ticket of any running job before cancelling it.
         */
        private fun cancel() {
            generation += 1
            job?.cancel()
            job = null
        }

        /**
         * Handles a reply that was not accepted, or a permanent failure. The scope is retired in
         * aiNoteReadyReadings only the first time a given combination of scope, status, source
         * version and nodes is seen. The card's current scope is then marked resolved and its name
         * reply recorded, so displays stop showing the loading text.
         */
        private fun retireSource(result: AiNoteView) {
            val sources = scope.copy()
            val nodes =
                result.job?.nodes?.map {
                    AiNoteSourceNode(it.id, it.module, it.sourceVersion)
                } ?: result.sourceNodes
            if (retiredSignals.add(listOf(sources, result.status, result.sourceVersion, nodes))) {
                aiNoteReadyReadings.retire(scope)
            }
            // The card may now map to a different scope than this binding's; if it maps to none,
            // nothing more is marked.
            val retiredScope = scope(view.context, card) ?: return
            // Linked maps keep insertion order, so the first key is the oldest entry evicted at
            // the 256 cap.
            if (resolved.size >= 256) {
                resolved.remove(resolved.keys.first())
            }
            resolved[retiredScope] = Unit
            nameScope(view.context, card, retiredScope, account, appLanguage)?.let {
                markNameReply(it)
            }
            repaint(retiredScope)
        }

        /**
         * Returns false for any disposition other than ACCEPT, after retiring the source; callers
         * then end the poll. A name reply is still recorded unless the disposition is
         * SOURCE_CHANGED.
         */
        private fun authoritativeReply(
            result: AiNoteView,
            token: AccountEpochToken,
        ): Boolean {
            val disposition = scope.replyDisposition(result)
            if (disposition != AiNoteReplyDisposition.ACCEPT) {
                if (disposition != AiNoteReplyDisposition.SOURCE_CHANGED) {
                    acceptNameReply(view.context, card, scope, result, token, appLanguage)
                }
                retireSource(result)
                return false
            }
            acceptNameReply(view.context, card, scope, result, token, appLanguage)
            return true
        }

        /**
         * Paints the current text first, then runs a chain of guards that decide whether a network
         * fetch is needed at all.
         */
        private fun start() {
            if (denied(view.context, card)) {
                showAccessDenied()
                return
            }
            val currentScope = scope(view.context, card)
            // A captured value that no longer matches means this binding is stale. bindField then
            // closes it and builds a fresh one.
            if (currentScope != scope ||
                appLanguage != ApiClient.currentLanguageTag() ||
                account != AiNoteLanguageRepository.token(view.context)
            ) {
                bindField(view, card, field, includeMeetingPreview)
                return
            }
            // Painting comes before the early returns, so the view shows the best cached value
            // even when no fetch follows.
            view.text = display(view, card, field, includeMeetingPreview)
            // A valid meeting preview, an original-reading policy or a non-automatic title each
            // make a fetch pointless.
            if (includeMeetingPreview && meetingPreview(view.context, card) != null) return
            if (AiNoteLanguageRepository.cached(view.context)?.readsOriginal() == true) return
            if (field == Field.TITLE && card.titleAutomatic != true) return
            // start is triggered by onStart, both collectors and restart; this avoids a second
            // concurrent loop.
            if (job?.isActive == true) return
            if (!view.isAttachedToWindow ||
                lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != true
            ) {
                return
            }
            val owner = lifecycleOwner ?: return
            // The ticket is captured before launching, so a cancel between here and the coroutine
            // body makes current() false.
            val ticket = generation
            val token = account ?: return
            // Only cards whose owner fingerprint matches the current account token are fetched.
            if (!hasProjectionOwner(card) ||
                token.ownerFingerprint != AccountEpochGates.fingerprintFor(card.user_id)
            ) {
                return
            }
            // The caches may already hold the answer: a reusable name for TITLE, a ready reading
            // for PREVIEW.
            if (field == Field.TITLE) {
                nameScope(view.context, card, scope, token, appLanguage)?.let {
                    if (names.mayReuse(it, card.updated_at)) return
                }
            } else if (aiNoteReadyReadings.get(scope) != null) {
                return
            }

            // The request still belongs to this binding, owner, account and language.
            fun current(): Boolean =
                ticket == generation &&
                    lifecycleOwner === owner &&
                    owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                    bindings[view]?.get() === this &&
                    view.isAttachedToWindow &&
                    AccountEpochGates.get(view.context).isTokenValid(token) &&
                    scope(view.context, card) == scope &&
                    appLanguage == ApiClient.currentLanguageTag() &&
                    aiNoteReadyReadings.current(scope)

            // Polling runs on the owner's lifecycleScope, so it ends with the owner.
            job = owner.lifecycleScope.launch {
                // The two permits cap the number of cards that can be inside a fetch at once.
                permits.withPermit {
                    val binding = this@Binding
                    // The state is checked again after waiting for the permit, because another
                    // binding may have filled the cache in the meantime.
                    if (!current()) return@withPermit
                    if (binding.field == Field.TITLE) {
                        val name =
                            nameScope(binding.view.context, binding.card, binding.scope, token, binding.appLanguage)
                        if (name != null && names.mayReuse(name, binding.card.updated_at)) {
                            repaint(binding.scope)
                            return@withPermit
                        }
                    } else if (aiNoteReadyReadings.get(binding.scope) != null) {
                        repaint(binding.scope)
                        return@withPermit
                    }
                    try {
                        // The language policy is refreshed only when none is cached yet.
                        if (AiNoteLanguageRepository.cached(binding.view.context) == null) {
                            aiNoteRequest { binding.refreshLanguage(token) }
                        }
                        if (!current()) return@withPermit
                        // Null on the first round. Later rounds reuse the job id from the previous
                        // reply.
                        var jobId: String? = null
                        // Poll the reading until it settles, at most 30 rounds.
                        repeat(30) {
                            if (!current()) return@withPermit
                            // An unsuccessful or empty reply throws from check and ends the loop
                            // through the catch below.
                            var value =
                                aiNoteRequest { binding.fetchView(jobId, token) }.let {
                                    check(it.success)
                                    checkNotNull(it.data)
                                }
                            if (!current() || !binding.authoritativeReply(value, token)) return@withPermit
                            val name =
                                nameScope(binding.view.context, binding.card, binding.scope, token, binding.appLanguage)
                            val known = name?.let { names.get(it) }
                            // While the reading is not ready, an already-cached title is good
                            // enough, so the title field stops polling.
                            if (binding.field == Field.TITLE && value.status != "ready" && known != null) {
                                repaint(binding.scope)
                                return@withPermit
                            }
                            // A reading that does not exist yet is prepared only when the policy
                            // does not read the original and consent was given.
                            if (value.status == "none" &&
                                value.policy?.readsOriginal() != true &&
                                AiConsentGate.isAccepted()
                            ) {
                                // The request id is kept per scope and source version. Every round
                                // for the same source sends the same id.
                                val key = binding.scope to value.sourceVersion
                                // Eviction happens only for a new key, so an existing id is never
                                // dropped just to be reused.
                                if (requestIds.size >= 256 && key !in requestIds) {
                                    requestIds.remove(requestIds.keys.first())
                                }
                                val requestId = requestIds.getOrPut(key) { UUID.randomUUID().toString() }
                                value =
                                    aiNoteRequest {
                                        // A stale binding throws here, before preparing, and the
                                        // round ends through the catch.
                                        check(current())
                                        // The callback ignores its three arguments and reports
                                        // whether this binding is still current.
                                        binding.prepareView(requestId, token, ticket, owner) { _, _, _ -> current() }
                                    }.let {
                                        check(it.success)
                                        checkNotNull(it.data)
                                    }
                            }
                            if (!current() || !binding.authoritativeReply(value, token)) return@withPermit
                            // A readable reply is stored for the scope. If the store rejects it,
                            // the source is retired instead.
                            if (value.hasReadableNodes) {
                                if (!aiNoteReadyReadings.put(binding.scope, value)) {
                                    binding.retireSource(value)
                                    return@withPermit
                                }
                                // Clearing the scope's retired signals lets a later identical
                                // retirement count again.
                                retiredSignals.removeAll { it.firstOrNull() == binding.scope.copy() }
                            } else {
                                if (resolved.size >= 256) {
                                    resolved.remove(resolved.keys.first())
                                }
                                resolved[binding.scope] = Unit
                            }
                            repaint(binding.scope)
                            // Polling stops on readable nodes, on any status other than none,
                            // pending or running, and on none without consent.
                            if (value.hasReadableNodes) return@withPermit
                            if (value.status !in setOf("none", "pending", "running")) return@withPermit
                            if (value.status == "none" && !AiConsentGate.isAccepted()) return@withPermit
                            // When the job says analysis needs preparing, jobId goes back to null
                            // for the next round.
                            jobId = value.job?.jobId?.takeIf { value.job?.analysisNeedsPrepare != true }
                            // The permit is given back while waiting between polls so other cards
                            // can fetch meanwhile.
                            permits.release()
                            // The permit is reacquired under NonCancellable. withPermit always
                            // releases one permit on exit, even when the delay is cancelled, so
                            // this keeps the count balanced.
                            try {
                                delay(2000)
                            } finally {
                                withContext(NonCancellable) { permits.acquire() }
                            }
                        }
                    } catch (e: CancellationException) {
                        // CancellationException is an Exception, so it is rethrown here; otherwise
                        // the generic handler would swallow coroutine cancellation.
                        throw e
                    } catch (e: Exception) {
                        // An access failure retires the scope and runs revoke, which clears the
                        // card's caches and shows the unavailable text on its bindings.
                        if (aiNoteAccessFailure(e)) {
                            aiNoteReadyReadings.retire(binding.scope, true)
                            revoke(token, binding.card.card_id)
                        } else if (current()) {
                            // A permanent failure retires the source with a synthetic failed view.
                            // Its target language falls back to an empty string when the scope has
                            // none.
                            if (!aiNoteTemporaryFailure(e)) {
                                val target = binding.scope.target ?: ""
                                binding.retireSource(
                                    AiNoteView(
                                        targetLanguage = target,
                                        sourceVersion = "unavailable",
                                        status = "failed",
                                    ),
                                )
                                return@withPermit
                            }
                            // A temporary failure marks the scope resolved and its name replied,
                            // so views fall back to the source text instead of loading forever.
                            if (resolved.size >= 256) {
                                resolved.remove(resolved.keys.first())
                            }
                            resolved[binding.scope] = Unit
                            nameScope(binding.view.context, binding.card, binding.scope, token, binding.appLanguage)
                                ?.let { markNameReply(it) }
                            repaint(binding.scope)
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys are weak and values are WeakReferences. Each Binding holds its view, so a strong value
     * would keep the weak key reachable. current() and repaint compare against this map to skip
     * superseded bindings.
     */
    internal val bindings = WeakHashMap<TextView, WeakReference<Binding>>()
    /**
     * Bindings attached to a window, grouped by read scope; this is the set repaint walks.
     */
    private val attachedBindings = linkedMapOf<AiNoteReadScope, MutableSet<WeakReference<Binding>>>()
    /**
     * Shared by every binding's polling loop; a permit is released during each two-second wait
     * between rounds.
     */
    private val permits = Semaphore(2)
    private val requestIds = linkedMapOf<Pair<AiNoteReadScope, String>, String>()
    /**
     * Scopes whose fetch finished without a readable reading. display uses this to stop showing
     * loading text for previews.
     */
    internal val resolved = linkedMapOf<AiNoteReadScope, Unit>()
    private val names = GlobalRecordingNameCache()
    private val meetingPreviews = linkedMapOf<Pair<AccountEpochToken, String>, MeetingPreview>()
    /**
     * Target language learned from replies when the read scope carries none, keyed by account and
     * the scope's name target identity.
     */
    private val nameTargets = linkedMapOf<Pair<AccountEpochToken, AiNoteReadScope>, String>()
    /**
     * Name scopes that already got a reply; title then returns the fallback instead of the loading
     * text.
     */
    private val nameReplies = linkedMapOf<GlobalRecordingNameScope, Unit>()
    /**
     * Retirement signals already acted on, so retireSource retires a scope only once per distinct
     * reply.
     */
    private val retiredSignals = linkedSetOf<List<Any?>>()

    /**
     * Drops display caches only; request ids, retired signals and live bindings are kept.
     */
    fun clearDisplayCache() {
        names.clearDisplayCache()
        meetingPreviews.clear()
        nameTargets.clear()
        nameReplies.clear()
        resolved.clear()
    }

    /**
     * Removes everything cached for one card under one account. Reading scopes are matched by
     * owner fingerprint, generation and card id. Live bindings for that card and account then show
     * the unavailable text.
     */
    fun revoke(
        account: AccountEpochToken,
        cardId: String,
    ) {
        names.retire(account, cardId)
        meetingPreviews.remove(account to cardId)
        nameTargets.keys.removeAll { it.first == account && it.second.cardId == cardId }
        nameReplies.keys.removeAll { it.account == account && it.cardId == cardId }
        requestIds.keys.removeAll { (scope, _) ->
            scope.owner == account.ownerFingerprint &&
                scope.generation == account.generation &&
                scope.cardId == cardId
        }
        resolved.keys.removeAll {
            it.owner == account.ownerFingerprint &&
                it.generation == account.generation &&
                it.cardId == cardId
        }
        bindings.values
            .mapNotNull { it.get() }
            .filter { it.account == account && it.card.card_id == cardId }
            .forEach { it.showAccessDenied() }
    }

    /**
     * True only when the card is present, a token exists, and the ready readings report the card
     * denied for that token.
     */
    internal fun denied(
        context: Context,
        card: CardVo?,
    ) = card != null &&
        AiNoteLanguageRepository.token(context)?.let {
            aiNoteReadyReadings.accessDenied(it, card.card_id)
        } == true

    internal fun hasProjectionOwner(card: CardVo): Boolean = !card.user_id.isNullOrBlank()

    /**
     * May return null, which callers treat as having nothing to project.
     */
    internal fun scope(
        context: Context,
        card: CardVo,
    ) = AiNoteLanguageRepository.readingScope(context, card, AiNoteReadScope.Kind.GLOBAL_TITLE)

    /**
     * The card's title wins over the payload title; an empty string is used when both are null.
     */
    private fun source(card: CardVo) = card.title ?: card.payload.info?.title ?: ""

    private fun nameTargetKey(
        account: AccountEpochToken,
        reading: AiNoteReadScope,
    ) = account to reading.nameTargetIdentity()

    /**
     * Returns null when there is no account, when the account owns a different scope, when the
     * token is no longer valid, or when the app language changed since the caller captured it. The
     * source title and automatic flag are part of the key, so a renamed card no longer matches the
     * cached name.
     */
    private fun nameScope(
        context: Context,
        card: CardVo,
        reading: AiNoteReadScope,
        account: AccountEpochToken? = AiNoteLanguageRepository.token(context),
        appLanguage: String = ApiClient.currentLanguageTag(),
    ): GlobalRecordingNameScope? {
        if (account == null ||
            account.ownerFingerprint != reading.owner ||
            !AccountEpochGates.get(context).isTokenValid(account) ||
            appLanguage != ApiClient.currentLanguageTag()
        ) {
            return null
        }
        // A scope without its own target uses the target learned from an earlier reply, if any.
        val target = reading.target ?: nameTargets[nameTargetKey(account, reading)]
        return GlobalRecordingNameScope(
            account,
            card.card_id,
            source(card),
            card.titleAutomatic,
            reading.policy,
            appLanguage,
            target,
        )
    }

    /**
     * Resolves in order: the unavailable text when denied, the fallback for original-reading
     * policy, non-automatic or ownerless cards and missing scopes, then the cached name. When no
     * name is cached, it returns the fallback if a reply already came, else the loading text.
     */
    fun title(
        context: Context,
        card: CardVo?,
        fallback: String,
    ): String {
        if (denied(context, card)) {
            return context.getString(R.string.export_card_unavailable)
        }
        if (AiNoteLanguageRepository.cached(context)?.readsOriginal() == true) {
            return fallback
        }
        if (card?.titleAutomatic != true || !hasProjectionOwner(card)) return fallback
        val readScope = scope(context, card) ?: return fallback
        val name = nameScope(context, card, readScope) ?: return fallback
        return names.get(name)
            ?: if (name in nameReplies) fallback else context.getString(R.string.loading_data)
    }

    /**
     * Eviction at the cap happens only when the name is new.
     */
    private fun markNameReply(name: GlobalRecordingNameScope) {
        if (name !in nameReplies && nameReplies.size >= 256) {
            nameReplies.remove(nameReplies.keys.first())
        }
        nameReplies[name] = Unit
    }

    /**
     * Ignores replies the reading does not accept, and replies that arrive after the card's scope,
     * token or language changed.
     */
    private fun acceptNameReply(
        context: Context,
        card: CardVo,
        reading: AiNoteReadScope,
        result: AiNoteView,
        account: AccountEpochToken,
        appLanguage: String,
    ) {
        if (!reading.accepts(result) ||
            scope(context, card) != reading ||
            !AccountEpochGates.get(context).isTokenValid(account) ||
            appLanguage != ApiClient.currentLanguageTag()
        ) {
            return
        }
        // The target is learned before nameScope runs, so the name key built below already
        // includes it.
        if (reading.target == null) {
            val key = nameTargetKey(account, reading)
            if (key !in nameTargets &&
                nameTargets.size >= 256
            ) {
                nameTargets.remove(nameTargets.keys.first())
            }
            nameTargets[key] = result.targetLanguage
        }
        val name =
            nameScope(context, card, reading, account, appLanguage) ?: return
        markNameReply(name)
        names.put(name, result, card.updated_at)
    }

    /**
     * Feeds a reply obtained outside a binding into the name cache and ready readings. If the
     * reading is rejected, the scope is still marked resolved, and attached views are repainted
     * either way.
     */
    fun acceptGlobal(
        context: Context,
        card: CardVo,
        value: AiNoteView,
        account: AccountEpochToken? = AiNoteLanguageRepository.token(context),
        appLanguage: String = ApiClient.currentLanguageTag(),
    ) {
        val token = account ?: return
        if (!AccountEpochGates.get(context).isTokenValid(token) ||
            appLanguage != ApiClient.currentLanguageTag()
        ) {
            return
        }
        val readScope = scope(context, card) ?: return
        acceptNameReply(context, card, readScope, value, token, appLanguage)
        if (!aiNoteReadyReadings.put(readScope, value)) {
            if (resolved.size >= 256) {
                resolved.remove(resolved.keys.first())
            }
            resolved[readScope] = Unit
        }
        repaint(readScope)
    }

    fun bind(
        view: TextView,
        card: CardVo?,
        includeMeetingPreview: Boolean = true,
    ) {
        bindField(view, card, Field.TITLE, includeMeetingPreview)
    }

    fun bindPreview(
        view: TextView,
        card: CardVo?,
    ) {
        bindField(view, card, Field.PREVIEW)
    }

    /**
     * Only automatic-title cards that are not denied get previews. An unchanged preview returns
     * early, so no repaint happens.
     */
    fun publishMeetingPreview(
        context: Context,
        card: CardVo,
        value: AiNoteView,
    ) {
        val account = AiNoteLanguageRepository.token(context) ?: return
        val readScope = scope(context, card) ?: return
        val key = account to card.card_id
        if (card.titleAutomatic != true || denied(context, card)) return
        val sourceTitle = source(card)
        val sourceDigest = card.payload.info?.digest.orEmpty()
        // A null result from the reply means no preview, and nothing is stored.
        val (title, digest) =
            value.meetingPreview(card.card_id, sourceTitle, sourceDigest) ?: return
        val preview =
            MeetingPreview(
                sourceTitle,
                sourceDigest,
                readScope.cacheRevision,
                title,
                digest,
            )
        if (meetingPreviews[key] == preview) return
        if (key !in meetingPreviews && meetingPreviews.size >= 256) {
            meetingPreviews.remove(meetingPreviews.keys.first())
        }
        meetingPreviews[key] = preview
        repaint(readScope)
    }

    /**
     * A stored preview counts only while the scope's cache revision, the source title and the
     * digest all still match the card.
     */
    private fun meetingPreview(
        context: Context,
        card: CardVo,
    ): MeetingPreview? {
        if (card.titleAutomatic != true) return null
        val account = AiNoteLanguageRepository.token(context) ?: return null
        val readScope = scope(context, card) ?: return null
        return meetingPreviews[account to card.card_id]?.takeIf {
            it.revision == readScope.cacheRevision &&
                it.sourceTitle == source(card) &&
                it.sourceDigest == card.payload.info?.digest.orEmpty()
        }
    }

    /**
     * Chooses text in priority order: the unavailable text, a meeting preview, the original text
     * under an original-reading policy, the resolved title. For previews it uses the ready digest,
     * then the loading text, then the card's digest.
     */
    private fun display(
        view: TextView,
        card: CardVo,
        field: Field,
        includeMeetingPreview: Boolean,
    ): String {
        if (denied(view.context, card)) {
            return view.context.getString(R.string.export_card_unavailable)
        }
        if (includeMeetingPreview) {
            meetingPreview(view.context, card)?.let {
                return if (field == Field.TITLE) {
                    DeviceRecordingTitlePolicy.displayTitle(it.title)
                } else {
                    DeviceRecordingTitlePolicy.displayDigest(it.digest).orEmpty()
                }
            }
        }
        if (AiNoteLanguageRepository.cached(view.context)?.readsOriginal() == true) {
            return if (field == Field.TITLE) {
                DeviceRecordingTitlePolicy.displayTitle(source(card))
            } else {
                DeviceRecordingTitlePolicy.displayDigest(card.payload.info?.digest).orEmpty()
            }
        }
        val readScope = scope(view.context, card)
        if (field == Field.TITLE) {
            return title(view.context, card, DeviceRecordingTitlePolicy.displayTitle(source(card)))
        }
        // The card's own digest is passed with the key when reading the digest from the ready
        // reading.
        val digest =
            readScope?.let { aiNoteReadyReadings.get(it) }
                ?.named("ai-note:digest", card.payload.info?.digest.orEmpty())
        // Example: with no ready reading and a scope not yet in resolved, the preview shows the
        // loading text. After the fetch marks it resolved, it shows the card's digest.
        if (digest == null &&
            readScope != null &&
            readScope !in resolved &&
            aiNoteReadyReadings.get(readScope) == null
        ) {
            return view.context.getString(R.string.loading_data)
        }
        return DeviceRecordingTitlePolicy.displayDigest(digest ?: card.payload.info?.digest).orEmpty()
    }

    /**
     * Cleared references are pruned first, then a copy of the set is walked.
     */
    private fun repaint(identity: AiNoteReadScope) {
        val bound = attachedBindings[identity] ?: return
        val appLanguage = ApiClient.currentLanguageTag()
        bound.removeAll { it.get() == null }
        bound
            .toList()
            .mapNotNull { it.get() }
            .forEach { binding ->
                val view = binding.view
                // Only bindings still attached, still registered for their view, on the same
                // language and still mapped to this scope are redrawn.
                if (view.isAttachedToWindow &&
                    bindings[view]?.get() === binding &&
                    binding.appLanguage == appLanguage &&
                    scope(view.context, binding.card) == identity
                ) {
                    view.text = display(view, binding.card, binding.field, binding.includeMeetingPreview)
                }
            }
        // The set is dropped only if it is still the one stored for the scope and it ended up
        // empty.
        if (bound.isEmpty() && attachedBindings[identity] === bound) {
            attachedBindings.remove(identity)
        }
    }

    /**
     * A missing card or scope closes any binding on the view. A binding with the same scope,
     * field, preview flag, language and account is kept and only repainted. Otherwise the old
     * binding is closed before a new one is made.
     */
    internal fun bindField(
        view: TextView,
        card: CardVo?,
        field: Field,
        includeMeetingPreview: Boolean = true,
    ) {
        val readScope = card?.let { scope(view.context, it) }
        if (card == null || readScope == null) {
            bindings.remove(view)?.get()?.close()
            return
        }
        val existing = bindings[view]?.get()
        if (existing?.scope == readScope &&
            existing.field == field &&
            existing.includeMeetingPreview == includeMeetingPreview &&
            existing.appLanguage == ApiClient.currentLanguageTag() &&
            existing.account == AiNoteLanguageRepository.token(view.context)
        ) {
            view.text = display(view, card, field, includeMeetingPreview)
            return
        }
        bindings.remove(view)?.get()?.close()
        // Non-transcript cards, and previews of cards without a digest, get no binding and their
        // text is not set here.
        if (card.type != "transcript") return
        if (field == Field.PREVIEW && card.payload.info?.digest.isNullOrBlank()) return
        view.text = display(view, card, field, includeMeetingPreview)
        val created =
            Binding(
                view,
                card,
                readScope,
                field,
                includeMeetingPreview,
            )
        bindings[view] = WeakReference(created)
        view.addOnAttachStateChangeListener(created)
        // The listener only reports future attaches, so a view that is already attached is started
        // by hand.
        if (view.isAttachedToWindow) created.onViewAttachedToWindow(view)
    }

    /**
     * Restarts every live binding for the card; each one cancels its job and runs start again.
     */
    fun refresh(cardId: String) {
        bindings.values
            .mapNotNull { it.get() }
            .filter { it.card.card_id == cardId }
            .forEach { it.restart() }
    }
}
