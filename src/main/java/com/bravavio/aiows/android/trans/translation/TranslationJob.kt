/*
 * Models a translation job parsed through Gson field names, checks it for consistency, and looks
 * up translated text for a piece of original text. valid checks the job's language, scope, status,
 * identity and per-node rules. translation keeps ready nodes whose module and version match the
 * original text, then narrows them by anchor.
 */
package com.bravavio.aiows.android.trans.translation

import com.google.gson.annotations.SerializedName

data class TranslationJob(
  @SerializedName("job_id") val jobId: String = "",
  @SerializedName("target_language") val targetLanguage: String = "",
  val scope: String = "all",
  @SerializedName("source_version") val sourceVersion: String = "",
  val status: String = "pending",
  val nodes: List<TranslationNode> = emptyList(),
  @SerializedName("completed_nodes") val completedNodes: Int = 0,
  @SerializedName("total_nodes") val totalNodes: Int = 0,
  @SerializedName("analysis_update") val analysisUpdate: Boolean = false,
  @SerializedName("analysis_needs_prepare") val analysisNeedsPrepare: Boolean = false,
) {
  /**
   * Every check must pass; the scope "ai_note" is accepted only when allowAiNote is true.
   */
  fun valid(allowAiNote: Boolean = false): Boolean {
    val target = targetLanguage in TranslationLanguages.targets
    val scope = this.scope in TranslationLanguages.scopes || (allowAiNote && this.scope == "ai_note")
    val status = this.status in setOf("pending", "running", "ready", "failed", "stale")
    val identity = jobId.isNotBlank() && sourceVersion.isNotBlank()
    // Node ids must be unique; two nodes with id "a" fail here.
    val unique = nodes.map { it.id }.distinct().size == nodes.size
    // A ready node needs non-blank translated text, except inside a stale job.
    val nodesValid =
      nodes.all { node ->
        node.id.isNotBlank() &&
          node.sourceVersion.isNotBlank() &&
          node.module in setOf("summary", "tasks", "transcript", "analysis") &&
          node.status in setOf("pending", "running", "ready", "failed") &&
          (
            this.status == "stale" ||
              node.status != "ready" ||
              node.translated?.isNotBlank() == true
          )
      }
    // A ready job also needs at least one node, each ready with text; an empty node list fails it.
    return target &&
      scope &&
      status &&
      identity &&
      unique &&
      nodesValid &&
      (
        this.status != "ready" ||
          (
            nodes.isNotEmpty() &&
              nodes.all { it.status == "ready" && it.translated?.isNotBlank() == true }
          )
      )
  }

  fun translation(
    module: String,
    original: String,
    ordinal: Int? = null,
    startMs: Long? = null,
  ): String? {
    // A stale job yields no translation for any request.
    if (this.status == "stale") return null
    val version = TranslationTextVersion.of(original)
    val candidates = nodes.filter {
      it.module == module && it.sourceVersion == version && it.status == "ready"
    }
    val node =
      if (ordinal == null && startMs == null) {
        null
      } else {
        // Each given anchor field must match, and the first candidate in list order wins.
        candidates.firstOrNull {
          (ordinal == null || it.anchor?.ordinal == ordinal) &&
            (startMs == null || it.anchor?.startMs == startMs)
        }
      }
    // Without an anchor, a translation is only returned when all matching nodes agree on it.
    return when {
      // For example, two candidates both translated "Hola" give "Hola", while "Hola" and "Buenas",
      // or no candidates, give null.
      ordinal == null && startMs == null -> candidates.mapNotNull { it.translated }.distinct().singleOrNull()
      else -> node?.translated
    }
  }
}
