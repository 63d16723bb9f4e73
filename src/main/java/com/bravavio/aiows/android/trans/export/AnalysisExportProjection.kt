/*
 * Projects component analysis results for export in two ways: analysisResultForExport keeps only
 * each item's allowed fields and scrubs internal keys from their nested values, and
 * legacyAnalysisExportText renders the items as plain text. Both take their field list from
 * exportFields, so an unknown key empties every item in the projection and makes the text export
 * return null.
 */
package com.bravavio.aiows.android.trans.export

import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisResult
import com.bravavio.aiows.android.trans.view.detail.analysis.ANALYSIS_HIDDEN_FIELDS

fun analysisResultForExport(
    result: ComponentAnalysisResult,
    key: String = result.component ?: "",
): ComponentAnalysisResult {
    val allowed = exportFields(key)
    val items =
        result.items?.map { item ->
            item
                .filterKeys(allowed::contains)
                .mapValues { (_, value) -> cleanAnalysisExportValue(value) }
        }
    return result.copy(items = items)
}

fun legacyAnalysisExportText(
    result: ComponentAnalysisResult?,
    key: String,
    title: String,
    fieldLabel: (String) -> String,
): String? {
    val fields = exportFields(key)
    if (fields.isEmpty()) return null
    val status = result?.status?.lowercase()
    // Unfinished or contentless results export nothing, compared case-insensitively; a null result
    // passes here but has no items, so it ends as null below.
    if (status in setOf("failed", "empty", "running", "loading", "queued")) return null
    val items = result?.items.orEmpty()
    // Each item becomes one block of its non-blank fields joined by newlines, skipped when its
    // first field is blank unless the key is speaker_insights; e.g. risks with risk "Delay" and
    // blank mitigation yields just "Delay".
    val rows =
        items.mapNotNull { item ->
            if (key != "speaker_insights" && legacyExportValue(item, key, fields.first()).isBlank()) return@mapNotNull null
            fields
                .mapIndexedNotNull { index, field ->
                    val value = legacyExportValue(item, key, field).takeIf { it.isNotBlank() } ?: return@mapIndexedNotNull null
                    val label = fieldLabel(field)
                    // The first field is shown without a label, except for FAQ entries and custom components.
                    if ((index != 0 || key == "faq") && !key.startsWith("custom:") && label.isNotBlank()) "$label: $value" else value
                }
                .joinToString("\n")
                .takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
        }
    if (rows.isEmpty()) return null
    return listOf(title).plus(rows).joinToString("\n\n")
}

private fun legacyExportValue(
    item: Map<String, Any?>,
    key: String,
    field: String,
): String {
    if (key.startsWith("custom:")) return (item[field] as? String)?.trim().orEmpty()
    // Each map entry becomes "speaker: position", or whichever half is a string; non-map entries
    // are dropped.
    if (field == "party_positions") {
        return (item[field] as? List<*>)
            ?.mapNotNull { position ->
                val row = position as? Map<*, *> ?: return@mapNotNull null
                listOfNotNull(row["speaker"] as? String, row["position"] as? String)
                    .joinToString(": ")
                    .takeIf(String::isNotBlank)
            }
            .orEmpty()
            .joinToString("\n")
    }
    return exportValueText(item[field])
}

/**
 * Lists flatten recursively to one non-blank line per element; maps and null give an empty string,
 * so such fields count as blank.
 */
private fun exportValueText(value: Any?): String =
    when (value) {
        is String -> value.trim()
        is Number, is Boolean -> value.toString()
        is List<*> -> value.map(::exportValueText).filter(String::isNotBlank).joinToString("\n")
        else -> ""
    }

/**
 * Recursively drops map keys that start with an underscore or appear in ANALYSIS_HIDDEN_FIELDS, or
 * that name a prompt or evidence-reference field once underscores are removed, such as
 * system_prompt or evidence_refs. Keys are compared in lowercase and come out as strings.
 */
private fun cleanAnalysisExportValue(value: Any?): Any? =
    when (value) {
        is Map<*, *> ->
            value
                .filterKeys {
                    val key = it.toString().lowercase()
                    !key.startsWith("_") &&
                        key !in ANALYSIS_HIDDEN_FIELDS &&
                        key.replace("_", "") !in setOf("prompt", "promptcontent", "systemprompt", "evidencerefs")
                }.mapKeys { it.key.toString() }
                .mapValues { cleanAnalysisExportValue(it.value) }
        is List<*> -> value.map(::cleanAnalysisExportValue)
        else -> value
    }

/**
 * The first field listed is the one whose blankness makes the text export skip an item.
 */
private fun exportFields(key: String): List<String> =
    when {
        key.startsWith("custom:") -> listOf("content")
        key == "key_points" -> listOf("point")
        key == "decisions" -> listOf("decision", "owner")
        key == "risks" -> listOf("risk", "mitigation")
        key == "faq" -> listOf("question", "answer")
        key == "speaker_insights" -> listOf("speaker", "speaker_summary", "speaker_topics")
        key == "conflicts" -> listOf("conflict_topic", "party_positions", "divergence_point", "status", "resolution_note")
        key == "timeline" -> listOf("event")
        else -> emptyList()
    }
