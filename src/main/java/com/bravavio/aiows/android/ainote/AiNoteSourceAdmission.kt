/*
 * Decides whether an AI note view still fits a card's current source texts by comparing the view's
 * node ids, modules and source versions with the known sources collected from the card.
 * sourceIdentityAdmission checks identity and versions only. sourceAdmission adds content
 * readability checks on top of it. replyDisposition combines the identity result with the reply
 * status. provenAnalysisBase builds a ready-only view from the non-analysis sources plus the
 * analysis groups that still match. aiNoteKnownCardSources produces the known-source lists these
 * functions take.
 */
package com.bravavio.aiows.android.ainote

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.readingText
import com.bravavio.aiows.android.trans.translation.TranslationTextVersion
import com.bravavio.aiows.android.trans.view.detail.ActionItemAssigneeResolver
import com.bravavio.aiows.android.trans.view.detail.SpeakerInsightPolicy
import kotlin.text.Regex

/**
 * CHANGED means a node records an outdated version or an analysis group's node set differs;
 * UNAVAILABLE covers every case that cannot be decided either way.
 */
internal enum class AiNoteSourceAdmission {MATCHED,CHANGED,UNAVAILABLE}


/**
 * Group 1 keeps everything before the numeric index, so "analysis:s:3:title" and
 * "analysis:s:4:field:2" share the prefix "analysis:s:".
 */
private val analysisNodeId =
    Regex("^(analysis:.+:)[0-9]+:(title|field:[0-9]+)$")

/**
 * Null ids and ids that do not match the whole pattern give null.
 */
internal fun analysisPrefix(id: String?): String? =
    id?.let(analysisNodeId::matchEntire)?.groupValues?.get(1)

internal fun AiNoteView.provesSources(
    known: List<AiNoteKnownSource>,
): Boolean = sourceAdmission(known) == AiNoteSourceAdmission.MATCHED

internal fun AiNoteView.sourceIdentityAdmission(
    known: List<AiNoteKnownSource>,
): AiNoteSourceAdmission {
    // With no known sources nothing can be proved.
    if (known.isEmpty()) return AiNoteSourceAdmission.UNAVAILABLE
    // Job nodes take precedence over sourceNodes; with neither, identity cannot be checked.
    val nodes = job?.nodes?.map {
        AiNoteSourceNode(
            it.id,
            it.module,
            it.sourceVersion,
        )
    } ?: sourceNodes ?: return AiNoteSourceAdmission.UNAVAILABLE
    if (
        nodes.any {
            // Blank ids or versions, unexpected modules or duplicate ids make node identity
            // ambiguous.
            it.id.isNullOrBlank() ||
                it.module !in setOf("summary", "tasks", "analysis") ||
                it.sourceVersion.isNullOrBlank()
        } ||
        nodes.map { it.id }.distinct().size != nodes.size
    ) {
        return AiNoteSourceAdmission.UNAVAILABLE
    }
    if (
        known.any { source ->
            val id = source.id
            // Only sources with an id can report a change: a node with the same id and module but
            // a version other than TranslationTextVersion of the current text.
            id != null &&
                nodes.any { node ->
                    node.id == id &&
                        node.module == source.module &&
                        node.sourceVersion !=
                        TranslationTextVersion.of(source.text)
                }
        }
    ) return AiNoteSourceAdmission.CHANGED
    // For example, known ids "analysis:s:0:title" and "analysis:s:1:title" group under
    // "analysis:s:".
    val snapshotAnalyses = known
        .mapNotNull { source -> analysisPrefix(source.id)?.let { it to source.id } }
        .groupBy({ it.first }, { it.second })
    if (snapshotAnalyses.isNotEmpty()) {
        val currentAnalyses = snapshotAnalyses.keys.associateWith { prefix ->
            nodes.mapNotNull { node -> node.id.takeIf { analysisPrefix(it) == prefix } }
        }
        // An extra or missing node within a known analysis group counts as a change, even when
        // every version matches.
        if (currentAnalyses.any { (prefix, ids) -> ids.toSet() != snapshotAnalyses.getValue(prefix).toSet() }) {
            return AiNoteSourceAdmission.CHANGED
        }
    }
    return if (
        known.all { source ->
            val id = source.id
            // A single known source without an id makes the result UNAVAILABLE rather than
            // MATCHED.
            id != null &&
                nodes.any { node ->
                    node.id == id &&
                        node.module == source.module &&
                        node.sourceVersion ==
                        TranslationTextVersion.of(source.text)
                }
        }
    ) {
        AiNoteSourceAdmission.MATCHED
    } else {
        AiNoteSourceAdmission.UNAVAILABLE
    }
}

internal fun AiNoteView.sourceAdmission(
    known: List<AiNoteKnownSource>,
): AiNoteSourceAdmission {
    if (!hasReadableNodes) {
        return AiNoteSourceAdmission.UNAVAILABLE
    }
    val admission = sourceIdentityAdmission(known)
    // CHANGED passes through unchanged, so callers can tell it apart from unreadable content.
    if (admission != AiNoteSourceAdmission.MATCHED) return admission
    // Views without a job are admitted on identity alone.
    if (job != null) {
        val contentsAreReadable = known.all { source ->
            when {
                source.id == null -> false
                // Analysis sources also pass while an analysis update is pending.
                source.id.startsWith("analysis:") ->
                    hasAnalysisUpdate ||
                        text("analysis", source.text) != null

                // Task text is resolved by ordinal within the tasks module.
                source.id.startsWith("task:") ->
                    text("tasks", source.text, source.ordinal) != null

                else -> named(source.id, source.text) != null
            }
        }
        if (!contentsAreReadable) return AiNoteSourceAdmission.UNAVAILABLE
    }
    return AiNoteSourceAdmission.MATCHED
}

/**
 * Sources with a null id are kept.
 */
internal fun List<AiNoteKnownSource>.withoutComponentAnalyses() =
    filterNot { it.id?.startsWith("analysis:") == true }

/**
 * The last element of source is dropped together with the analysis sources.
 */
internal fun AiNoteReadScope.analysisBaseIdentity() = copy(
    source = source.dropLast(1),
    knownSources = knownSources.withoutComponentAnalyses(),
)

internal fun AiNoteView.provenAnalysisBase(
    known: List<AiNoteKnownSource>,
): AiNoteView? {
    val snapshot = known.withoutComponentAnalyses()
    // The non-analysis sources must be fully matched before any analysis group is considered.
    if (!hasReadableNodes || snapshot.isEmpty() || !provesSources(snapshot)) {
        return null
    }
    val activeJob = job ?: return null
    val currentKnown = known
        .filter { analysisPrefix(it.id) != null }
        .groupBy { analysisPrefix(it.id) }
        .mapNotNull { (prefix, sources) ->
            prefix.takeIf {
                // An analysis prefix survives only when its own sources match by identity and
                // every one of them resolves by name.
                sourceIdentityAdmission(sources) == AiNoteSourceAdmission.MATCHED &&
                    sources.all { source -> source.id?.let { named(it, source.text) } != null }
            }
        }
        .toSet()
    // Keeps ready nodes that are either outside analysis or belong to a surviving analysis prefix.
    val nodes = activeJob.nodes.filter { node ->
        node.status == "ready" &&
            (!node.id.startsWith("analysis:") ||
                analysisPrefix(node.id) in currentKnown)
    }
    // Every kept node is ready, so completed and total counts are equal.
    val ready = nodes.size
    return copy(
        status = "ready",
        job = activeJob.copy(
            status = "ready",
            nodes = nodes,
            totalNodes = nodes.size,
            completedNodes = ready,
            analysisUpdate = false,
        ),
    )
}

internal fun AiNoteReadScope.replyDisposition(
    value: AiNoteView,
): AiNoteReplyDisposition {
    // A reply outside this scope throws IllegalArgumentException.
    require(accepts(value))
    // Source change is checked first, so a stale reply with changed sources reports
    // SOURCE_CHANGED.
    return when {
        value.sourceIdentityAdmission(knownSources) ==
            AiNoteSourceAdmission.CHANGED -> AiNoteReplyDisposition.SOURCE_CHANGED

        value.status == "stale" -> AiNoteReplyDisposition.STALE
        // A failed reply that carries an analysis update is still accepted.
        value.status == "failed" && !value.hasAnalysisUpdate ->
            AiNoteReplyDisposition.FAILED

        else -> AiNoteReplyDisposition.ACCEPT
    }
}

/**
 * Collects the source texts of a card that an AI note is built from.
 * A global title only depends on the digest.
 */
internal fun aiNoteKnownCardSources(
    card: CardVo,
    kind: AiNoteReadScope.Kind,
): List<AiNoteKnownSource> {
    val info = card.payload.info
    return buildList {
        // Blank values are skipped.
        fun add(id: String, module: String, value: String?, ordinal: Int? = null) {
            value?.takeIf { it.isNotBlank() }?.let {
                add(AiNoteKnownSource(id, module, it, ordinal))
            }
        }
        // The digest is recorded first for every kind.
        add("ai-note:digest", "summary", info?.digest)
        // For a global title, the list holds at most the digest.
        if (kind == AiNoteReadScope.Kind.GLOBAL_TITLE) return@buildList
        // Only the first matching branch adds a summary source.
        when {
            !info?.summary.isNullOrBlank() ->
                add("summary", "summary", info?.summary)

            // The digest has already been recorded above.
            !info?.digest.isNullOrBlank() -> Unit

            !info?.markdown.isNullOrBlank() ->
                add("summary", "summary", info?.markdown)

            // This source has no id, so sourceIdentityAdmission cannot return MATCHED for a list
            // containing it.
            !card.payload.markdown.isNullOrBlank() ->
                add(AiNoteKnownSource(null, "summary", card.payload.markdown.orEmpty()))
        }
        // Task ids embed the card id and the item index, for example "task:m:42:0" with ordinal 0.
        info?.actionItems.orEmpty().forEachIndexed { index, item ->
            add("task:m:${card.card_id}:$index", "tasks", item.readingText(), index)
            // The role pair gives the node id first and the text second.
            ActionItemAssigneeResolver.roleTranslation(item, info?.speakers)?.let { role ->
                add(role.first, "analysis", role.second)
            }
        }
        SpeakerInsightPolicy.presentations(info?.speakers, "").forEach { value ->
            value.summaryTranslationNodeId?.let {
                add(it, "analysis", value.summaryTranslationSource)
            }
            value.roleTranslationNodeId?.let { id ->
                add(id, "analysis", value.role)
                // The same id can be added a second time with the name text.
                if (value.nameUsesRole) add(id, "analysis", value.name)
            }
        }
    }.distinct()
}
