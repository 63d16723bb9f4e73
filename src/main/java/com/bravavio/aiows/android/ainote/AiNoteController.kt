/*
 * Drives the AI note reading on the recording detail screen. It binds an owner token and card,
 * reads the note view for the session's output language, asks the server to prepare translated
 * projections when needed, and submits or resumes generation requests persisted in shared
 * preferences. refresh() is the main pass, and the wake channel signals the loop that start()
 * launches. Every reply is checked against the language and reading scope captured before its
 * request, so late replies are dropped. Fetched views are cached per scope in aiNoteReadyReadings
 * and retired when their sources change. Rendering helpers read the result through
 * readableSnapshot(), and almost every entry point first checks current().
 */
package com.bravavio.aiows.android.ainote

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.Gson
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.LanguageDisplayNames
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.MutationAuthorization
import com.bravavio.aiows.android.home.view.LanguageSettingsActivity
import com.bravavio.aiows.android.trans.translation.TranslationUpdateActions
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.trans.view.detail.RecordingMoreActionSheet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Picks the language the session reads once this request is accepted. A fresh request (no
 * generationId) uses its own outputLanguage, and a retry of an existing generation uses the
 * generation's policy language. If that yields null, following the transcript gives null;
 * otherwise the generation's outputLanguage is used. Example: generationId null with
 * outputLanguage "fr" gives "fr". With generationId set, no policy, followsTranscript false and
 * generation language "de", the result is "de".
 */
fun AiNotePendingGeneration.readingOverride(
    generation: AiNoteGeneration,
    followsTranscript: Boolean,
): String? =
    (if (generationId == null) outputLanguage else generation.policy?.outputLanguage)
        ?: if (followsTranscript) null else generation.outputLanguage


// Controls the AI note reading and generation state of the recording detail screen.
internal class AiNoteController(internal val activity: RecordingDetailV3Activity) {
    /**
     * Owner epoch token captured by bindOwner(); current() is only true while AccountEpochGates
     * still reports it valid.
     */
    internal var token: AccountEpochToken? = null
    /**
     * Card this controller is bound to; current() fails as soon as the activity shows another card
     * id.
     */
    internal var cardId: String? = null
    /**
     * Latest generation receipt from the server, already filtered by recoverGeneration() against
     * the pending or active request.
     */
    internal var generation: AiNoteGeneration? = null
    /**
     * Request not yet confirmed by the server; persisted under key() so bindOwner() can restore it
     * after the screen is recreated.
     */
    internal var pending: AiNotePendingGeneration? = null
    /**
     * clientRequestId whose generation the session already consumed, so refresh() does not consume
     * the same accepted generation twice.
     */
    internal var confirmedRequestId: String? = null
    /**
     * Generation submission coroutine; while it is active, refresh() returns at once and the
     * picker, the retry and the menu entry are blocked.
     */
    private var submitJob: Job? = null
    private var picker: AlertDialog? = null
    private var consent: FigDialog? = null
    private var observation: Job? = null
    /**
     * Wake-up signal for runAiNoteControllerLoop. CONFLATED keeps at most one pending element, so
     * trySend never suspends and a burst of requests collapses into one.
     */
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Set by close(); makes current() false.
     */
    internal var destroyed = false
    /**
     * Generation id of a ready reading restored from an earlier generation. refresh() closes the
     * session when the latest generation, or its explicit ready language, no longer matches it.
     */
    private var restoredGenerationId: String? = null
    /**
     * Scope and generation id of the last restore attempt whose fetch completed; an identical
     * probe is skipped instead of fetched again.
     */
    private var lastRestoreProbe: Pair<AiNoteReadScope, String>? = null
    /**
     * Whether the last read, prepare or submission ended in failure; drives the failure notices
     * and suppresses the loading state.
     */
    internal var failed = false
    // Set while a retired reading is removed from the ready cache.
    internal var retiringSource = false
    /**
     * Request submitted or adopted by this controller. While it is set, refresh() reads without
     * the projection job and request ids until the server accepts it.
     */
    internal var activeSubmission: AiNotePendingGeneration? = null
    /**
     * True after a read failure outside a retry or projection submission; renderNotice() then
     * hides the transient failure state unless an analysis base is being refreshed.
     */
    private var readTransportUnavailable = false
    /**
     * clientRequestId of a generation whose projection prepare failed; when it equals
     * generation.clientRequestId, the update button shows its retry label.
     */
    private var failedGenerationProjectionRequestId: String? = null
    /**
     * clientRequestId of the generation whose projection was last prepared; passed to
     * shouldPrepareGeneratedNote() as whether the latest generation matches it.
     */
    private var generationProjectionRequestId: String? = null
    /**
     * True while a prepare request or a user retry is in flight; reset in refresh()'s finally
     * block and shown as a pending notice.
     */
    private var projectionSubmitting = false
    /**
     * Signature of the last rendered state; render() only re-renders translation content when it
     * changes.
     */
    private var lastRendered: Any? = null
    /**
     * Latched true by onCardRendered() once a reading with known sources stops loading. Before
     * that, retireReading() may keep a source-changed reference pending.
     */
    private var initialReadingResolved = false
    /**
     * Last source text and projection scope seen by onCardRendered(); a change sends a wake
     * signal.
     */
    private var cardContent: Any? = null
    internal val session = AiNoteReadingSession()
    internal val projectionRequests = AiNoteProjectionRequests()
    /**
     * Analysis sources reported through onAnalysisSourcesChanged(); readingScope() appends them to
     * every scope's known sources.
     */
    private var knownAnalysisSources: List<AiNoteKnownSource> = emptyList()
    /**
     * Scopes for which a source refresh was already requested. If a scope is retired again while
     * still listed, the reading is marked failed instead of being refreshed again.
     */
    private val refreshedSourceScopes = LinkedHashSet<AiNoteReadScope>()
    /**
     * Retirements already applied, each a list led by the scope. A repeated signal skips retiring
     * the cache again unless the cache still holds a body.
     */
    private val retiredSourceSignals = LinkedHashSet<List<Any?>>()
    /**
     * View currently shown for projectionScope, or null while a reading is loading, retired or
     * refreshing.
     */
    internal var snapshot: AiNoteView? = null
    /**
     * Proven analysis base kept readable while sources refresh after a source change; cleared once
     * a readable view arrives.
     */
    internal var analysisBaseWhileRefreshing: AiNoteView? = null
    /**
     * Scope that snapshot belongs to; readableSnapshot() returns nothing while it differs from
     * readingScope().
     */
    internal var projectionScope: AiNoteReadScope? = null
    /**
     * View status recorded when an active ready generation's reading may transfer to a retired
     * scope; generatedProjectionPending treats "pending" and "running" as still in progress.
     */
    private var generatedProjectionAwaitingDetail: String? = null
    /**
     * Holds pending requests as JSON keyed by key(); opened on first use.
     */
    internal val prefs by lazy { activity.applicationContext.getSharedPreferences("ai_note_generation", Context.MODE_PRIVATE) }
    internal val gson = Gson()
    /**
     * Notice container that start() adds to the recording header; hidden until renderNotice() has
     * something to show.
     */
    private val bar = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(8)); visibility = View.GONE }
    private val status = TextView(activity).apply { textSize = 13f; setPadding(0, dp(8), 0, dp(8)) }
    private val updateActions = TranslationUpdateActions(activity, R.id.aiNoteTranslationUpdate, R.id.aiNoteTranslationOriginal)
    private val generationRetry = TranslationUpdateActions.noticeButton(activity).apply { id = R.id.aiNoteGenerationRetry }

    /**
     * Builds the notice bar and the provenance menu and launches the observation loop. It adds
     * views to the bar and header each time it runs, so it is meant to be called once.
     */
    fun start() {
        bar.addView(status)
        bar.addView(generationRetry)
        bar.addView(updateActions)
        generationRetry.setOnClickListener { retryFailedGeneration() }
        updateActions.original.setText(R.string.translation_action_view_original_analysis)
        updateActions.original.setOnClickListener { showOriginalAnalysis() }
        updateActions.update.setOnClickListener { retryTranslation() }
        activity.mBinding.recordingHeader.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        activity.mBinding.aiNoteProvenance.setOnClickListener { anchor ->
            if (!current()) return@setOnClickListener
            val popup = PopupMenu(activity, anchor)
            popup.menu.add(if (session.showingOriginal) R.string.ai_note_view_translation else R.string.ai_note_view_original)
                .setOnMenuItemClickListener {
                    // Menu clicks act only while the controller is still current.
                    if (current()) {
                        session.showOriginal(!session.showingOriginal)
                        render()
                        // Switching back from the original reading asks for another pass so the
                        // translated reading is fetched.
                        if (!session.showingOriginal) wake.trySend(Unit)
                    }
                    true
                }
            popup.menu.add(R.string.ai_note_language_settings)
                .setOnMenuItemClickListener {
                    if (current()) activity.startActivity(Intent(activity, LanguageSettingsActivity::class.java))
                    true
                }
            popup.show()
        }
        // repeatOnLifecycle runs the loop each time the activity reaches STARTED and cancels it
        // when the activity drops below; close() cancels the whole observation.
        observation = activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) { runAiNoteControllerLoop(this@AiNoteController) }
        }
    }

    /**
     * Preferences key for the pending request, combining the owner fingerprint and card id, e.g.
     * "abc:card1"; with no token the prefix is "null".
     */
    internal fun key() = "${token?.ownerFingerprint}:$cardId"

    /**
     * Binds the controller to the displayed card's owner and returns whether it is current.
     * Binding needs a non-sample card whose id matches the activity, a non-blank user_id and a
     * captured epoch token. If a different token was bound before, the controller closes itself
     * and returns false. On success it restores the persisted pending request; a missing or
     * unparsable entry leaves pending null.
     */
    internal fun bindOwner(): Boolean {
        if (current()) return true
        val card = activity.mCard
            ?: return false
        val ownerId = card.user_id.takeUnless { activity.isSampleCard || card.card_id != activity.mCardId || it.isNullOrBlank() }
            ?: return false
        val owner = AccountEpochGates.get(activity).capture(AccountEpochGates.fingerprintFor(ownerId))
            ?: return false
        val previous = token
        if (previous != null && previous != owner) {
            close()
            return false
        }
        token = owner
        cardId = card.card_id
        pending = runCatching {
            gson.fromJson(
                prefs.getString(key(), null),
                AiNotePendingGeneration::class.java
            )
        }.getOrNull()
        return true
    }

    /**
     * True when the cached language preference mode is "transcript".
     */
    internal fun followsTranscriptPreference() =
        AiNoteLanguageRepository.cached(activity)?.mode == "transcript"

    /**
     * True when the cached preference reads the session's output language from the transcript
     * itself; no projection is requested then.
     */
    private fun readsTranscriptOriginal() =
        AiNoteLanguageRepository.cached(activity)?.readsOriginal(session.outputLanguage) == true

    /**
     * Runs one read pass. It fetches the note view for the session language, adopts an accepted
     * generation, restores an earlier ready reading, prepares a projection when needed, and
     * finally admits or retires the view. After each await, acceptsReply() drops a reply that
     * belongs to an old language or scope. Retiring a reading may replace requestedScope, and the
     * catch block uses it to retire or keep the cached reading.
     */
    internal suspend fun refresh() {
        if (!current()) return
        // While a submission runs, its own finally block redraws and wakes the controller.
        if (submitJob?.isActive == true) return
        val readyReadings = aiNoteReadyReadings
        val currentOwner = token ?: error("Required value was null.")
        val currentCardId = cardId ?: error("Required value was null.")
        if (readyReadings.accessDenied(currentOwner, currentCardId)) return
        val language = session.outputLanguage
        val tag = ApiClient.currentLanguageTag()
        // Re-binds the scope before reading, so requestedScope matches the current card and
        // sources.
        onCardRendering()
        var requestedScope = projectionScope ?: return
        // clientRequestId of the generated note projected in this pass; kept so catch can pin a
        // failure to it.
        var project: String? = null
        // Source version whose analysis was sent for preparation; a temporary failure records it
        // in failedAnalysisPreparationVersion.
        var preparedSourceVersion: String? = null
        try {
            // The job id is only sent when the shown job needs no preparation.
            val jobId = snapshot?.job?.takeUnless { it.analysisNeedsPrepare }?.jobId
            val response = aiNoteRequest {
                // While a submission is active or the transcript is read as is, the plain reading
                // is fetched without projection ids.
                val readsProjection = activeSubmission == null && !readsTranscriptOriginal()
                ApiClient.apiService.getAiNoteView(
                    cardId ?: error("Required value was null."),
                    language,
                    if (readsProjection) jobId else null,
                    if (readsProjection) projectionRequests.queryRequestId else null,
                    token ?: error("Required value was null.")
                )
            }
            check(response.success)
            var view = response.data ?: error("Required value was null.")
            // Language or scope changed during the request, so the reply belongs to an old
            // reading.
            if (!acceptsReply(language, requestedScope)) return
            readTransportUnavailable = false
            if (!requestedScope.accepts(view)) return
            aiNoteReadyReadings.reconcileMeetingReading(requestedScope, view.generation)
            val previousGeneration = generation
            val state = recoverGeneration(view.generation)
            generation = state
            val sub = activeSubmission
            if (state != null && sub != null) {
                val identity = cardId ?: error("Required value was null.")
                // The active request was accepted: its status is processing or ready and this
                // clientRequestId was not consumed yet. The session switches to the request's
                // language, and the persisted request is removed synchronously. Projection state
                // is reset and a wake asks for a fresh read, so the rest of this pass is skipped.
                if (sub.accepts(state, identity) && confirmedRequestId != state.clientRequestId && state.status in setOf("processing", "ready")) {
                    confirmedRequestId = state.clientRequestId
                    session.consume(state, sub.readingOverride(state, followsTranscriptPreference()))
                    pending = null
                    prefs.edit().remove(key()).commit()
                    this.snapshot = null
                    projectionRequests.clear()
                    failed = false
                    render()
                    wake.trySend(Unit)
                    activity.dataLoader.refreshAfterSummaryRetry { current() }
                    return
                }
            }
            val latestGeneration = generation
            restoredGenerationId?.let {
                // A restored reading is dropped once the latest generation is another one or no
                // longer has this explicit ready language; the scope is then rebound without it.
                if (latestGeneration?.generationId != it ||
                    latestGeneration?.explicitReadyLanguage(cardId ?: error("Required value was null.")) != language
                ) {
                    restoredGenerationId = null
                    session.close()
                    onCardRendering()
                    render()
                    return
                }
            }
            // An earlier generation's ready reading may only replace one that follows the
            // preference, with nothing submitted, pending or shown as original.
            if (language == null && sub == null && !session.showingOriginal && pending == null) {
                if (latestGeneration != null && restoreReadyReading(latestGeneration, requestedScope) { acceptsReply(language, requestedScope) }) return
            }
            val activeReady = activeSubmission != null && latestGeneration?.status == "ready"
            // The card data is reloaded once, when the active generation turns ready.
            if (activeReady && previousGeneration?.status != "ready") {
                activity.dataLoader.refreshAfterSummaryRetry { current() }
            }
            // A generation still processing has nothing to project yet.
            if (view.generation?.status == "processing") { render(); return }
            // Sources count as known only when at least one exists and every one has an id; an
            // empty list counts as unknown.
            val sourcesKnown = requestedScope.knownSources.isNotEmpty() && requestedScope.knownSources.all { it.id != null }
            val shouldPrepare = shouldPrepareGeneratedNote(
                latestGeneration?.status.takeIf { activeReady },
                view.status,
                latestGeneration?.clientRequestId == generationProjectionRequestId
            )
            // Without a generated note to prepare, the direct reply must pass
            // authoritativeReply(); a rejection has already retired the reading.
            if (!shouldPrepare) {
                val decision = authoritativeReply(requestedScope, view, directRead = true)
                requestedScope = decision.second
                if (!decision.first) return
            }
            // An analysis update built on other sources cannot be shown, so the reading is retired
            // as a source change.
            if (view.hasAnalysisUpdate && view.sourceAdmission(requestedScope.knownSources) != AiNoteSourceAdmission.MATCHED) {
                retireReading(requestedScope, view, sourceChanged = true, preserveIntent = false); return
            }
            // A projection is only requested when no submission is active or the user asked to
            // retry.
            val shouldProject = (activeSubmission == null || projectionRequests.retryRequested) &&
                projectionRequests.shouldPrepare(view.status, failed)
            // Analysis that needs preparation is prepared again unless this source version already
            // failed; only a user retry overrides that.
            val shouldRepairTitle = view.hasAnalysisUpdate && view.job?.analysisNeedsPrepare == true &&
                (view.sourceVersion != failedAnalysisPreparationVersion || projectionRequests.retryRequested)
            // Preparing needs a translated reading, known sources, no restored reading (unless
            // retrying), the translation being shown and AI consent.
            if (!readsTranscriptOriginal() && sourcesKnown && (shouldPrepare || shouldProject || shouldRepairTitle) &&
                (restoredGenerationId == null || projectionRequests.retryRequested) &&
                !session.showingOriginal && AiConsentGate.isAccepted()
            ) {
                // Outside a retry, a new preparation round starts from a cleared request set.
                if (shouldPrepare && !projectionRequests.retryRequested) projectionRequests.clear()
                if (view.job?.analysisNeedsPrepare == true && !projectionRequests.retryRequested && projectionRequests.queryRequestId != null) projectionRequests.clear()
                // An analysis update is shown and cached before preparation, so it stays visible
                // while the prepare call runs.
                if (view.hasAnalysisUpdate) {
                    preparedSourceVersion = view.sourceVersion.takeIf { view.job?.analysisNeedsPrepare == true }
                    this.snapshot = view
                    aiNoteReadyReadings.put(requestedScope, view)
                    render()
                }
                val queryRequestId = projectionRequests.ensureId()
                // Marks the generated note as being projected and shows the pending notice at
                // once.
                if (shouldPrepare) { project = latestGeneration?.clientRequestId; projectionSubmitting = true; renderNotice() }
                val body = mutableMapOf<String, Any>("client_request_id" to queryRequestId, "retry" to projectionRequests.retryRequested)
                if (language != null) body["output_language"] = language
                // The prepare call carries a check that is true only while this reply would still
                // be accepted and consent still holds.
                val prepareResponse = aiNoteRequest {
                    ApiClient.apiService.prepareAiNoteView(
                        cardId ?: error("Required value was null."),
                        body,
                        token ?: error("Required value was null."),
                        MutationAuthorization { acceptsReply(language, requestedScope) && AiConsentGate.isAccepted() }
                    )
                }
                if (!prepareResponse.success) error("Check failed.")
                view = prepareResponse.data ?: error("Required value was null.")
                if (!acceptsReply(language, requestedScope)) return
                // Records which generation was projected, so later passes tell
                // shouldPrepareGeneratedNote() the latest generation matches.
                if (project != null) generationProjectionRequestId = project
                val processed = authoritativeReply(requestedScope, view, directRead = false)
                requestedScope = processed.second
                if (!processed.first) return
                // If acknowledge() rejects the request id, the reply is not applied and another
                // pass is requested.
                if (!projectionRequests.acknowledge(queryRequestId)) {
                    wake.trySend(Unit)
                    return
                }
            } else if (shouldPrepare) {
                // A generated note that could not be prepared now still has its reply checked,
                // which may retire the reading.
                val decision = authoritativeReply(requestedScope, view, directRead = false)
                requestedScope = decision.second
                if (!decision.first) return
            }
            if (!acceptsReply(language, requestedScope)) return
            // A transcript-original reading and a view without readable nodes count as matched.
            // Unknown sources make the view unavailable; otherwise the view's nodes are compared
            // with the known sources.
            val admission = when {
                readsTranscriptOriginal() -> AiNoteSourceAdmission.MATCHED
                !sourcesKnown -> AiNoteSourceAdmission.UNAVAILABLE
                !view.hasReadableNodes -> AiNoteSourceAdmission.MATCHED
                else -> view.sourceAdmission(requestedScope.knownSources)
            }
            if (admission != AiNoteSourceAdmission.MATCHED) {
                retireReading(requestedScope, view, admission == AiNoteSourceAdmission.CHANGED, false)
                return
            }
            if (!readsTranscriptOriginal() && view.hasReadableNodes) {
                // A ready projection clears the failed-generation marker and lets the projection
                // requests settle.
                if (view.status == "ready") { failedGenerationProjectionRequestId = null; projectionRequests.satisfyReady() }
                aiNoteReadyReadings.put(requestedScope, view)
                if (language != null) aiNoteReadyReadings.rememberMeetingReading(requestedScope, view)
                val retiredScope = requestedScope.copy()
                // Once a readable view is admitted for this scope, earlier retirement signals for
                // it are forgotten, so a later retirement is applied again.
                retiredSourceSignals.removeAll { it.firstOrNull() == retiredScope }
                val currentCard = activity.mCard
                // Only the default-language reading feeds the global recording title.
                if (language == null && currentCard != null) {
                    RecordingTitleProjection.acceptGlobal(activity, currentCard, view, token ?: error("Required value was null."), tag)
                }
            }
            generatedProjectionAwaitingDetail = null
            // A failed preparation stays recorded only while the view still needs preparation at
            // that same source version.
            failedAnalysisPreparationVersion = failedAnalysisPreparationVersion
                .takeIf { view.job?.analysisNeedsPrepare == true && view.sourceVersion == it }
            snapshot = view
            analysisBaseWhileRefreshing = null
            // Failed unless the view is usable (transcript original or not failed) and any pending
            // request has a known generation. Example: pending set with generation null gives
            // failed = true.
            failed = !((readsTranscriptOriginal() || view.status != "failed") && (pending == null || generation != null))
            render()
        } catch (error: CancellationException) {
            // Cancellation must propagate so the lifecycle scope can stop this pass.
            throw error
        } catch (error: Exception) {
            val failedScope = requestedScope
            // Lost access retires the cached reading and titles for the failed scope even if the
            // screen moved on. The controller only clears and closes itself while that scope is
            // still current.
            if (aiNoteAccessFailure(error)) {
                aiNoteReadyReadings.retire(failedScope, true)
                RecordingTitleProjection.revoke(
                    AccountEpochToken(failedScope.generation, failedScope.owner),
                    failedScope.cardId
                )
                if (!current() || failedScope.cardId != activity.mCardId || token?.generation != failedScope.generation) return
                snapshot = null
                analysisBaseWhileRefreshing = null
                activity.onAiNoteAccessRevoked()
                close()
            } else if (acceptsReply(language, failedScope)) {
                if (aiNoteTemporaryFailure(error) && preparedSourceVersion != null) {
                    failedAnalysisPreparationVersion = preparedSourceVersion
                }
                if (project != null) {
                    generationProjectionRequestId = project
                    failedGenerationProjectionRequestId = project
                }
                generatedProjectionAwaitingDetail = null
                // A plain read failure marks the transport unavailable; failures during a retry or
                // projection submission do not.
                readTransportUnavailable = !projectionRequests.retryRequested && !projectionSubmitting
                failed = true
                // A temporary failure keeps a same-source snapshot that is pending, running,
                // failed or stale (not stale while projecting), else the cached ready reading. Any
                // other failure retires the reading.
                if (aiNoteTemporaryFailure(error)) {
                    // Never re-admit analysis prepared for the previous source version.
                    val sameSource = snapshot?.takeIf {
                        it.status in setOf(
                            "pending",
                            "running",
                            "failed",
                            "stale"
                        ) &&
                            (!projectionSubmitting || it.status != "stale") &&
                            failedScope.accepts(it) &&
                            it.sourceIdentityAdmission(failedScope.knownSources) ==
                            AiNoteSourceAdmission.MATCHED
                    }
                    snapshot = sameSource ?: aiNoteReadyReadings.get(failedScope)
                    render()
                } else {
                    retireReading(failedScope, null, sourceChanged = false, preserveIntent = false)
                }
            }
        } finally {
            // Clears the submitting flag on every exit, including early returns and failures, and
            // redraws if still current.
            projectionSubmitting = false
            if (current()) render()
        }
    }

    /**
     * Source version whose analysis preparation failed temporarily; refresh() does not prepare it
     * again without a user retry.
     */
    private var failedAnalysisPreparationVersion: String? = null

    /**
     * Removes a reading that no longer matches and decides what the screen shows meanwhile;
     * returns the scope refresh() should continue with. A source change with a proven analysis
     * base keeps that base visible and requests a source refresh once per scope. Otherwise the
     * cached reading is retired once per distinct signal, or while a body is still cached. The
     * snapshot then becomes null, a stale copy or a failed view with matching sources.
     * preserveIntent keeps a requested retry.
     */
    private fun retireReading(scope: AiNoteReadScope, view: AiNoteView?, sourceChanged: Boolean, preserveIntent: Boolean = false): AiNoteReadScope {
        val base = view?.takeIf { sourceChanged && scope.accepts(it) }
            ?.let { it.provenAnalysisBase(scope.knownSources) }
        if (view != null && base != null) {
            analysisBaseWhileRefreshing = base
            snapshot = null
            val newSource = refreshedSourceScopes.add(scope.copy())
            // A repeated refresh for the same scope is reported as failed rather than requested
            // again.
            failed = !newSource
            if (!preserveIntent) projectionRequests.clear()
            render()
            if (newSource) activity.refreshAiNoteSources()
            return scope
        }
        analysisBaseWhileRefreshing = null
        // Identifies this retirement by scope, status, source version, job id, source nodes and
        // whether the source changed.
        val sourceSignal = listOf<Any?>(
            scope.copy(), view?.status, view?.sourceVersion, view?.job?.jobId,
            (view?.job?.nodes?.map { AiNoteSourceNode(it.id, it.module, it.sourceVersion) }
                ?: view?.sourceNodes), sourceChanged
        )
        val newSourceSignal = retiredSourceSignals.add(sourceSignal)
        if (newSourceSignal || aiNoteReadyReadings.hasBody(scope)) {
            // retiringSource is set only while the cache retire call runs, and reset even if it
            // throws.
            retiringSource = true
            try {
                aiNoteReadyReadings.retire(scope)
            } finally {
                retiringSource = false
            }
        }
        // Continues with the scope the screen reads now, falling back to the retired one.
        val currentScope = readingScope() ?: scope
        val newSource = refreshedSourceScopes.add(scope.copy())
        val activeReady = activeSubmission != null && generation?.status == "ready"
        // An active ready generation may still hand its reading over while the view is pending,
        // running or ready.
        val activeReferenceCanTransfer = activeReady && view?.status in setOf("pending", "running", "ready")
        // Before the first reading resolves, a source change keeps a reference pending if the
        // generation has an explicit ready language and a refresh was just requested or the card
        // is still loading.
        val referenceCanBePending = sourceChanged && !initialReadingResolved &&
            (newSource || activity.dataLoader.isCardRequestInFlight()) &&
            view?.generation?.explicitReadyLanguage(scope.cardId) != null
        val pendingSource = activeReferenceCanTransfer || referenceCanBePending
        if (activeReady && view?.status == "failed") {
            failedGenerationProjectionRequestId = generation?.clientRequestId
        }
        generatedProjectionAwaitingDetail = view?.status.takeIf { activeReferenceCanTransfer }
        projectionScope = currentScope
        snapshot = when {
            pendingSource -> null
            sourceChanged -> view?.copy(status = "stale")
            view?.status == "failed" &&
                view.sourceIdentityAdmission(scope.knownSources) ==
                AiNoteSourceAdmission.MATCHED -> view
            else -> null
        }
        // With a transferable reference, the reading fails only if no new refresh was requested
        // and no generated projection is pending. Otherwise, a retirement without a source change
        // is a failure.
        failed = if (activeReferenceCanTransfer) !newSource && !generatedProjectionPending else !sourceChanged
        if (!preserveIntent) projectionRequests.clear()
        render()
        if (newSource) activity.refreshAiNoteSources()
        return currentScope
    }

    /**
     * A reply applies only while the controller is current, for the same output language and the
     * scope the screen reads now.
     */
    private fun acceptsReply(language: String?, scope: AiNoteReadScope) =
        current() && language == session.outputLanguage && scope == readingScope()

    internal val generatedProjectionPending get() = generatedProjectionAwaitingDetail in setOf("pending", "running")

    /**
     * True when the shown job needs preparation at the source version whose preparation failed.
     */
    private val analysisPreparationFailed
        get() = snapshot?.job?.analysisNeedsPrepare == true &&
            snapshot?.sourceVersion == failedAnalysisPreparationVersion

    /**
     * A failed or stale generation shows the persistent failure notice and the retry button.
     */
    val failedGeneration get() = generation?.status in setOf("failed", "stale")

    /**
     * Decides whether a view may be applied and returns the decision with the scope to continue
     * with. For a transcript-original reading only source identity matters. Otherwise
     * replyDisposition() decides, and stale, failed and source-changed replies retire the reading.
     * Such a view is still applied only on a direct read after a user retry, which also keeps the
     * retry request. Example: a FAILED disposition on a prepare reply returns false with the
     * retired scope.
     */
    private fun authoritativeReply(
        scope: AiNoteReadScope,
        view: AiNoteView,
        directRead: Boolean
    ): Pair<Boolean, AiNoteReadScope> {
        if (readsTranscriptOriginal()) {
            if (!scope.accepts(view)) return false to scope
            return when (view.sourceIdentityAdmission(scope.knownSources)) {
                AiNoteSourceAdmission.MATCHED -> true to scope
                AiNoteSourceAdmission.CHANGED -> false to retireReading(scope, view, true, false)
                AiNoteSourceAdmission.UNAVAILABLE -> false to retireReading(scope, view, false, false)
            }
        }
        return when (scope.replyDisposition(view)) {
            AiNoteReplyDisposition.ACCEPT -> true to scope
            AiNoteReplyDisposition.STALE, AiNoteReplyDisposition.FAILED -> {
                val allowOutcomeUnknownRetry = directRead && projectionRequests.retryRequested
                allowOutcomeUnknownRetry to retireReading(
                    scope, view, view.status == "stale", allowOutcomeUnknownRetry
                )
            }
            AiNoteReplyDisposition.SOURCE_CHANGED -> {
                val allowOutcomeUnknownRetry = directRead && projectionRequests.retryRequested
                allowOutcomeUnknownRetry to retireReading(
                    scope, view, true, allowOutcomeUnknownRetry
                )
            }
        }
    }

    /**
     * Keeps the server's generation only if it is valid for this card and, when a request is
     * pending or active, accepted by it; the pending request takes precedence.
     */
    private fun recoverGeneration(candidate: AiNoteGeneration?): AiNoteGeneration? {
        val identity = cardId ?: return null
        val owner = pending ?: activeSubmission
        return candidate?.takeIf { it.valid(identity) && (owner == null || owner.accepts(it, identity)) }
    }

    /**
     * Restores the ready reading of [receipt] when its source identity matches the
     * current reading scope.
     */
    private suspend fun restoreReadyReading(
        receipt: AiNoteGeneration,
        requestedScope: AiNoteReadScope,
        stillCurrent: () -> Boolean
    ): Boolean {
        val identity = cardId ?: error("Required value was null.")
        val explicitLanguage = receipt.explicitReadyLanguage(identity) ?: return false
        val scope = readingScope(explicitLanguage) ?: return false
        // A scope without known sources cannot prove that the restored reading matches.
        if (scope.knownSources.isEmpty()) return false
        val probe = requestedScope to receipt.generationId
        // The same scope and generation were already tried, so the fetch is not repeated.
        if (probe == lastRestoreProbe) return false
        // Fetched for the explicit language without projection ids; an unsuccessful reply yields a
        // null view.
        val view = try {
            aiNoteRequest {
                ApiClient.apiService.getAiNoteView(
                    identity,
                    explicitLanguage,
                    null,
                    null,
                    token ?: error("Required value was null.")
                )
            }.takeIf { it.success }?.data
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Access failures are left to refresh().
            if (aiNoteAccessFailure(error)) throw error
            // Other errors only mean nothing was restored in this pass.
            return false
        }
        // The state may have changed while the request was suspended.
        if (!stillCurrent() || session.showingOriginal || activeSubmission != null) return false
        if (readingScope(explicitLanguage) != scope) return false
        // The probe is recorded only after a completed fetch, so a failed request can be tried
        // again.
        lastRestoreProbe = probe
        // On a matching view, the session switches to the generation's language, and the view
        // becomes the shown, cached and remembered meeting reading.
        return view?.takeIf { scope.acceptsRestored(it, receipt) }?.let {
            session.consume(receipt, explicitLanguage)
            restoredGenerationId = receipt.generationId
            projectionScope = scope
            snapshot = it
            analysisBaseWhileRefreshing = null
            projectionRequests.clear()
            failed = false
            aiNoteReadyReadings.put(scope, it)
            aiNoteReadyReadings.rememberMeetingReading(scope, it)
            render()
            true
        } ?: false
    }

    /**
     * Scope for the current card and given language, with the known analysis sources appended;
     * null without a card.
     */
    internal fun readingScope(languageOverride: String? = session.outputLanguage) =
        activity.mCard?.let { AiNoteLanguageRepository.readingScope(activity, it, AiNoteReadScope.Kind.NOTE_READ, languageOverride) }
            ?.let { scope -> scope.copy(knownSources = scope.knownSources + knownAnalysisSources) }

    /** Adds the known analysis sources to the reading scope. */
    fun onAnalysisSourcesChanged(sources: List<AiNoteKnownSource>) {
        // Unchanged sources cause no rebinding or wake.
        if (sources == knownAnalysisSources) return
        knownAnalysisSources = sources.toList()
        onCardRendering()
        render()
        wake.trySend(Unit)
    }
    /** Re-binds the reading scope when the card's source input changed. */
    fun onCardRendering() {
        // Rebinding needs a current owner and access to the card; an unchanged scope needs
        // nothing.
        if (!bindOwner()) return
        if (aiNoteReadyReadings.accessDenied(token ?: error("Required value was null."), cardId ?: error("Required value was null."))) return
        val nextScope = readingScope() ?: return
        if (nextScope == projectionScope) return
        val previousScope = projectionScope
        // Whatever is readable now: the snapshot, the old scope's cached reading or the refreshing
        // base.
        val visibleBase = snapshot?.takeIf { it.hasReadableNodes }
            ?: previousScope?.let(aiNoteReadyReadings::get) ?: analysisBaseWhileRefreshing
        // The base stays readable only if the new scope has the same analysis base identity and
        // the base is proven for its known sources.
        val sameAnalysisBase = previousScope?.let(AiNoteReadScope::analysisBaseIdentity) ==
            nextScope.analysisBaseIdentity()
        analysisBaseWhileRefreshing = visibleBase?.takeIf { sameAnalysisBase }?.let {
            it.provenAnalysisBase(nextScope.knownSources)
        }
        // A remembered meeting reading is only used while following the preference, with nothing
        // submitted, pending or shown as original.
        val meetingReading = aiNoteReadyReadings
            .takeIf {
                session.outputLanguage == null && !session.showingOriginal &&
                    activeSubmission == null && pending == null
            }
            ?.meetingReading(nextScope)
        val meetingGeneration = meetingReading?.generation
        var scope = nextScope
        // Adopting a meeting reading switches the session to its language and records it as a
        // restored generation.
        if (meetingReading != null && meetingGeneration != null) {
            val language = meetingReading.targetLanguage
            scope = readingScope(language) ?: return
            session.consume(meetingGeneration, language)
            restoredGenerationId = meetingGeneration.generationId
        }
        projectionScope = scope
        val visibleReading = meetingReading ?: aiNoteReadyReadings.get(scope)
        snapshot = visibleReading
        if (visibleReading?.hasReadableNodes == true) analysisBaseWhileRefreshing = null
        // The new scope starts without projection requests or failure, and a wake asks for a read.
        projectionRequests.clear()
        failed = false
        wake.trySend(Unit)
    }

    /**
     * Returns what translation helpers may read. It is null when not current, when reading the
     * transcript original, or when the scope is not rebound. Otherwise it is a snapshot with
     * readable nodes, else the cached ready reading, else the refreshing base.
     */
    private fun readableSnapshot(): AiNoteView? =
        if (!current() || readsTranscriptOriginal() ||
            projectionScope != readingScope()
        ) {
            null
        } else {
            val owner = token ?: error("Required value was null.")
            val id = cardId ?: error("Required value was null.")
            if (aiNoteReadyReadings.accessDenied(owner, id)) null else snapshot?.takeIf { it.hasReadableNodes } ?: projectionScope
                ?.let(aiNoteReadyReadings::get) ?: analysisBaseWhileRefreshing
        }

    /**
     * Loading while the scope is not rebound, or while nothing is shown or readable and no failure
     * was recorded. Never loading while the original is shown, or for a transcript reading without
     * sources.
     */
    val loading: Boolean
        get() {
            if (!current() || session.showingOriginal) return false
            val scope = readingScope() ?: return false
            if (readsTranscriptOriginal() &&
                scope.knownSources.isEmpty()
            ) return false
            return projectionScope != scope ||
                !failed && snapshot == null && readableSnapshot() == null
        }
    val waitingForInitialReading: Boolean
        get() = !initialReadingResolved && loading

    fun onCardRendered() {
        // Latches the initial reading once loading ends for a scope with known sources.
        if (!loading && readingScope()?.knownSources?.isNotEmpty() == true) {
            initialReadingResolved = true
        }
        // A change of the card's source text or scope asks for another pass.
        val contentSignal = listOf<Any?>(activity.mCard.aiNoteSourceText(), projectionScope)
        if (contentSignal != cardContent) {
            cardContent = contentSignal
            wake.trySend(Unit)
        }
        renderNotice(); renderProvenance()
    }
    /**
     * Translated text for a source, or null while the original is shown or nothing is readable.
     */
    fun translation(module: String, source: String, ordinal: Int? = null): String? =
        if (current() && !session.showingOriginal) readableSnapshot()?.text(module, source, ordinal) else null
    /**
     * Named text for an id. Falls back to the source text when the original or the translation
     * overlay is shown, the id is null, or no projection names it.
     */
    fun namedText(id: String?, source: String): String =
        if (current() && !session.showingOriginal && !activity.translationController.visible && id != null)
            readableSnapshot()?.named(id, source) ?: source else source

    /** Returns "pending" or "failed" for analysis nodes of [key] that are not ready, or null. */
    fun incompleteAnalysis(key: String): String? {
        // No state is reported while the original or the translation overlay is shown.
        if (session.showingOriginal || activity.translationController.visible) return null
        // Analysis that awaits consent is not reported as incomplete.
        if (snapshot?.job?.analysisNeedsPrepare == true && !AiConsentGate.isAccepted()) {
            return null
        }
        // While sources refresh, the key is complete only if every known source under
        // "analysis:key:" has named text in the base. Otherwise it is pending, or failed after a
        // failure.
        val refreshSnapshot = analysisBaseWhileRefreshing.takeIf { snapshot == null }
        if (refreshSnapshot != null) {
            val safeNodes = knownAnalysisSources
                .filter { analysisPrefix(it.id) == "analysis:$key:" }
            if (safeNodes.isNotEmpty() &&
                safeNodes.all { source -> source.id?.let { refreshSnapshot.named(it, source.text) } != null }
            ) return null
            return if (failed) "failed" else "pending"
        }
        val visibleAnalysis = readableSnapshot()?.takeIf { it.hasAnalysisUpdate }
        // Nodes of this key in a visible analysis update that are not ready yet.
        val unsafeNodes = visibleAnalysis?.job?.nodes.orEmpty().filter { it.id.startsWith("analysis:$key:") && it.status != "ready" }
        // Example: one "running" node gives "pending", and only "failed" nodes give "failed". A
        // failed preparation gives "failed" whenever any node is not ready.
        return when {
            unsafeNodes.isEmpty() -> null
            analysisPreparationFailed -> "failed"
            unsafeNodes.any { it.status == "pending" || it.status == "running" } -> "pending"
            else -> "failed"
        }
    }
    fun onMeetingTabChanged() {
        renderNotice()
    }

    fun title(source: String): String? = RecordingTitleProjection.title(activity, activity.mCard, source)
    /**
     * A title projection is only shown for automatic titles while an explicit language is read in
     * translation.
     */
    fun detailTitle(): String? {
        val detailCard = activity.mCard ?: return null
        if (detailCard.titleAutomatic != true || session.outputLanguage == null || session.showingOriginal) return null
        val original = detailCard.title ?: detailCard.payload.info?.title ?: return null
        return readableSnapshot()?.recordingTitle(original)
    }
    /**
     * No entry when not current or for the sample card; the entry receives null instead of a
     * handler while a submission runs or a generation is processing.
     */
    fun moreMenuEntry() = takeIf { current() && !activity.isSampleCard }?.let {
        RecordingMoreActionSheet.AiNoteGeneration(AiNoteControllerMoreMenuEntry(this).takeUnless { submitJob?.isActive == true || generation?.status == "processing" })
    }

    fun showOriginalAnalysis() {
        if (!bindOwner() || !current()) return
        session.showOriginal(true)
        render()
    }
    /**
     * Retrying a translation is blocked while a generation processes, the transcript is read as
     * is, or a prepare or submission runs.
     */
    private fun canRetryTranslation() =
        current() && generation?.status != "processing" && !readsTranscriptOriginal() &&
            !projectionSubmitting && submitJob?.isActive != true

    /**
     * Asks for AI consent first; the dialog is kept so close() can dismiss it.
     */
    private fun retryTranslation() {
        if (!canRetryTranslation()) return
        consent = AiConsentGate.ensureAccepted(activity, { continueTranslationRetry() })
    }
    private fun continueTranslationRetry() {
        // Conditions are checked again, since consent may arrive later.
        if (!canRetryTranslation()) return
        // Without a snapshot, only the refreshing analysis base is re-requested.
        if (analysisBaseWhileRefreshing != null && snapshot == null) {
            // Forgetting the scope lets the next retirement request a source refresh again.
            projectionScope?.let { refreshedSourceScopes.remove(it.copy()) }
            failed = false
            render()
            wake.trySend(Unit)
            return
        }
        // Otherwise a projection retry is requested, failure markers are cleared and the pending
        // notice is shown.
        projectionRequests.retry()
        failedGenerationProjectionRequestId = null
        projectionSubmitting = true
        readTransportUnavailable = false
        failed = false
        // A snapshot without an analysis update is dropped, so the old reading does not hide the
        // retry.
        if (snapshot?.hasAnalysisUpdate != true) snapshot = null
        render()
        wake.trySend(Unit)
    }

    /**
     * Derives the notice bar state. The status text is chosen in order: persisted generation
     * failure, generation in progress, projection pending, loading, update failure, consent needed
     * for preparation, and otherwise the outdated-translation message. Example: a stale generation
     * shows the source-changed message and the regenerate button even while a projection is
     * pending.
     */
    private fun renderNotice() {
        // Persistent failure: a failed or stale generation, or a failure while a request is
        // pending and no generation is known.
        val terminalFailure = failedGeneration || failed && pending != null && generation == null
        val persistedFailure = terminalFailure
        val operationPending = generation?.status == "processing" || submitJob?.isActive == true
        val unsafeJob = snapshot?.job
        val promptsPreparationConsent = unsafeJob?.analysisNeedsPrepare == true && !AiConsentGate.isAccepted()
        // Projection pending: a prepare is running or a generated projection is pending. It also
        // covers a pending or running snapshot (unless preparation failed or awaits consent), and
        // a refreshing base without failure.
        val projectionPending = projectionSubmitting || generatedProjectionPending ||
            !analysisPreparationFailed && !promptsPreparationConsent &&
            snapshot?.status in setOf("pending", "running") ||
            analysisBaseWhileRefreshing != null && snapshot == null && !failed
        // A read failure counts as transient unless the transport was marked unavailable without a
        // refreshing base. It never counts while a generated projection detail is awaited.
        val transientReadFailure = failed && (!readTransportUnavailable || analysisBaseWhileRefreshing != null) &&
            generatedProjectionAwaitingDetail == null
        val sourceRefreshing = analysisBaseWhileRefreshing != null && snapshot == null
        // Analysis updates and refreshing bases concern the analysis tab, so their notice only
        // shows there.
        val aboutVisibleContent = !sourceRefreshing && snapshot?.hasAnalysisUpdate != true ||
            activity.currentSubtab == activity.mBinding.recordingAnalysisTab
        val stalePreparationFailure = analysisPreparationFailed || promptsPreparationConsent ||
            snapshot?.status in setOf("failed", "stale")
        val activeScope = readingScope()
        // Update actions need visible content, known sources, the translation shown and something
        // to report.
        val granularActions = aboutVisibleContent && !readsTranscriptOriginal() && activeScope?.knownSources?.isNotEmpty() == true &&
            !activity.translationController.visible && !session.showingOriginal &&
            (loading || transientReadFailure || projectionPending || stalePreparationFailure)
        val generationNoticeVisible = persistedFailure || operationPending
        val updateFailure = analysisPreparationFailed || snapshot?.hasAnalysisUpdate == true && snapshot?.status == "failed" ||
            failedGenerationProjectionRequestId != null && failedGenerationProjectionRequestId == generation?.clientRequestId ||
            transientReadFailure && snapshot?.status != "stale"
        // Hidden while the data loader already reports a network read error.
        val liveRegionVisibility = granularActions && !activity.dataLoader.hasNetworkReadError
        bar.visibility = if (current() && !activity.isSampleCard &&
            (generationNoticeVisible || liveRegionVisibility)
        ) View.VISIBLE else View.GONE
        generationRetry.visibility = if (persistedFailure) View.VISIBLE else View.GONE
        generationRetry.setText(
            if (generation?.status == "stale") R.string.ai_note_regenerate
            else R.string.translation_action_retry_note_generation
        )
        generationRetry.isEnabled = !operationPending
        // The update actions stay hidden behind a generation notice, and while loading or a
        // projection is pending.
        updateActions.visibility = if (!generationNoticeVisible && liveRegionVisibility &&
            !loading && !projectionPending
        ) View.VISIBLE else View.GONE
        updateActions.original.visibility = if (readableSnapshot()?.hasTranslatedText() == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
        updateActions.update.setText(
            if (updateFailure) R.string.translation_action_retry_translation_update
            else R.string.translation_action_update_translation
        )
        updateActions.update.isEnabled = !projectionPending && !operationPending
        updateActions.update.contentDescription = updateActions.update.text
        status.text = when {
            persistedFailure -> activity.getString(
                if (generation?.status == "stale") R.string.translation_action_generation_source_changed
                else R.string.translation_action_note_generation_failed_message
            )
            operationPending -> activity.getString(R.string.ai_note_generation_preparing)
            projectionPending -> activity.getString(R.string.meeting_translation_pending)
            loading -> activity.getString(R.string.loading_data)
            updateFailure -> activity.getString(R.string.ai_note_translation_failed)
            promptsPreparationConsent -> activity.getString(R.string.translation_action_update_translation)
            else -> activity.getString(
                R.string.translation_action_content_translation_outdated
            )
        }
    }

    /**
     * Refreshes the notice and provenance on every call and publishes the meeting title preview
     * for an explicit language. Translation content is re-rendered only when the signature
     * changes.
     */
    internal fun render() {
        renderNotice()
        renderProvenance()
        if (session.outputLanguage != null) {
            activity.mCard?.let { card -> readableSnapshot()?.let { RecordingTitleProjection.publishMeetingPreview(activity, card, it) } }
        }
        val signature = listOf<Any?>(snapshot, readableSnapshot(), projectionScope, session.outputLanguage, session.showingOriginal, loading, analysisPreparationFailed, analysisBaseWhileRefreshing != null && failed)
        if (signature != lastRendered) {
            lastRendered = signature
            activity.renderTranslationContent()
            // A ready snapshot also refreshes the projected recording titles.
            if (snapshot?.status == "ready") cardId?.let(RecordingTitleProjection::refresh)
        }
    }

    /**
     * Shows where the visible reading comes from: the original, a meeting language chosen
     * automatically, or the translation target.
     */
    private fun renderProvenance() {
        val view = readableSnapshot()
        val card = activity.mCard
        val visibleLanguage = card?.let { view?.generation?.explicitReadyLanguage(it.card_id) }
        val globalTarget =
            card?.let { AiNoteLanguageRepository.readingScope(activity, it, AiNoteReadScope.Kind.GLOBAL_TITLE) }
                ?.target
        // Automatic override: the ready view is in the generation's explicit language, which the
        // session reads but which differs from the global title target.
        val automaticOverride = visibleLanguage != null && visibleLanguage == session.outputLanguage &&
            globalTarget != visibleLanguage && view?.status == "ready" &&
            view.targetLanguage == visibleLanguage
        activity.mBinding.aiNoteProvenance.visibility =
            if (current() && !readsTranscriptOriginal() && !activity.translationController.visible &&
                (session.showingOriginal || automaticOverride || view?.hasTranslatedText() == true)
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        activity.mBinding.aiNoteProvenance.text = when {
            session.showingOriginal -> activity.getString(R.string.ai_note_original_reading)
            automaticOverride -> activity.getString(
                R.string.ai_note_meeting_language,
                name(checkNotNull(visibleLanguage))
            )
            else -> activity.getString(
                R.string.ai_note_translated_into,
                view?.targetLanguage?.let(::name).orEmpty()
            )
        }
    }

    /**
     * Opens the regenerate dialog unless a picker, submission or processing generation exists or a
     * write is intercepted. Entry 0 is null, meaning use the preference; the rest are
     * AiNoteLanguage.languages. Confirming asks for consent and submits a new request with a
     * random clientRequestId.
     */
    fun showPicker() {
        if (!bindOwner() || !current() || picker != null ||
            submitJob?.isActive == true || generation?.status == "processing" ||
            activity.interceptWrite()
        ) return
        // An array, so the click listener can update the chosen index.
        val selected = intArrayOf(0)
        val languageEntries = listOf<String?>(null) + AiNoteLanguage.languages
        picker = AlertDialog.Builder(activity)
            .setTitle(R.string.ai_note_regenerate)
            .setCustomTitle(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(24), dp(20), dp(24), dp(8))
                addView(TextView(activity).apply { setText(R.string.ai_note_regenerate); textSize = 20f })
                addView(TextView(activity).apply {
                    setText(R.string.ai_note_generation_explanation)
                    textSize = 14f
                    setPadding(0, dp(12), 0, 0)
                })
            })
            .setSingleChoiceItems(
                languageEntries.map { it?.let(::name) ?: activity.getString(R.string.ai_note_use_preference) }
                    .toTypedArray(),
                0
            ) { _, which -> selected[0] = which }
            .setPositiveButton(R.string.ai_feedback_regenerate) { _, _ ->
                consent = AiConsentGate.ensureAccepted(activity, {
                    submit(AiNotePendingGeneration(UUID.randomUUID().toString(), languageEntries[selected[0]]))
                })
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .also {
                // Clearing picker on dismiss lets the dialog open again.
                it.setOnDismissListener { picker = null }
                it.show()
            }
    }

    /**
     * Retries a failed generation and returns whether anything was started. A stale generation
     * reopens the picker, and a valid failed one is retried with its language and id. A processing
     * or ready one is adopted instead of submitted again. Otherwise the pending request is
     * resubmitted, or false is returned without one.
     */
    fun retryFailedGeneration(): Boolean {
        if (!bindOwner() || !current() || submitJob?.isActive == true) return false
        if (generation?.status == "stale") {
            showPicker()
            return true
        }
        // Example: a failed generation in "de" with id g1 becomes a new request (new UUID, "de",
        // g1).
        val next = if (generation?.status == "failed" &&
            generation!!.valid(cardId ?: error("Required value was null."))
        ) {
            AiNotePendingGeneration(
                UUID.randomUUID().toString(),
                generation!!.outputLanguage,
                generation!!.generationId
            )
        } else if (generation?.status in setOf("processing", "ready")) {
            // An already accepted generation is read again instead of being submitted twice.
            activeSubmission = pending ?: AiNotePendingGeneration(
                generation!!.clientRequestId,
                generation!!.outputLanguage,
                generation!!.generationId
            )
            confirmedRequestId = generation!!.clientRequestId
            pending = null
            prefs.edit().remove(key()).commit()
            session.consume(
                generation!!, activeSubmission?.let {
                    it.readingOverride(generation!!, followsTranscriptPreference())
                }
            )
            snapshot = null
            projectionRequests.clear()
            wake.trySend(Unit)
            return true
        } else {
            pending ?: return false
        }
        // Submission waits for AI consent.
        consent = AiConsentGate.ensureAccepted(activity, { submit(next) })
        return true
    }

    /**
     * Starts a generation request. The request is persisted with commit() before launching, so
     * bindOwner() can restore it later; if the write fails, nothing is sent and the failure is
     * shown. The old meeting reading, restored reading and generation are then dropped, and
     * submitSummaryRetry runs in the lifecycle scope.
     */
    private fun submit(next: AiNotePendingGeneration) {
        if (!current() || submitJob?.isActive == true || !AiConsentGate.isAccepted() ||
            activity.interceptWrite()
        ) {
            return
        }
        if (!prefs.edit().putString(key(), gson.toJson(next)).commit()) {
            failed = true
            render()
            return
        }
        pending = next
        readingScope()?.let(aiNoteReadyReadings::forgetMeetingReading)
        restoredGenerationId = null
        readTransportUnavailable = false
        activeSubmission = next
        generatedProjectionAwaitingDetail = null
        confirmedRequestId = null
        generation = null
        submitJob = activity.lifecycleScope.launch { submitSummaryRetry(this@AiNoteController, next) }
        render()
    }

    /**
     * Stops the controller: cancels the loop and the submission, dismisses dialogs, and clears the
     * session, snapshot and generation; current() is false afterwards.
     */
    fun close() {
        destroyed = true
        observation?.cancel()
        submitJob?.cancel()
        picker?.dismiss()
        consent?.dismiss()
        session.close()
        snapshot = null
        generation = null
    }

    /**
     * Current only while not closed, the activity is alive, the bound card is displayed and the
     * owner token is still valid.
     */
    internal fun current() = !destroyed && !activity.isFinishing && !activity.isDestroyed &&
        cardId == activity.mCardId && token?.let(AccountEpochGates.get(activity)::isTokenValid) == true
    private fun name(tag: String) = LanguageDisplayNames.name(tag, activity.uiLocale().toLanguageTag())
    /**
     * Converts dp to pixels, truncating; e.g. 16 at density 2.5 gives 40.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
