/*
 * Builds localized status text for voiceprint entries in contact lists and contact detail screens.
 * describe produces the base line of learned sources plus the latest date. describeWithSources
 * adds per-origin learning-state lines and a device hint. describeForContactDetail puts an
 * authorization line in front. describeRow prefixes a candidate label. All text comes from
 * resources through the passed Context, and a null result means there is nothing to show.
 */
package com.bravavio.aiows.android.voiceprint

import android.content.Context

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.memory.network.bean.VoiceprintEntryBean
import com.bravavio.aiows.android.memory.network.bean.VoiceprintLearningState
import com.bravavio.aiows.android.memory.network.bean.VoiceprintOrigin

/** Presentation helpers for enrollment / voiceprint entry rows. */
object VoiceprintEntryFormatter {

    /**
     * Joins the reading and meeting source labels with " + " and appends the most recent
     * enrollment or meeting date after " · ".
     */
    fun describe(context: Context, entry: VoiceprintEntryBean): String? {
        if (!entry.hasAny) return null
        // Defaults to 0 when there is no meeting, but the plural is only kept when hasMeeting is
        // true.
        val meetingCount = entry.meeting?.sourceCardCount ?: 0
        val parts = listOfNotNull(
            context.getString(R.string.voiceprint_source_reading).takeIf { entry.hasReading },
            AppLocaleResolver.quantityString(
                context,
                R.plurals.voiceprint_source_meetings,
                meetingCount,
                meetingCount
            ).takeIf { entry.hasMeeting }
        )
        val sourceText = parts.joinToString(" + ")

        // A meeting's last meeting time wins over its enrollment time.
        val meetingDate = entry.meeting
            ?.let { it.lastMeetingAt ?: it.enrolledAt }
        // The latest timestamp is chosen by string comparison. This matches chronological order
        // only when both values share the same ISO layout.
        val latestIso = listOfNotNull(
            entry.reading?.enrolledAt,
            meetingDate
        ).maxOrNull()

        val dateText = DateFormatter.formatIsoToDateOnly(latestIso)
        // When the formatter yields no date, the line is the source text alone.
        return if (dateText != null) "$sourceText · $dateText" else sourceText
    }

    /** Contact detail status: merged line, per-origin recognition states, and optional device hint. */
    fun describeWithSources(context: Context, entry: VoiceprintEntryBean): String? {
        val phoneState = entry.recognitionState(VoiceprintOrigin.MEETING_PHONE)
        val deviceState = entry.recognitionState(VoiceprintOrigin.MEETING_DEVICE)
        val merged = describe(context, entry)
        // Null only when there is no merged line and both phone and device origins are NONE.
        if (merged == null && phoneState == VoiceprintLearningState.NONE &&
            deviceState == VoiceprintLearningState.NONE
        ) {
            return null
        }
        // sourceLine never returns null, so once past the check, both origin lines are always
        // present, even when one is NONE.
        return listOfNotNull(
            merged,
            sourceLine(
                context,
                R.string.voiceprint_source_phone_meetings,
                phoneState
            ),
            sourceLine(
                context,
                R.string.voiceprint_source_device_meetings,
                deviceState
            ),
            context.getString(R.string.voiceprint_source_phone_only_hint).takeIf {
                entry.needsDeviceEnrollHint
            }
        ).joinToString("\n")
    }

    /**
     * Full contact-detail status:
     * - line 1: global / per-person authorization (omitted for self or an unknown setting)
     * - following lines: source summary
     */
    fun describeForContactDetail(
        context: Context,
        entry: VoiceprintEntryBean?,
        contactsRecognitionEnabled: Boolean?,
        isSelf: Boolean
    ): String? {
        // Null when there is no entry. In that case learningAuthorized below is also taken as
        // false.
        val sourceBlock = entry?.let { describeWithSources(context, it) }
        val authResId = authorizationLineRes(
            learningAuthorized = entry?.learningAuthorized == true,
            contactsRecognitionEnabled = contactsRecognitionEnabled,
            isSelf = isSelf
        )
        if (authResId != null) {
            // With an authorization line, a missing source block is replaced by the "none yet"
            // text, so at least two lines are shown.
            val authLine = context.getString(authResId)
            return listOfNotNull(
                authLine,
                sourceBlock ?: context.getString(R.string.voiceprint_source_none_yet)
            ).joinToString("\n")
        }
        // Without an authorization line, the source block is returned alone and may be null.
        return sourceBlock
    }

    /**
     * Branch order matters: self and an unknown setting show nothing, and a global off overrides
     * the per-person flag. For example, enabled=false with learningAuthorized=true gives the
     * globally-off text.
     */
    internal fun authorizationLineRes(
        learningAuthorized: Boolean,
        contactsRecognitionEnabled: Boolean?,
        isSelf: Boolean = false
    ): Int? = when {
        isSelf -> null
        contactsRecognitionEnabled == null -> null
        contactsRecognitionEnabled == false ->
            R.string.voiceprint_person_recognition_off_globally
        learningAuthorized -> R.string.voiceprint_person_authorized_on
        else -> R.string.voiceprint_person_authorized_off
    }

    private fun sourceLine(
        context: Context,
        labelRes: Int,
        state: VoiceprintLearningState
    ): String {
        // The when covers all three learning states, so every origin gets a status word.
        val status = context.getString(
            when (state) {
                VoiceprintLearningState.NONE -> R.string.voiceprint_source_not_learned
                VoiceprintLearningState.CANDIDATE -> R.string.voiceprint_source_candidate
                VoiceprintLearningState.STABLE -> R.string.voiceprint_source_recognizable
            }
        )
        return context.getString(
            R.string.voiceprint_source_line_fmt,
            context.getString(labelRes),
            status
        )
    }

    /** Compact list row line; prefixed with the candidate label unless meeting recognition is stable. */
    fun describeRow(context: Context, entry: VoiceprintEntryBean): String? {
        val base = describe(context, entry) ?: return null
        val meetingState = entry.recognitionState(VoiceprintOrigin.MEETING)
        // Only STABLE meeting recognition shows the plain line. NONE and CANDIDATE are both
        // prefixed with the candidate label, using the same format as the source lines.
        if (meetingState == VoiceprintLearningState.STABLE) {
            return base
        }
        return context.getString(
            R.string.voiceprint_source_line_fmt,
            context.getString(R.string.voiceprint_source_candidate),
            base
        )
    }
}
