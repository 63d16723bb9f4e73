/*
 * Turns component-analysis results from the network into cleaned, titled sections and draws the
 * selected tab into the detail page's analysis host view. normalizeAnalysisResult decides whether
 * a result uses the display contract, the legacy item maps or nothing. It then derives one
 * AnalysisStatus and collects diagnostic codes. AnalysisRenderer and the export, copy and AI-note
 * helpers all read that normalized form. Legacy maps are flattened to text by
 * displayAnalysisValue, which hides bookkeeping keys and strips markdown through
 * cleanAnalysisText. Polling is split into two steps: classifyPollResult maps a call result to an
 * outcome kind, and nextPollAction turns that outcome plus the counters into continue, dispatch or
 * a failure.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.AiNoteKnownSource
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisCallResult
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisData
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisDisplayField
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisDisplayItem
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisResult
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.trans.view.AnalysisComponentCatalog
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity

/**
 * Keys are matched after isHiddenAnalysisField trims, lowercases and turns hyphens into
 * underscores, so each name is listed in snake and joined spellings: "Created-At" becomes
 * "created_at" and "createdAt" becomes "createdat", and both are hidden.
 */
internal val ANALYSIS_HIDDEN_FIELDS = setOf(
    "analysis_id", "analysisid", "raw_transcript_id", "rawtranscriptid", "card_id", "cardid",
    "requested_components", "requestedcomponents", "transcript_snapshot", "transcriptsnapshot",
    "prompt_version", "promptversion", "schema_version", "schemaversion", "scheme_version",
    "schemeversion", "schema", "scheme", "started_at", "startedat", "completed_at", "completedat",
    "created_at", "createdat", "updated_at", "updatedat", "component", "status", "version", "error",
    "errors", "items", "id", "template_id", "templateid", "custom_analyses", "customanalyses", "confidence",
)

/**
 * An empty collection gives false, so the global empty state needs at least one status, and every
 * status must be EMPTY.
 */
internal fun shouldShowGlobalAnalysisEmpty(statuses: Collection<AnalysisStatus>): Boolean =
    statuses.isNotEmpty() && statuses.all { it == AnalysisStatus.EMPTY }

/**
 * Only FAILED tabs can retry, and a "custom:" key also needs its spec; a failed "custom:x" without
 * a spec gets no retry, while a failed "summary" does.
 */
internal fun shouldOfferAnalysisRetry(
    status: AnalysisStatus,
    componentKey: String,
    customSpecAvailable: Boolean,
): Boolean =
    status == AnalysisStatus.FAILED && (!componentKey.startsWith("custom:") || customSpecAvailable)

internal fun normalizeAnalysisResult(
    result: ComponentAnalysisResult?,
    expectedResult: Boolean,
    topLevelFailed: Boolean = false,
): NormalizedAnalysisResult {
    // A linked set keeps insertion order and drops repeats, so many blank fields still add
    // EMPTY_DISPLAY_VALUE only once.
    val diagnostics = linkedSetOf<AnalysisDiagnosticCode>()
    // Any non-null displayItems, even an empty list, makes the source DISPLAY.
    val source = when {
        result == null -> AnalysisResultSource.NONE
        result.displayItems != null -> AnalysisResultSource.DISPLAY
        else -> AnalysisResultSource.LEGACY
    }
    if (source == AnalysisResultSource.LEGACY) {
        diagnostics += AnalysisDiagnosticCode.LEGACY_FALLBACK
        // A display title arriving without display items marks a half-filled display contract.
        if (result?.displayTitle != null) diagnostics += AnalysisDiagnosticCode.PARTIAL_DISPLAY_CONTRACT
    }

    // Legacy and missing results never carry a title, so callers fall back to a label.
    val title = if (source == AnalysisResultSource.DISPLAY) {
        result?.displayTitle?.trim()?.takeIf(String::isNotBlank)
    } else {
        null
    }
    if (source == AnalysisResultSource.DISPLAY && title == null) {
        diagnostics += AnalysisDiagnosticCode.MISSING_DISPLAY_TITLE
    }

    val displaySections = if (source == AnalysisResultSource.DISPLAY) {
        normalizeDisplaySections(result?.displayItems.orEmpty(), diagnostics)
    } else {
        emptyList()
    }

    // Branch order decides precedence: topLevelFailed overrides everything, then a missing result,
    // then a server "failed" status, and only then the content checks. For example, a display
    // result with status "empty" but two items is FAILED with STATUS_CONTENT_MISMATCH. Items that
    // all drop out during normalization also give FAILED rather than EMPTY.
    val status = when {
        topLevelFailed -> AnalysisStatus.FAILED
        result == null && expectedResult -> {
            diagnostics += AnalysisDiagnosticCode.MISSING_EXPECTED_RESULT
            AnalysisStatus.FAILED
        }
        result == null -> AnalysisStatus.EMPTY
        result.status.equals("failed", ignoreCase = true) -> AnalysisStatus.FAILED
        source == AnalysisResultSource.LEGACY &&
            result.status.equals("empty", ignoreCase = true) -> AnalysisStatus.EMPTY
        source == AnalysisResultSource.LEGACY && result.items.isNullOrEmpty() -> AnalysisStatus.EMPTY
        source == AnalysisResultSource.LEGACY -> AnalysisStatus.SUCCESS
        source == AnalysisResultSource.DISPLAY &&
            result.status.equals("empty", ignoreCase = true) &&
            !result.displayItems.isNullOrEmpty() -> {
            diagnostics += AnalysisDiagnosticCode.STATUS_CONTENT_MISMATCH
            AnalysisStatus.FAILED
        }
        source == AnalysisResultSource.DISPLAY && result.displayItems.isNullOrEmpty() -> AnalysisStatus.EMPTY
        source == AnalysisResultSource.DISPLAY -> {
            if (displaySections.isNotEmpty()) AnalysisStatus.SUCCESS else AnalysisStatus.FAILED
        }
        displaySections.isNotEmpty() -> AnalysisStatus.SUCCESS
        else -> AnalysisStatus.EMPTY
    }

    return NormalizedAnalysisResult(status, source, title, displaySections, diagnostics)
}

/**
 * Each display item becomes one section with trimmed title and rows. Blank values are dropped and
 * unknown value types fall back to TEXT. An item left with neither a title nor rows is removed
 * entirely.
 */
private fun normalizeDisplaySections(
    displayItems: List<ComponentAnalysisDisplayItem>,
    diagnostics: MutableSet<AnalysisDiagnosticCode>,
): List<AnalysisDisplaySection> =
    displayItems.mapNotNull { item ->
        val sectionTitle = item.title?.trim().orEmpty()
        val rows = item.fields.orEmpty().mapNotNull { field ->
            val value = field.value?.trim().orEmpty()
            // A null value trims to "" and counts as blank here too.
            if (value.isBlank()) {
                diagnostics += AnalysisDiagnosticCode.EMPTY_DISPLAY_VALUE
                return@mapNotNull null
            }
            // The type is trimmed and lowercased, so " Markdown " is accepted as MARKDOWN.
            val type = when (field.valueType?.trim()?.lowercase()) {
                "text" -> AnalysisValueType.TEXT
                "markdown" -> AnalysisValueType.MARKDOWN
                else -> {
                    diagnostics += AnalysisDiagnosticCode.UNKNOWN_VALUE_TYPE
                    AnalysisValueType.TEXT
                }
            }
            AnalysisDisplayRow(
                label = field.label?.trim().orEmpty(),
                value = value,
                valueType = type,
                refs = field.refs.orEmpty(),
                translationKind = field.translationKind,
            )
        }
        // A titled section with no rows is kept, and so is an untitled section that has rows.
        if (sectionTitle.isBlank() && rows.isEmpty()) {
            diagnostics += AnalysisDiagnosticCode.EMPTY_DISPLAY_ITEM
            null
        } else {
            AnalysisDisplaySection(sectionTitle, rows)
        }
    }

/**
 * Result keys come first, so their order wins. Blanks are dropped after trimming, and duplicates
 * keep their first place: ["a"," b"] + ["b","c",""] gives ["a","b","c"].
 */
internal fun settledComponentKeys(resultKeys: List<String>, requestedComponents: List<String>?): List<String> =
    (resultKeys + requestedComponents.orEmpty())
        .mapNotNull { key -> key.trim().takeIf(String::isNotBlank) }
        .distinct()

/**
 * Rows within a section are joined by single newlines and sections are separated by blank lines.
 * Title "T" plus section "S" with row K=V gives "T\n\nS\nK: V". A blank title only adds an empty
 * first element, which the final trim removes.
 */
internal fun analysisDisplayCopyText(
    displayTitle: String,
    sections: List<AnalysisDisplaySection>,
): String =
    (listOf(displayTitle) + sections.mapNotNull { section ->
        buildList {
            if (section.title.isNotBlank()) add(section.title)
            section.rows.forEach { row ->
                if (row.value.isNotBlank()) {
                    add(if (row.label.isBlank()) row.value else "${row.label}: ${row.value}")
                }
            }
        }.joinToString("\n").trim().takeIf(String::isNotBlank)
    }).joinToString("\n\n").trim()

internal fun resolvedAnalysisTitle(
    normalized: NormalizedAnalysisResult,
    fallbackLabel: String,
): String = if (normalized.source == AnalysisResultSource.DISPLAY) {
    // A display result with no usable title also falls back to the label.
    normalized.displayTitle ?: fallbackLabel
} else {
    fallbackLabel
}

internal fun analysisDisplayCardTitle(
    normalized: NormalizedAnalysisResult,
    activeTabLabel: String,
    fallbackLabel: String,
): String? {
    val title = resolvedAnalysisTitle(normalized, fallbackLabel).trim()
    // Returns null when the title equals the active tab label after trimming, so the card does not
    // repeat the tab name.
    return title.takeIf { it != activeTabLabel.trim() }
}

/**
 * A missing key reads as null and so yields "".
 */
internal fun analysisField(item: Map<String, Any?>, key: String): String = displayAnalysisValue(item[key])

/**
 * Flattens recursively. Lists join their non-blank items with newlines, and maps become "Key:
 * value" pairs joined by "; " that skip hidden keys and blank values. For example,
 * {"status":"ok","top_item":"A"} becomes "Top item: A".
 */
internal fun displayAnalysisValue(value: Any?): String = when (value) {
    null -> ""
    is String -> cleanAnalysisText(value)
    is Number, is Boolean -> value.toString()
    is List<*> -> value.mapNotNull { item ->
        displayAnalysisValue(item).takeIf { it.isNotBlank() }
    }.joinToString("\n")
    is Map<*, *> -> value.entries.mapNotNull { (rawKey, rawValue) ->
        val key = rawKey?.toString().orEmpty()
        if (isHiddenAnalysisField(key)) return@mapNotNull null
        val text = displayAnalysisValue(rawValue)
        if (key.isBlank() || text.isBlank()) null else "${humanizeAnalysisField(key)}: $text"
    }.joinToString("; ")
    else -> value.toString()
}

internal fun analysisSectionTitleForComponent(
    componentKey: String,
    title: String,
    unidentifiedSpeakerTitle: String,
): String {
    val cleanTitle = title.trim()
    // Only an untitled speaker_insights section gets the unidentified-speaker title; other
    // components may keep a blank title.
    return if (componentKey == "speaker_insights" && cleanTitle.isBlank()) {
        unidentifiedSpeakerTitle
    } else {
        cleanTitle
    }
}

internal fun cleanAnalysisText(value: String): String {
    // Line endings are normalized first so the multiline anchors below see every line start.
    var text = value.replace("\r\n", "\n").replace('\r', '\n')
    // Numbered headings such as "## 2. Goals" lose the hashes and the number together; running the
    // plain heading rule first would leave "2. Goals" for the list rule.
    text = text.replace(Regex("""(?m)^\s*#{1,6}\s*\d+[.)、:：-]?\s*"""), "")
    text = text.replace(Regex("""(?m)^\s*#{1,6}\s*"""), "")
    text = text.replace(Regex("""(?m)^\s*[-*+]\s+"""), "")
    text = text.replace(Regex("""(?m)^\s*\d+[.)、]\s+"""), "")
    // Images are handled before links, because the link pattern would otherwise match inside
    // "![alt](x)" and leave "!alt".
    text = text.replace(Regex("""!\[([^\]]*)]\([^)]*\)"""), "$1")
    text = text.replace(Regex("""\[([^\]]+)]\([^)]*\)"""), "$1")
    text = text.replace(Regex("""\[cite:[^\]]+]"""), "")
    // Bold, underline and code markers are removed everywhere, including inside words.
    text = text.replace("**", "").replace("__", "").replace("`", "")
    text = text.replace(Regex("""(?m)^\s*>\s?"""), "")
    text = text.replace(Regex("""(?m)^\s*-{3,}\s*$"""), "")
    text = text.replace(Regex("""(?m)^\s*={3,}\s*$"""), "")
    // Hash-number tags are removed with any trailing punctuation, and $1 keeps the whitespace
    // before them.
    text = text.replace(Regex("""(^|\s)#\d+\b[.)、:：-]?\s*"""), "$1")
    text = text.lineSequence().map { it.trim() }.joinToString("\n")
    // Runs of three or more newlines collapse to one blank line.
    text = text.replace(Regex("""\n{3,}"""), "\n\n")
    return text.trim()
}

internal fun isHiddenAnalysisField(key: String): Boolean =
    key.trim().replace('-', '_').lowercase() in ANALYSIS_HIDDEN_FIELDS

internal fun humanizeAnalysisField(key: String): String {
    // Only underscores become spaces, and only a lowercase first letter is capitalized: "top_item"
    // gives "Top item", and camelCase keys stay joined.
    val text = key.replace('_', ' ')
    return text.replaceFirstChar { first ->
        if (first.isLowerCase()) first.uppercaseChar() else first
    }
}

/**
 * Returns the first key whose display value is non-blank, paired with that value, so callers know
 * which field supplied it.
 */
internal fun firstAnalysisField(item: Map<String, Any?>, keys: List<String>): Pair<String, String>? {
    keys.forEach { key ->
        val value = analysisField(item, key)
        if (value.isNotBlank()) return key to value
    }
    return null
}

internal fun evidenceRefsText(item: Map<String, Any?>): String {
    // Only map entries with ref_id or refId become "Segment <id>", joined with commas; a non-list
    // or id-less input gives "".
    val refs = item["evidence_refs"] as? List<*> ?: return ""
    return refs.mapNotNull { ref ->
        val map = ref as? Map<*, *> ?: return@mapNotNull null
        val id = displayAnalysisValue(map["ref_id"] ?: map["refId"])
        id.takeIf { it.isNotBlank() }?.let { "Segment $it" }
    }.joinToString(", ")
}

/**
 * A null status counts as terminal, and named statuses match case-insensitively.
 */
internal fun isTerminalAnalysisStatus(status: String?): Boolean =
    status?.lowercase() in setOf("completed", "partial_success", "failed") || status == null

internal fun isRunningAnalysisStatus(status: String?): Boolean =
    status?.lowercase() == "running"

internal fun isFailedAnalysisStatus(status: String?): Boolean =
    status?.lowercase() == "failed"

internal fun selectComponentResult(
    componentKey: String,
    customSpecKey: String?,
    results: Map<String, ComponentAnalysisResult>?,
    singleFallback: Boolean,
): ComponentAnalysisResult? {
    // In fallback mode the lookup tries the component key, then the custom spec key, then any
    // first result, so a lone differently-keyed result still matches.
    if (singleFallback) {
        return results?.get(componentKey)
            ?: customSpecKey?.let { key -> results?.get(key) }
            ?: results?.values?.firstOrNull()
    }
    return results?.get(componentKey)
}

/**
 * True only when some state key lies outside a non-empty requested list; state ["a","b"] with
 * requested ["a"] gives true, and a null or empty request gives false.
 */
internal fun isDedupRunningBlob(stateKeys: List<String>, requestedComponents: List<String>?): Boolean {
    val intersection = requestedComponents.orEmpty().toSet()
    if (intersection.isEmpty()) return false
    return stateKeys.any { it !in intersection }
}

internal fun classifyPollResult(
    result: ComponentAnalysisCallResult<ComponentAnalysisData?>,
): PollResultClassification = when (result) {
    is ComponentAnalysisCallResult.Success -> {
        val data = result.data
        // A success without data, or with a running status, keeps polling; any other success is
        // terminal and carries its data.
        when {
            data == null -> PollResultClassification(PollOutcomeKind.RUNNING)
            isRunningAnalysisStatus(data.status) -> PollResultClassification(PollOutcomeKind.RUNNING)
            else -> PollResultClassification(PollOutcomeKind.TERMINAL, data)
        }
    }
    is ComponentAnalysisCallResult.Failure ->
        PollResultClassification(PollOutcomeKind.TRANSIENT_ERROR, failureMessage = result.message)
    ComponentAnalysisCallResult.Unauthorized ->
        PollResultClassification(PollOutcomeKind.UNAUTHORIZED)
}

/**
 * For transient errors the error limit is checked before the attempt limit, so hitting both
 * reports FAIL_ERROR. RUNNING checks attempts only: pollCount 30 with maxAttempts 30 gives
 * FAIL_TIMEOUT.
 */
internal fun nextPollAction(
    outcome: PollOutcomeKind,
    pollCount: Int,
    consecutiveErrors: Int,
    maxAttempts: Int,
    maxErrors: Int,
): PollAction = when (outcome) {
    PollOutcomeKind.TERMINAL -> PollAction.DISPATCH
    PollOutcomeKind.UNAUTHORIZED -> PollAction.FAIL_UNAUTHORIZED
    PollOutcomeKind.RUNNING ->
        if (pollCount >= maxAttempts) PollAction.FAIL_TIMEOUT else PollAction.CONTINUE
    PollOutcomeKind.TRANSIENT_ERROR -> when {
        consecutiveErrors >= maxErrors -> PollAction.FAIL_ERROR
        pollCount >= maxAttempts -> PollAction.FAIL_TIMEOUT
        else -> PollAction.CONTINUE
    }
}

/**
 * Known-source candidates for grouped-structured analysis results.
 *
 * Contract:
 * - `analysis:<componentKey>:<index>` = grouped section for one component.
 * - Group section anchor: `<groupAnchor>:title`.
 * - Group field i: `<groupAnchor>:field:<i>`.
 */
internal fun knownAnalysisSourceFields(
    componentKey: String,
    result: ComponentAnalysisResult,
    normalized: NormalizedAnalysisResult = normalizeAnalysisResult(result, expectedResult = false),
): List<AiNoteKnownSource> {
    // The caller's normalization must equal a fresh one from the raw result; if the two differ,
    // sources fall back to the single unproven entry.
    val normalizedFromRawResult = normalizeAnalysisResult(result, expectedResult = false)
    if (normalized != normalizedFromRawResult) return knownAnalysisSourceFieldsUnproven(result, normalized)
    if (normalized.source != AnalysisResultSource.DISPLAY) return knownAnalysisSourceFieldsUnproven(result, normalized)
    val displayItems = result.displayItems ?: return knownAnalysisSourceFieldsUnproven(result, normalized)
    // Untitled items are skipped when anchors are built, so one that carries text could not be
    // cited, and the whole result falls back.
    if (displayItems.any { item ->
            item.title == null && item.fields.orEmpty().any { !it.value.isNullOrBlank() }
        }
    ) {
        return knownAnalysisSourceFieldsUnproven(result, normalized)
    }

    return buildList {
        // The index counts only titled items, so "analysis:summary:1" is the second titled item,
        // not the second item.
        displayItems.filter { it.title != null }.forEachIndexed { index, item ->
            val groupAnchor = "analysis:$componentKey:$index"
            item.title?.takeIf(String::isNotBlank)?.let { title ->
                add(AiNoteKnownSource("$groupAnchor:title", "analysis", title))
            }
            val fields = item.fields.orEmpty()
            // A field with content but no label, or with a valueType other than exact lowercase
            // "text" or "markdown", would be skipped by the field index, so its text could not be
            // anchored. Unlike normalization, the type is not trimmed here.
            if (fields.any { field -> !field.isValidSourceField() && !field.value.isNullOrBlank() }) {
                return knownAnalysisSourceFieldsUnproven(result, normalized)
            }
            // fieldIndex counts every valid field, including blank ones that add no source, so
            // emitted indexes can skip numbers.
            fields.filter(ComponentAnalysisDisplayField::isValidSourceField).forEachIndexed { fieldIndex, field ->
                field.value?.takeIf(String::isNotBlank)?.let { displayValue ->
                    val value = if (field.translationKind == "ui") {
                        field.translationSource?.takeIf(String::isNotBlank)
                            ?: return knownAnalysisSourceFieldsUnproven(result, normalized)
                    } else displayValue
                    add(AiNoteKnownSource("$groupAnchor:field:$fieldIndex", "analysis", value))
                }
            }
        }
    }
}

/**
 * Produces one source with no id: the display copy text, or the flattened legacy items.
 */
private fun knownAnalysisSourceFieldsUnproven(
    result: ComponentAnalysisResult,
    normalized: NormalizedAnalysisResult,
): List<AiNoteKnownSource> =
    listOf(
        AiNoteKnownSource(
            id = null,
            module = "analysis",
            text = if (normalized.source == AnalysisResultSource.DISPLAY) {
                analysisDisplayCopyText(normalized.displayTitle.orEmpty(), normalized.sections)
            } else {
                displayAnalysisValue(result.items)
            },
        ),
    )

private fun ComponentAnalysisDisplayField.isValidSourceField(): Boolean =
    label != null && value != null && valueType in setOf("text", "markdown")

internal fun terminalErrorMessageForState(
    topFailed: Boolean,
    outputErrorMessage: String?,
    topErrorMessage: String?,
): String? = if (outputErrorMessage != null) {
    outputErrorMessage
} else if (topFailed) {
    topErrorMessage
} else {
    null
}

/**
 * Renders the selected analysis tab into the detail page's shared analysis view, and gives the
 * labels, export text and AI-note sources of a tab's result.
 */
internal class AnalysisRenderer(
    private val activity: RecordingDetailV3Activity,
    private val binding: ActivityFigRecordingDetailBinding,
) {
    /**
     * Built lazily, on the first rendered row.
     */
    private val markdown by lazy { AnalysisMarkdownRenderer(activity) }

    /** A result's own title first, then the catalog label of a standard component, then the key itself. */
    fun labelForComponentKey(key: String, title: String?): String =
        title?.trim()?.takeIf { it.isNotBlank() }
            ?: AnalysisComponentCatalog.labelResForKey(key)?.let(activity::getString)
            ?: humanizeAnalysisField(key.removePrefix("custom:"))

    fun knownAiNoteSources(state: AnalysisTabState): List<AiNoteKnownSource> {
        val result = state.result ?: return emptyList()
        // A stored normalization is reused; otherwise one is built without expecting a result.
        return knownAnalysisSourceFields(state.componentKey, result, state.normalized ?: normalizeAnalysisResult(result, expectedResult = false))
    }

    /** The tab as plain text (title, then each section with its rows), or null before a result. */
    fun buildAnalysisExportText(state: AnalysisTabState): String? {
        // Only SUCCESS tabs export; every other status returns null.
        val normalized = (state.normalized ?: normalizeAnalysisResult(state.result, expectedResult = false)).takeIf { state.status == AnalysisStatus.SUCCESS } ?: return null
        return analysisDisplayCopyText(resolvedAnalysisTitle(normalized, state.fallbackLabel), normalized.sections)
    }

    fun renderAnalysisState(state: AnalysisTabState?) {
        val host = binding.recordingCustomTabView
        // The host is cleared first, so each call replaces the old content and a null state leaves
        // it empty.
        host.removeAllViews()
        state ?: return
        when (state.status) {
            AnalysisStatus.LOADING -> host.addView(text(activity.getString(R.string.fig_component_analysis_in_flight)))
            AnalysisStatus.FAILED -> host.addView(text(state.errorMessage ?: activity.getString(R.string.fig_component_analysis_failed)))
            AnalysisStatus.EMPTY -> Unit
            AnalysisStatus.SUCCESS -> {
                // A SUCCESS state without a stored normalization draws nothing.
                val normalized = state.normalized ?: return
                analysisDisplayCardTitle(normalized, state.label, state.fallbackLabel)?.let {
                    host.addView(text(it).apply { setTypeface(typeface, Typeface.BOLD) })
                }
                normalized.sections.forEach { section ->
                    if (section.title.isNotBlank()) host.addView(text(section.title).apply { setTypeface(typeface, Typeface.BOLD) })
                    section.rows.filter { it.value.isNotBlank() }.forEach { row ->
                        val body = if (row.label.isBlank()) row.value else "**${row.label}**: ${row.value}"
                        host.addView(TextView(activity).also { markdown.render(it, body) }, rowParams())
                    }
                }
            }
        }
    }

    private fun text(value: String) = TextView(activity).apply {
        text = value
        layoutParams = rowParams()
    }

    private fun rowParams() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        // 8dp is converted to pixels; at density 2.0 the bottom margin is 16px.
        bottomMargin = (8 * activity.resources.displayMetrics.density).toInt()
    }
}
