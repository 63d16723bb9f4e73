/*
 * Turns one detail card into an ExportContent holding a title, summary, action items and
 * transcript. resolve picks the transcript from the in-memory segments first, then the database
 * cache, then the card payload. Segments from the cache or the payload get speaker labels from
 * speakerDisplayName, which uses the judgments built by judgmentsOf. Each action item becomes a
 * title, a checked flag and metadata lines for assignee, due date and priority. The title, and any
 * summary passed to prependDate, get a date from the same chain: meeting time, then creation time,
 * then the recording file name.
 */
package com.bravavio.aiows.android.trans.export

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.readingText
import com.bravavio.aiows.android.common.utils.DateFormatter
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.trans.speaker.SpeakerDisplayPolicy
import com.bravavio.aiows.android.trans.speaker.SpeakerJudgment
import com.bravavio.aiows.android.trans.speaker.toSpeakerJudgment
import com.bravavio.aiows.android.trans.view.detail.ActionItemAssigneeResolver

/**
 * 把一张详情卡的内容解析为 [ExportContent]：
 * - 转写：优先使用传入的内存转写；否则从 [TransDatabaseCache]
 *   （按 cardId 现查）；最后 fallback 到 [CardVo.payload.transcriptSegments]；
 * - 说话人显示走 [SpeakerDisplayPolicy]。
 */
internal object ExportContentResolver {

    private const val TAG = "ExportContentResolver"

    /**
     * [liveSegments]：内存转写；非空时优先使用。
     */
    suspend fun resolve(
        context: Context,
        card: CardVo,
        liveSegments: List<ExportTranscriptSegment> = emptyList()
    ): ExportContent {
        val info = card.payload.info
        // 懒初始化：仅在需要读取缓存或 payload 转写时才计算说话人判定。
        val speakerJudgments by lazy { judgmentsOf(card) }

        var segments = liveSegments
        // Each source is tried only when the one before it gives nothing, and a cache read that
        // fails also counts as nothing. So a card with no cached rows still exports the payload
        // transcript.
        if (segments.isEmpty()) {
            segments = readTranscriptFromCache(context, card.card_id, speakerJudgments)
            if (segments.isEmpty()) {
                segments = readTranscriptFromPayload(context, card, speakerJudgments)
            }
        }

        val content = ExportContent(
            title = documentTitle(context, card),
            summary = info.summary,
            actionItems = (info.actionItems.orEmpty()).map { ai ->
                var assignee = ActionItemAssigneeResolver.resolve(
                    item = ai,
                    people = info.speakers,
                    numberedPlaceholderFormat = context.getString(R.string.export_default_speaker_numbered),
                    unnamedSpeakerLabel = { id ->
                        context.getString(R.string.speaker_label_fmt, id.toString())
                    }
                )
                // The pending note is added only when an assignee was resolved, so an item with no
                // assignee never gets just the suffix.
                if (assignee != null && ActionItemAssigneeResolver.isPending(ai, info.speakers)) {
                    assignee += " · " + context.getString(R.string.speaker_pending_confirmation)
                }
                // listOfNotNull drops every missing or blank field, so an item with only a
                // priority gets one metadata line. The order is always assignee, due date,
                // priority.
                val lines = listOfNotNull(
                    assignee?.takeIf { it.isNotBlank() }
                        ?.let { context.getString(R.string.export_assignee, it) },
                    ai.dueDate?.takeIf { it.isNotBlank() }
                        ?.let { context.getString(R.string.export_due_date, it) },
                    ai.priority?.takeIf { it.isNotBlank() }
                        ?.let { context.getString(R.string.export_priority, it) }
                )
                // checked takes completed when it is set and falls back to done only when
                // completed is null.
                ExportActionItem(
                    title = ai.readingText(),
                    checked = ai.completed ?: ai.done,
                    metadata = lines
                )
            },
            transcript = segments
        )
        return content
    }

    /**
     * 按 [cardId] 读缓存的详情后解析导出内容。
     * 不携带内存转写：转写回退到 [TransDatabaseCache]，再回退到 payload。
     */
    suspend fun resolveByCardId(context: Context, cardId: String): ExportContent? {
        // Returns null when neither the cache nor the fetch gives a card, so callers must handle
        // an export with no content.
        val card = CardDetailCache.loadOrFetch(context, cardId) ?: return null
        return resolve(context, card)
    }

    fun documentTitle(context: Context, card: CardVo): String {
        // A blank or missing title is replaced by the generic recording title, so the date suffix
        // always has a base to attach to.
        val baseTitle = card.title.orEmpty().ifBlank {
            context.getString(R.string.fig_recording_title)
        }
        return titleWithMeetingTime(
            title = baseTitle,
            date = documentDate(card),
            dateTime = documentDateTime(card)
        )
    }

    /** 标题非空且尚未包含日期时，在标题后拼上「日期时间」（拿不到时用日期）。 */
    fun titleWithMeetingTime(
        title: String,
        date: String?,
        dateTime: String?
    ): String {
        // The check uses the date-only string. A title that already holds the date is returned
        // unchanged even if it lacks the time. Otherwise "Title" becomes "Title " plus the
        // date-time, or plus the date when the date-time is null.
        if (title.isBlank() || date == null || title.contains(date)) {
            return title
        }
        return "$title ${dateTime ?: date}"
    }

    /**
     * 在摘要文本前拼上 [documentDate]（仅日期）；摘要为空、无日期或已含该日期时不拼。
     */
    fun prependDate(card: CardVo?, base: String, separator: String): String {
        if (base.isBlank() || card == null) return base
        val date = documentDate(card)
        // For example, base "notes" and separator ": " give the date, then ": ", then "notes". A
        // base already holding that date is returned as is.
        return if (date == null || base.contains(date)) base else date + separator + base
    }

    /** 优先会议时间，缺省取创建时间，最后从文件名。 */
    fun documentDate(card: CardVo): String? {
        val info = card.payload.info
        // The first source that formats to non-null wins. If the meeting time cannot be formatted,
        // creation time is tried, and the file name is parsed to epoch milliseconds only as the
        // last resort.
        return DateFormatter.formatEpochToDateOnly(info.meetingTime)
            ?: DateFormatter.formatIsoToDateOnly(card.created_at)
            ?: DateFormatter.formatEpochToDateOnly(
                DateFormatter.parseFileNameToEpochMs(info.audioRef?.recordingAudioFileName)
            )
    }

    /** 导出文档标题后缀的日期时间：优先会议时间，缺省取创建时间，最后从文件名。 */
    fun documentDateTime(card: CardVo): String? {
        val info = card.payload.info
        // Same source order as documentDate, but the formatters keep the time of day for the title
        // suffix.
        return DateFormatter.formatEpochToDateTime(info.meetingTime)
            ?: DateFormatter.formatIsoToDateTime(card.created_at)
            ?: DateFormatter.formatEpochToDateTime(
                DateFormatter.parseFileNameToEpochMs(info.audioRef?.recordingAudioFileName)
            )
    }

    fun labels(context: Context) = ExportLabels(
        summary = context.getString(R.string.export_section_summary),
        actionItems = context.getString(R.string.export_section_action_items),
        transcript = context.getString(R.string.export_section_transcript)
    )

    /**
     * 解析说话人显示名：有 ID 时为「说话人X」；ID 为 null 或空白 → 通用兜底；待确认时追加提示。
     */
    fun speakerDisplayName(
        context: Context,
        name: String?,
        speakerId: String?,
        judgments: Map<String, SpeakerJudgment>
    ): String {
        // A blank ID is treated like a missing one, so the fallback uses the unnumbered default
        // label instead of a numbered one with an empty number.
        val id = speakerId?.takeIf { it.isNotBlank() }
        val display = SpeakerDisplayPolicy.resolveSpeaker(
            speakerId = id,
            paragraphName = name,
            identities = judgments,
            numberedPlaceholderFormat = context.getString(R.string.export_default_speaker_numbered),
            placeholderFallback = {
                if (id != null) {
                    context.getString(R.string.export_default_speaker_numbered, id)
                } else {
                    context.getString(R.string.export_default_speaker)
                }
            }
        )
        // Pending speakers get the same " · " plus confirmation suffix that resolve adds to
        // pending action item assignees.
        return if (display.badge.isPending) {
            display.label + " · " + context.getString(R.string.speaker_pending_confirmation)
        } else {
            display.label
        }
    }

    fun judgmentsOf(card: CardVo?): Map<String, SpeakerJudgment> {
        // Speakers without a non-blank ID are skipped. If two speakers share an ID, toMap keeps
        // the later one.
        return (card?.payload?.info?.speakers.orEmpty())
            .mapNotNull { p ->
                val id = p.speakerId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                id to p.toSpeakerJudgment()
            }
            .toMap()
    }

    private suspend fun readTranscriptFromCache(
        context: Context,
        cardId: String,
        judgments: Map<String, SpeakerJudgment>
    ): List<ExportTranscriptSegment> {
        // A blank card ID skips the database query entirely and yields an empty list.
        if (cardId.isBlank()) return emptyList()
        return try {
            // Only rows explicitly marked not final are dropped; rows whose flag is null are kept.
            // Rows with no begin time sort as 0, so they come first and export with start 0.
            TransDatabaseCache.getInstance(context)
                .getCardList(cardId, cardId)
                .filter { it.isFinal != false }
                .sortedBy { it.beginTime ?: 0L }
                .map { entity ->
                    ExportTranscriptSegment(
                        startMs = entity.beginTime ?: 0L,
                        speaker = speakerDisplayName(context, entity.speakerName, entity.speaker, judgments),
                        text = entity.content.orEmpty()
                    )
                }
        } catch (e: Exception) {
            // Any exception is logged and becomes an empty list, which makes resolve fall through
            // to the payload transcript.
            Log.w(TAG, "readTranscriptFromCache failed: $cardId", e)
            emptyList()
        }
    }

    private fun readTranscriptFromPayload(
        context: Context,
        card: CardVo,
        judgments: Map<String, SpeakerJudgment>
    ): List<ExportTranscriptSegment> {
        // The payload transcript is sorted by begin time. sortedBy is stable, so segments with
        // equal times keep their payload order.
        return card.payload.transcriptSegments
            .orEmpty()
            .sortedBy { it.beginTime }
            .map { seg ->
                ExportTranscriptSegment(
                    startMs = seg.beginTime,
                    speaker = speakerDisplayName(context, seg.speakerName, seg.speaker, judgments),
                    text = seg.content
                )
            }
    }
}

internal fun ExportContent.hasContent(kind: ExportContentKind): Boolean = when (kind) {
    ExportContentKind.TRANSCRIPT -> transcript.any { it.text.isNotBlank() }
    // Summary counts as present when the summary text is non-blank or any action item has a
    // non-blank title.
    ExportContentKind.SUMMARY -> !summary.isNullOrBlank() ||
        actionItems.any { it.title.isNotBlank() }
    // A null analysis makes the body null, which isNullOrBlank treats as blank, so the result is
    // false.
    ExportContentKind.ANALYSIS -> !analysis?.body.isNullOrBlank()
}
