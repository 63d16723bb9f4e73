/*
 * Locates a summary-field search hit inside a note card. from() builds it from a RecordingHitBean
 * or returns null. sourceText() and matches() then look for a card source with the same id, module
 * and text version, so the hit stops matching once that text changes.
 */
package com.bravavio.aiows.android.home.search

import com.bravavio.aiows.android.ainote.AiNoteKnownSource
import com.bravavio.aiows.android.ainote.AiNoteReadScope
import com.bravavio.aiows.android.ainote.aiNoteKnownCardSources
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingHitBean
import com.bravavio.aiows.android.trans.translation.TranslationTextVersion
import com.bravavio.aiows.android.trans.view.detail.ActionItemAssigneeResolver
import com.bravavio.aiows.android.trans.view.detail.SpeakerInsightPolicy

/**
 * For analysisKey, nodeId "analysis:risk:2:field:0" yields "risk"; (.+) is greedy, so a key may
 * contain colons.
 */
data class NoteSearchTarget(val nodeId: String, val module: String, val query: String, val excerpt: String, val sourceVersion: String, val original: Boolean) : java.io.Serializable {
    /** Analysis key extracted from ids of the form `analysis:<key>:<n>:title` or `analysis:<key>:<n>:field:<m>`. */
    val analysisKey: String?
        get() = Regex("^analysis:(.+):[0-9]+:(?:title|field:[0-9]+)$").matchEntire(nodeId)?.groupValues?.get(1)

    /**
     * Replaces the first "insight-role:" with "insight:", so "insight-role:3" becomes "insight:3";
     * other ids are returned unchanged.
     */
    val rowAnchor: String
        get() = nodeId.replaceFirst("insight-role:", "insight:")

    /** Index of the action item whose assignee role maps to this node, or null when none does. */
    internal fun assigneeTaskIndex(card: CardVo): Int? {
        if (!nodeId.startsWith("insight-role:")) return null
        val index = card.payload.info?.actionItems?.indexOfFirst { item ->
            ActionItemAssigneeResolver.roleTranslation(item, card.payload.info?.speakers)?.first == nodeId
        } ?: return null
        // indexOfFirst gives -1 when no item matches, and that becomes null, as missing info or
        // action items do.
        return index.takeIf { it >= 0 }
    }

    /** Text of the known source matching this target's id, module and version, including speaker roles. */
    internal fun sourceText(card: CardVo, analysisSources: List<AiNoteKnownSource> = emptyList()): String? {
        // A mutable copy lets speaker roles and caller-supplied analysis sources be appended.
        val sources = aiNoteKnownCardSources(card, AiNoteReadScope.Kind.NOTE_READ).toMutableList()
        card.payload.info?.speakers.orEmpty().forEachIndexed { index, speaker ->
            val id = "insight-role:" + SpeakerInsightPolicy.aiNoteTranslationIdentity(speaker, index)
            // roleDisplay and role are both added under one id, so either text can match.
            listOfNotNull(speaker.roleDisplay, speaker.role).forEach { text ->
                sources.add(AiNoteKnownSource(id, "analysis", text))
            }
        }
        sources.addAll(analysisSources)
        // The first match wins; the version is recomputed from the current text.
        return sources.firstOrNull {
            it.id == nodeId && it.module == module && TranslationTextVersion.of(it.text) == sourceVersion
        }?.text
    }

    internal fun matches(card: CardVo, analysisSources: List<AiNoteKnownSource> = emptyList()): Boolean =
        sourceText(card, analysisSources) != null

    /**
     * Returns null unless the field is summary, the query isn't blank, and the node id, an allowed
     * module, a snippet (matchSnippet, else snippet) and a version are present; a null
     * matchIsOriginal counts as false.
     */
    companion object { fun from(hit: RecordingHitBean, query: String): NoteSearchTarget? { if (hit.matchField != "summary" || query.isBlank()) return null; return NoteSearchTarget(hit.matchNodeId?.takeIf { it.isNotBlank() } ?: return null, hit.matchModule?.takeIf { it in setOf("summary", "tasks", "analysis") } ?: return null, query, (hit.matchSnippet ?: hit.snippet)?.takeIf { it.isNotBlank() } ?: return null, hit.matchSourceVersion?.takeIf { it.isNotBlank() } ?: return null, hit.matchIsOriginal == true) } } }
