/*
 * Holds a deserialized AI note translation view and gates every read of its translated text. valid
 * checks the target language, source version and status against the attached job. hasReadableNodes
 * opens reads for ready views or matching analysis updates, and named and text return null unless
 * that gate and valid both pass. Each node lookup also requires the node's source version to equal
 * the version derived from the caller's source text.
 */
package com.bravavio.aiows.android.ainote

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.trans.translation.TranslationJob
import com.bravavio.aiows.android.trans.translation.TranslationNode
import com.bravavio.aiows.android.trans.translation.TranslationTextVersion

data class AiNoteView(
    val policy: AiNoteLanguage? = null,
    @SerializedName("target_language") val targetLanguage: String = "",
    @SerializedName("source_version") val sourceVersion: String = "",
    val status: String = "none",
    val generation: AiNoteGeneration? = null,
    val job: TranslationJob? = null,
    @SerializedName("original_language") val originalLanguage: String? = null,
    @SerializedName("source_nodes") val sourceNodes: List<AiNoteSourceNode>? = null,
    @SerializedName("recording_title") val directTitle: AiNoteDirectTitle? = null,
) {
    fun valid(override: String?): Boolean {
        // Rejects a non-output target, a target differing from a non-null override, a blank source
        // version or an unknown status.
        if (!AiNoteLanguage.isOutputLanguage(targetLanguage) ||
            override != null && targetLanguage != override ||
            sourceVersion.isBlank() || status !in setOf("ready","none","pending","running","failed","stale")) return false
        val current = job
        if (current != null && (current.scope != "ai_note" || current.targetLanguage != targetLanguage ||
                current.sourceVersion != sourceVersion)) return false
        // A ready view needs a finished job, for example totalNodes 3, three nodes, completedNodes
        // 3, each ready with non-blank text; a ready view without a job passes.
        if (status == "ready" && current != null &&
            (current.status != "ready" || current.nodes.isEmpty() ||
                current.totalNodes != current.nodes.size || current.completedNodes != current.totalNodes ||
                current.nodes.any { it.status != "ready" || it.translated.isNullOrBlank() })) return false
        return true
    }
    /**
     * True only when a job flagged as an analysis update has the view's pending, running or failed
     * status and passes its own valid(true).
     */
    val hasAnalysisUpdate: Boolean get() {
        val current = job
        return current != null && current.analysisUpdate && status in setOf("pending","running","failed") &&
            current.status == status && current.valid(true)
    }
    val hasReadableNodes: Boolean get() = status == "ready" || hasAnalysisUpdate
    fun displayedLanguage(): String? = if (status == "ready" && valid(null)) targetLanguage else originalLanguage
    /**
     * Counts only nodes whose translated text yields a version other than the node's source
     * version.
     */
    fun hasTranslatedText(): Boolean = hasReadableNodes && valid(null) &&
        job?.nodes.orEmpty().any { node ->
            node.translated?.let { TranslationTextVersion.of(it) != node.sourceVersion } == true
        }
    fun recordingTitle(source: String): String? {
        val title = directTitle?.takeIf {
            valid(null) && it.sourceVersion == TranslationTextVersion.of(source) && it.text.isNotBlank()
        }
        // Order: matching direct title, then the ai-note:title node, then the source itself only
        // for a ready, valid view without a job.
        return title?.text ?: named("ai-note:title", source)
            ?: if (status == "ready" && job == null && valid(null)) source else null
    }
    internal fun meetingPreview(cardId: String, sourceTitle: String, sourceDigest: String): Pair<String, String>? {
        if (status != "ready" ||
            generation?.explicitReadyLanguage(cardId) != targetLanguage) return null
        // A title equal to the source title suppresses the preview.
        val title = recordingTitle(sourceTitle)?.takeIf { it != sourceTitle } ?: return null
        // A blank digest gives an empty summary, but a missing digest translation cancels the
        // preview.
        val summary = if (sourceDigest.isBlank()) "" else named("ai-note:digest", sourceDigest) ?: return null
        return title to summary
    }
    fun text(module: String, source: String, ordinal: Int? = null): String? {
        if (!hasReadableNodes || !valid(null)) return null
        if (module == "summary") return named("summary", source) ?: named("ai-note:digest", source)
        val current = job?.copy(nodes = job.nodes.filterNot { it.id.startsWith("insight-role:") }) ?: return null
        return current.translation(module, source, ordinal)
    }

    fun named(id: String, source: String): String? {
        if (!hasReadableNodes || !valid(null)) return null
        return job?.nodes?.firstOrNull {
            it.id == id && it.sourceVersion == TranslationTextVersion.of(source) && it.status == "ready"
        }?.translated
    }
}
