/*
 * Supplies canned analysis results for the bundled sample meetings. load reads one raw id's
 * results from an asset, document wraps them as ComponentAnalysisData, and acceptsRead checks
 * whether a stored record matches the ids.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisData
import com.bravavio.aiows.android.common.network.componentanalysis.ComponentAnalysisResult

internal object SampleAnalysisDemo {
    const val CUSTOM_KEY = "custom:demo"

    // Raw transcript ids of the bundled sample meetings: language, then scenario.
    private val canonicalRaw = Regex("""hera_sample_(zh|en|ja|de|fr|ko|es)_(weekly-sync|welcome)_rt""")

    /**
     * For example, hera_sample_en_welcome_rt gives hera_sample_en_welcome, and an id that does not
     * match the whole pattern gives null.
     */
    fun canonicalCardId(rawId: String): String? =
        rawId.takeIf { canonicalRaw.matches(it) }?.removeSuffix("_rt")

    /**
     * Adds _rt back and reads the scenario group, so hera_sample_en_welcome gives seven raw ids,
     * one for each language, and a non-sample id gives an empty list.
     */
    fun familyRawIds(cardId: String): List<String> =
        canonicalRaw.matchEntire("${cardId}_rt")?.groupValues?.get(2)?.let { scenario ->
            listOf("zh", "en", "ja", "de", "fr", "ko", "es").map { "hera_sample_${it}_${scenario}_rt" }
        }.orEmpty()

    /**
     * The ids must agree, the status must be success or completed, and the results must include
     * key_points.
     */
    fun acceptsRead(cardId: String, rawId: String, data: ComponentAnalysisData): Boolean =
        canonicalCardId(rawId) == cardId &&
            data.cardId == cardId &&
            data.rawTranscriptId == rawId &&
            data.status in setOf("success", "completed") &&
            data.results?.containsKey("key_points") == true

    fun load(context: Context, rawId: String): Map<String, ComponentAnalysisResult>? {
        if (canonicalCardId(rawId) == null) return null
        // Parses the whole asset on each call, and its top level is keyed by raw id.
        val root = context.assets.open("sample-analysis-demo-v1.json").bufferedReader().use {
            Gson().fromJson<Map<String, Map<String, ComponentAnalysisResult>>>(
                it,
                object : TypeToken<Map<String, Map<String, ComponentAnalysisResult>>>() {}.type
            )
        }
        return root[rawId]
    }

    /**
     * Keeps only the enabled keys, both in requestedComponents and in results.
     */
    fun document(rawId: String, results: Map<String, ComponentAnalysisResult>, enabled: Set<String>) =
        ComponentAnalysisData(
            analysisId = "${canonicalCardId(rawId)}_demo",
            rawTranscriptId = rawId,
            cardId = canonicalCardId(rawId),
            status = "success",
            requestedComponents = results.keys.filter { it in enabled },
            results = results.filterKeys { it in enabled }
        )
}
