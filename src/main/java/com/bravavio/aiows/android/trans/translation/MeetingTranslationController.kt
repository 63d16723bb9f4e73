package com.bravavio.aiows.android.trans.translation

import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * The recording-detail page's meeting translation: the language picker, the translated text each
 * detail block shows beside or in place of its original, and the cached results exports reuse.
 * State lives in [MeetingTranslationFlow], persisted per card by [TranslationCheckpointStore].
 */
class MeetingTranslationController(private val activity: RecordingDetailV3Activity) {

    private var cardId: String? = null
    private var store: TranslationCheckpointStore? = null
    private var flow: MeetingTranslationFlow? = null
    private var poll: Job? = null
    private var picker: FigDialog? = null

    /** True while the translation is shown as a section below each original block. */
    val visible: Boolean get() = flow?.state?.visible == true

    /** The picker is offered once the server reported translation as enabled for the card. */
    val entryAvailable: Boolean get() = flow?.available == true && !activity.isSampleCard

    /** The target of the last full translation whose source still matches, offered first on export. */
    val exportDefault: String? get() = flow?.exportDefault

    /** Opens the flow for the page's card, once per card id. */
    fun bind() {
        val id = activity.mCardId.takeIf { it.isNotBlank() } ?: return
        if (id == cardId) return
        val userId = activity.mCard?.user_id?.takeIf { it.isNotBlank() } ?: return
        close()
        cardId = id
        val gate = AccountEpochGates.get(activity)
        val token = gate.capture(AccountEpochGates.fingerprintFor(userId)) ?: return
        val opened = TranslationCheckpointStore.open(activity, userId, id, token) { cardId == id } ?: return
        store = opened
        flow = MeetingTranslationFlow(
            MeetingTranslationRemote(id, token, opened),
            opened,
            { cardId == id && opened.current() && !activity.isDestroyed },
        ) {
            activity.transcriptController.speakerAdapter.updateTranslation(flow?.shownJob)
            activity.renderCard()
        }
        startPolling()
    }

    private fun startPolling() {
        poll?.cancel()
        poll = activity.lifecycleScope.launch {
            while (isActive) {
                val current = flow ?: return@launch
                current.refresh()
                refreshNoticeVisibility()
                delay(MeetingTranslationPolling.delayMillis(current.pending))
            }
        }
    }

    fun getTargetCodes(): List<String> =
        TranslationLanguages.supported(flow?.state?.latest?.languages.orEmpty())
            .ifEmpty { TranslationLanguages.commonTargets }

    fun languageName(code: String): String =
        TranslationLanguages.name(code, activity.uiLocale().toLanguageTag())

    /**
     * The language labels of a block: the original's source language and the shown translation's
     * target, or null while no translation is shown.
     */
    fun labelsFor(source: String): Pair<String, String>? {
        if (!visible || source.isBlank()) return null
        val job = flow?.shownJob ?: return null
        val from = job.nodes.firstOrNull { it.sourceLanguage != null }?.sourceLanguage
        return (from?.let(::languageName) ?: activity.getString(R.string.meeting_translation_original)) to
            languageName(job.targetLanguage)
    }

    /**
     * The ready translation of one block of [module] ("summary", "tasks", "transcript",
     * "analysis"), found by its ordinal or start time when given; null when none is shown.
     */
    fun translation(module: String, source: String, ordinal: Int? = null, startMs: Long? = null): String? {
        if (source.isBlank()) return null
        val job = flow?.shownJob ?: return activity.aiNoteController.translation(module, source, ordinal)
        return job.translation(module, source, ordinal, startMs)
    }

    /** A cached, ready translation of [kind] ("summary" or "transcript", else "all") into [language]. */
    fun cachedExport(language: String, kind: String): TranslationSnapshot? {
        val state = flow?.state ?: return null
        return listOf("${language}_$kind", "${language}_all").firstNotNullOfOrNull { key ->
            state.cached[key]?.takeIf { it.job?.status == "ready" && it.job.valid() }
        }
    }

    /**
     * A ready translation job of [exportCategory] ("summary" or "transcript") into
     * [targetLanguageCode] for an export: the cached one, else one requested for it.
     */
    suspend fun prepareExport(targetLanguageCode: String, exportCategory: String): TranslationJob {
        cachedExport(targetLanguageCode, exportCategory)?.job?.let { return it }
        val current = checkNotNull(flow)
        val intent = store?.rememberedOperation(targetLanguageCode, exportCategory)
            ?: TranslationIntent(UUID.randomUUID().toString(), targetLanguageCode, exportCategory)
        return checkNotNull(current.prepareExport(targetLanguageCode, exportCategory, intent).job)
    }

    /** Runs [block] once AI consent is given; the consent prompt shows first when it is not. */
    fun withConsent(block: () -> Unit) {
        AiConsentGate.ensureAccepted(activity, onAccepted = block)
    }

    fun showPicker() {
        if (picker?.isShowing == true) return
        val choices = TranslationLanguageChoices(
            activity,
            getTargetCodes(),
            ::languageName,
            flow?.shownJob?.targetLanguage,
            true,
            { code ->
                picker?.dismiss()
                if (code == null) flow?.hide() else withConsent { begin(code) }
            }
        )
        picker = FigDialog.Builder(activity)
            .setTitle(R.string.meeting_translation_content_language)
            .setCustomContent(choices)
            .setSecondaryAction(android.R.string.cancel)
            .show()
    }

    private fun begin(target: String) {
        val current = flow ?: return
        activity.lifecycleScope.launch {
            current.begin(target)
            refreshNoticeVisibility()
            activity.renderCard()
        }
    }

    /** Shows the progress or failure notice of the shown translation in the page header. */
    fun refreshNoticeVisibility() {
        val notice = flow?.takeIf { visible }?.notice ?: TranslationNotice.NONE
        activity.mBinding.meetingContentReviewNotice.apply {
            visibility = if (notice == TranslationNotice.NONE) android.view.View.GONE else android.view.View.VISIBLE
            text = when (notice) {
                TranslationNotice.PENDING -> activity.getString(R.string.meeting_translation_pending) +
                    TranslationLanguages.progress(flow?.shownJob)?.let { " $it" }.orEmpty()
                TranslationNotice.SOURCE_CHANGED -> activity.getString(R.string.translation_action_content_translation_outdated)
                TranslationNotice.FAILED -> activity.getString(R.string.meeting_translation_not_ready)
                TranslationNotice.NONE -> ""
            }
        }
    }

    fun close() {
        poll?.cancel()
        poll = null
        picker?.dismiss()
        store?.close()
        store = null
        flow = null
        cardId = null
    }
}
