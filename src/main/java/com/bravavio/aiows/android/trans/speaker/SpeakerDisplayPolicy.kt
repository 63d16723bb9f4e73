package com.bravavio.aiows.android.trans.speaker

import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Render-only presentation policy for speaker labels. It changes none of the persisted/transport
 * data; the same source+name+role data renders consistently.
 */
object SpeakerDisplayPolicy {

    private const val LOW = "low"
    private const val MANUAL = "manual"
    private const val VOICEPRINT = "voiceprint"

    /**
     * Labels of the segments whose trimmed speaker key was not seen before, in order. A segment
     * without a key always counts as a new speaker.
     */
    fun distinctSegmentLabels(segments: List<Pair<String?, String?>>): List<String> {
        val seen = mutableSetOf<Pair<String?, Int?>>()
        val out = mutableListOf<String>()
        for ((index, pair) in segments.withIndex()) {
            val (fallbackSpeakerId, speakerId) = pair
            val key = fallbackSpeakerId?.trim()?.takeIf { it.isNotEmpty() }
            // A null key pairs with its index so each keyless segment is unique; keyed segments
            // pair with null so repeats of the same key collide.
            val isNewSpeakerKey = seen.add(key to (if (key == null) index else null))
            // A segment with a repeated key, or with no speakerId, adds no label, so the output
            // can be shorter than the input.
            val label = speakerId?.takeIf { isNewSpeakerKey }
            if (label != null) out.add(label)
        }
        return out
    }

    fun resolveSpeaker(
        speakerId: String?,
        paragraphName: String?,
        identities: Map<String, SpeakerJudgment>,
        numberedPlaceholderFormat: String? = null,
        placeholderFallback: () -> String,
    ): SpeakerDisplay {
        // Trims the id before lookup; a null or unmatched id leaves judgment null and falls back
        // to the paragraph name.
        val judgment = identities[speakerId?.trim()]
        return resolve(
            displayName = judgment?.name ?: paragraphName,
            judgment = judgment,
            numberedPlaceholderFormat = numberedPlaceholderFormat,
            placeholderFallback = placeholderFallback,
        )
    }

    /**
     * Resolve the render display for one speaker.
     *
     * @param displayName the speaker's display name (`identity.name`), if any.
     * @param judgment the LLM judgment for the speaker; its `role` drives the role label.
     * @param numberedPlaceholderFormat format applied to the number of a generated numbered alias.
     * @param placeholderFallback the localized "speaker" placeholder, e.g. "发言人 1".
     */
    fun resolve(
        displayName: String?,
        judgment: SpeakerJudgment?,
        numberedPlaceholderFormat: String? = null,
        placeholderFallback: () -> String,
    ): SpeakerDisplay {
        // A current self label outranks any other name.
        val inferredSelf = judgment?.currentSelfLabel?.trim()?.takeIf { it.isNotEmpty() }
        // Name precedence: current self label, then the given display name, then the judgment's
        // own name; blanks are skipped at each step.
        val rawName = inferredSelf ?: displayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: judgment?.name?.trim()?.takeIf { it.isNotEmpty() }
        // A placeholder-shaped name stays in rawName for the placeholder path but is not shown as
        // a real name.
        val meaningfulName = rawName?.takeUnless(::isPlaceholderName)
        val hasSubstantiveName = meaningfulName != null
        if (judgment == null) {
            if (meaningfulName != null) {
                return SpeakerDisplay(meaningfulName, SpeakerBadge.NONE, SpeakerLabelSource.NAME)
            }
            return placeholderDisplay(
                name = rawName,
                namedMeaningfully = hasSubstantiveName,
                knownGeneratedSource = false,
                numberedPlaceholderFormat = numberedPlaceholderFormat,
                placeholderFallback = placeholderFallback,
            )
        }

        val role = judgment.role?.trim()?.takeIf { it.isNotEmpty() }
        // Source, role source and confidence compare trimmed and lowercased, so "Manual " still
        // counts as manual.
        val confirmed = judgment.source?.trim()?.lowercase() == MANUAL
        val roleConfirmed = judgment.roleSource?.trim()?.lowercase() == MANUAL
        val pending = judgment.nameConfidence?.trim()?.lowercase() == LOW
        val aiRolished = judgment.source?.trim()?.lowercase() == VOICEPRINT
        val renderedBadge = if (aiRolished) SpeakerBadge.VOICEPRINT else SpeakerBadge.AI
        // A manually confirmed name is shown as is, even if it looks like a placeholder; only the
        // label source reports which it is.
        if (confirmed && rawName != null) {
            return SpeakerDisplay(
                rawName,
                SpeakerBadge.NONE,
                if (hasSubstantiveName) SpeakerLabelSource.NAME else SpeakerLabelSource.PLACEHOLDER,
            )
        }
        // A manually confirmed role outranks an AI name, unless a current self label exists.
        if (inferredSelf == null && roleConfirmed && role != null) {
            return SpeakerDisplay(role, SpeakerBadge.NONE, SpeakerLabelSource.ROLE)
        }

        if (meaningfulName != null) {
            // Low confidence turns the badge into its pending form, keeping the voiceprint
            // distinction.
            val pendingBadge = if (pending) {
                if (aiRolished) SpeakerBadge.PENDING_VOICEPRINT else SpeakerBadge.PENDING
            } else {
                renderedBadge
            }
            return SpeakerDisplay(meaningfulName, pendingBadge, SpeakerLabelSource.NAME)
        }
        if (role != null) {
            // An unconfirmed role prefers its roleDisplay text and always carries the AI badge.
            val renderedRole = judgment.roleDisplay?.trim()?.takeIf { it.isNotEmpty() } ?: role
            return SpeakerDisplay(renderedRole, SpeakerBadge.AI, SpeakerLabelSource.ROLE)
        }

        return placeholderDisplay(
            name = rawName,
            namedMeaningfully = hasSubstantiveName,
            knownGeneratedSource = judgment.source?.trim()?.lowercase()
                in setOf("llm", "voiceprint"),
            numberedPlaceholderFormat = numberedPlaceholderFormat,
            placeholderFallback = placeholderFallback,
        )
    }

    private fun placeholderDisplay(
        name: String?,
        namedMeaningfully: Boolean,
        knownGeneratedSource: Boolean,
        numberedPlaceholderFormat: String?,
        placeholderFallback: () -> String,
    ): SpeakerDisplay {
        // Number comes from a "说话人 N"/"Speaker N" alias or from an all-digit name, e.g. "Speaker
        // 3" gives "3"; anything else gives null.
        val number = name?.let {
            NUMBERED_PLACEHOLDER.matchEntire(it)?.groupValues?.get(1)
                ?: it.takeIf { digits -> digits.isNotEmpty() && digits.all(Char::isDigit) }
        }
        val value = when {
            // A meaningful name only reaches here with no judgment present; it still renders the
            // fallback placeholder.
            name == null || namedMeaningfully -> placeholderFallback()
            // Known generated numbered aliases render through the supplied format, independent of
            // the UI's current locale.
            knownGeneratedSource && number != null && numberedPlaceholderFormat != null ->
                String.format(Locale.ROOT, numberedPlaceholderFormat, number)
            // Other known generated aliases render generically; without a format only digit-only
            // aliases do.
            knownGeneratedSource && (numberedPlaceholderFormat != null || name.all(Char::isDigit)) ->
                placeholderFallback()
            else -> name
        }
        // Every placeholder path renders with no badge.
        return SpeakerDisplay(value, SpeakerBadge.NONE, SpeakerLabelSource.PLACEHOLDER)
    }

    /** True when `raw` is one of the neutral placeholder shapes and carries no real fact. */
    fun isPlaceholderName(raw: String?): Boolean {
        val name = raw?.trim().orEmpty()
        // Null, empty and whitespace-only names all count as placeholders.
        if (name.isEmpty()) return true
        // Exact match against the trimmed, case-preserved name.
        if (name in BARE_PLACEHOLDER_WORDS) return true
        val lower = name.lowercase()
        if (lower in UNINFORMATIVE_WORDS) return true
        return PLACEHOLDER_PATTERN.matches(lower)
    }

    /**
     * matchEntire is used, so the whole name must be the alias; "Speaker 3 notes" does not match.
     */
    private val NUMBERED_PLACEHOLDER = Regex("(?:说话人|Speaker)\\s*([0-9]+)", RegexOption.IGNORE_CASE)

    // Bare default-label words.
    private val BARE_PLACEHOLDER_WORDS = setOf("未识别说话人", "会议记录", "参会者", "说话人")

    // Uninformative tokens, fully matched against the trimmed, lowercased name.
    private val UNINFORMATIVE_WORDS = setOf(
        "未明确姓名", "未明确", "姓名未明确", "未知姓名", "未知", "未知名",
        "未识别", "未具名", "未透露姓名", "不详", "无", "暂无", "未提及",
        "未指定",
        "unknown", "unnamed", "unidentified", "n/a", "none",
    )

    // Placeholder/diarization tokens, fully matched against a lowercased trimmed value.
    private val PLACEHOLDER_PATTERN = Regex(
        "^(?:" +
            "\\d+" +
            "|speaker|speaker[\\s_-]*\\d+|spk[\\s_-]*\\d+" +
            "|user" +
            "|参会者[\\s_-]*\\d+" +
            "|说话人[\\s_-]*\\d+" +
            "|参与者[\\s_-]*\\d+" +
            "|参会者[\\s_-]*(?:speaker|spk)[\\s_-]*\\d+" +
            ")$",
    )
}
