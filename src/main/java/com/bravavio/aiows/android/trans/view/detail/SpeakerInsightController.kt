/*
 * Builds one row for each speaker presentation in the insight list, showing name, role, badge,
 * avatar and a summary that collapses to a few lines. bindSpeakerInsights rebuilds every row from
 * a card and passes names, roles and summaries through aiNoteController.namedText. When
 * translation is showing, it also pairs each summary with its translation. expandedRowIds outlives
 * rebinds, so rows the user opened stay open. rowIdsByNode maps each row's summary node id, which
 * is also stored as the view tag, to its row id, so revealSearchMatch can expand a matched row and
 * remember it.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.showSafe
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.palette.ContactColorStore
import com.bravavio.aiows.android.common.palette.PersonColorPalette
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.memory.network.AboutYouCache
import com.bravavio.aiows.android.memory.view.InitialAvatarDrawable
import com.bravavio.aiows.android.memory.view.PersonDetailSheet
import com.bravavio.aiows.android.trans.speaker.SpeakerBadgeChip
import com.bravavio.aiows.android.trans.speaker.peopleWithConfirmedSelfLabels
import com.bravavio.aiows.android.trans.translation.TranslationReadingBlocks
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity

/**
 * Renders the speaker insight rows and keeps their expanded state.
 */
internal class SpeakerInsightController(
    private val activity: RecordingDetailV3Activity,
    private val binding: ActivityFigRecordingDetailBinding,
) {

    /**
     * Row ids the user has expanded. Nothing here clears it, so expansion is remembered by id for
     * the controller's lifetime.
     */
    private val expandedRowIds = mutableSetOf<String>()
    /**
     * Maps summary node id to row id. It is cleared and refilled on every bind, and only rows with
     * a non-null summary node id get an entry.
     */
    private val rowIdsByNode = mutableMapOf<String, String>()

    fun bindSpeakerInsights(card: CardVo?, showShimmer: Boolean) {
        // While the shimmer shows, no rows are built, and the empty list hides the whole card.
        val insights = if (showShimmer) {
            emptyList()
        } else {
            SpeakerInsightPolicy.presentations(
                people = card.peopleWithConfirmedSelfLabels(),
                fallbackName = activity.getString(R.string.speaker_label_default),
                selfContactId = AboutYouCache.get()?.contactId,
                numberedPlaceholderFormat = activity.getString(R.string.export_default_speaker_numbered),
            )
        }
        binding.recordingSpeakerInsightCard.isVisible = insights.isNotEmpty()
        // Old rows and their mappings are dropped before the rebuild, so a stale tag cannot
        // resolve to a removed row.
        binding.recordingSpeakerInsightList.removeAllViews()
        rowIdsByNode.clear()
        if (insights.isEmpty()) return

        val inflater = LayoutInflater.from(activity)
        insights.forEachIndexed { index, source ->
            val insight = if (source.nameUsesRole) {
                activity.aiNoteController.namedText(
                    source.roleTranslationNodeId,
                    source.name,
                )
            } else {
                source.name
            }.let {
                source.copy(
                    name = it,
                    role = source.role?.let { role ->
                        activity.aiNoteController.namedText(
                            source.roleTranslationNodeId,
                            role,
                        )
                    },
                )
            }
            // Only the row at index 0 is built without a divider.
            binding.recordingSpeakerInsightList.addView(
                buildRow(inflater, binding.recordingSpeakerInsightList, insight, index == 0),
            )
        }
    }

    private fun buildRow(
        inflater: LayoutInflater,
        host: LinearLayout,
        insight: SpeakerInsightPresentation,
        isFirst: Boolean,
    ): View {
        val row = inflater.inflate(R.layout.item_fig_speaker_insight, host, false)
        // The tag carries the summary node id, so revealSearchMatch can recover the row id from
        // the view alone.
        row.tag = insight.summaryTranslationNodeId
        insight.summaryTranslationNodeId?.let { rowIdsByNode[it] = insight.id }
        row.findViewById<View>(R.id.speakerInsightDivider).isVisible = !isFirst
        row.findViewById<TextView>(R.id.speakerInsightName).text = insight.name
        val badgeView = row.findViewById<TextView>(R.id.speakerInsightAiBadge)
        SpeakerBadgeChip.bind(badgeView, insight.badge)
        row.findViewById<TextView>(R.id.speakerInsightRole).apply {
            text = insight.role ?: ""
            isVisible = !insight.role.isNullOrBlank()
        }
        val avatar = row.findViewById<ImageView>(R.id.speakerInsightAvatar)
        avatar.setImageDrawable(avatarFor(insight))
        val identity = row.findViewById<View>(R.id.speakerInsightIdentity)
        val chevron = row.findViewById<View>(R.id.speakerInsightChevron)
        chevron.isVisible = insight.openable
        SpeakerInsightIdentityLayout.bind(row)

        // A contact id counts only for openable rows, the same condition that shows the chevron.
        val contactCardId = insight.contactCardId.takeIf { insight.openable }
        if (insight.badge.isPending) {
            // Pending rows open the speaker editor; other rows open the contact card when one is available.
            listOf(identity, avatar).forEach { target ->
                target.isClickable = true
                target.setOnClickListener {
                    // A pending row with no speakerId falls back to the batch editor instead of a
                    // single-speaker editor.
                    insight.speakerId?.let(activity.transcriptController::showSpeakerEditor)
                        ?: activity.transcriptController.showEditSpeakersSheet()
                }
            }
        } else if (contactCardId == null) {
            // With nothing to open, the row drops its click handling and any layout background, so
            // it shows no press feedback.
            listOf(identity, avatar).forEach { target ->
                target.isClickable = false
                target.background = null
                target.setOnClickListener(null)
            }
        } else {
            listOf(identity, avatar).forEach { target ->
                target.isClickable = true
                target.setOnClickListener { openContact(contactCardId, insight.name) }
            }
        }

        val summary = row.findViewById<TextView>(R.id.speakerInsightSummary)
        val expand = row.findViewById<TextView>(R.id.speakerInsightExpand)
        // A dedicated translation source, when present, takes precedence over the plain summary.
        val summarySource = insight.summaryTranslationSource ?: insight.summary
        val baseSummary = activity.aiNoteController.namedText(
            insight.summaryTranslationNodeId,
            summarySource,
        )
        // If namedText leaves the preferred source unchanged, namedText is tried again on the
        // plain summary. Otherwise the changed text is kept. With no translation source, both
        // calls get the same input.
        val sourceSummary = if (baseSummary == summarySource) {
            activity.aiNoteController.namedText(
                insight.summaryTranslationNodeId,
                insight.summary,
            )
        } else {
            baseSummary
        }
        summary.text = sourceSummary
        // A translation is requested only while the translation view is visible. It is keyed
        // "analysis" and looked up with the raw summary, not the named text.
        TranslationReadingBlocks.bind(
            summary,
            sourceSummary,
            if (activity.translationController.visible) {
                activity.translationController.translation("analysis", insight.summary)
            } else {
                null
            },
        )
        // Restores the state the user chose on an earlier bind, keyed by row id.
        applyExpansion(
            summary,
            expand,
            expanded = insight.id in expandedRowIds,
        )
        val toggleExpansion = View.OnClickListener {
            // Taps count only while the link is visible: always when expanded, and when collapsed
            // only if the text was clipped. A short summary ignores taps.
            if (expand.visibility == View.VISIBLE) {
                val expanded = insight.id !in expandedRowIds
                if (expanded) expandedRowIds += insight.id else expandedRowIds -= insight.id
                applyExpansion(summary, expand, expanded)
            }
        }
        summary.setOnClickListener(toggleExpansion)
        expand.setOnClickListener(toggleExpansion)
        return row
    }

    fun revealSearchMatch(row: View) {
        // Returns quietly if the view is not an insight row.
        val summary = row.findViewById<TextView>(R.id.speakerInsightSummary) ?: return
        val expand = row.findViewById<TextView>(R.id.speakerInsightExpand) ?: return
        val nodeId = row.tag as? String
        // A null or unmapped tag still expands the view but records nothing, so the next bind
        // collapses it again.
        rowIdsByNode[nodeId]?.let { expandedRowIds += it }
        applyExpansion(summary, expand, expanded = true)
    }

    private fun applyExpansion(summary: TextView, expand: TextView, expanded: Boolean) {
        // Collapsed means three lines with an ellipsis at the end.
        summary.maxLines = if (expanded) Int.MAX_VALUE else COLLAPSED_LINES
        summary.ellipsize = if (expanded) null else TextUtils.TruncateAt.END
        expand.setText(
            if (expanded) R.string.fig_speaker_insight_show_less
            else R.string.fig_speaker_insight_show_more,
        )
        // Expanded text always offers "show less".
        if (expanded) {
            expand.isVisible = true
            summary.isClickable = true
        } else {
            expand.isVisible = false
            summary.isClickable = false
            // The text layout exists only after a layout pass, hence the post; if it is still
            // null, the link stays hidden. Example: a five-line summary clamped to three has
            // ellipsized characters on line three, so "show more" appears.
            summary.post {
                val layout = summary.layout ?: return@post
                val clipped =
                    layout.lineCount > 0 && layout.getEllipsisCount(layout.lineCount - 1) > 0
                expand.isVisible = clipped
                summary.isClickable = clipped
            }
        }
    }

    private fun avatarFor(insight: SpeakerInsightPresentation): InitialAvatarDrawable {
        // Yields -1 when there is no contact id or the lookup gives null, and any negative index
        // falls back to the drawable's default color.
        val index = insight.contactCardId
            ?.let { ContactColorStore.lookup(activity, it) }
            ?: -1
        return if (index >= 0) {
            InitialAvatarDrawable(insight.name, PersonColorPalette.colorAt(index))
        } else {
            InitialAvatarDrawable(insight.name)
        }
    }

    private fun openContact(contactCardId: String, name: String) {
        PersonDetailSheet.newInstance(contactCardId, name, "", "", null, 1, false)
            .showSafe(activity.supportFragmentManager, "PersonDetailSheet")
    }

    private companion object {
        const val COLLAPSED_LINES = 3
    }
}
