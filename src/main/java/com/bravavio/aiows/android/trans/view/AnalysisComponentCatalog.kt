/*
 * Holds a fixed, ordered list of seven analysis components. Each one pairs a key with a full
 * label, a pill label and an icon resource. Lookups search that list by key and return null for
 * unknown keys.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.R

// Standard analysis components with their full and compact pill labels.
object AnalysisComponentCatalog {
    /**
     * Order here sets the order of standardKeys. Only risks, timeline and conflicts have their own
     * pill strings; the others reuse the full label.
     */
    val standardComponents = listOf(
        StandardAnalysisComponent("key_points", R.string.fig_new_analysis_key_points, R.string.fig_new_analysis_key_points, R.drawable.ic_fig_new_analysis_keypoints),
        StandardAnalysisComponent("decisions", R.string.fig_new_analysis_decisions, R.string.fig_new_analysis_decisions, R.drawable.ic_fig_new_analysis_decisions),
        StandardAnalysisComponent("risks", R.string.fig_new_analysis_risks, R.string.fig_analysis_pill_risks, R.drawable.ic_fig_new_analysis_risks),
        StandardAnalysisComponent("timeline", R.string.fig_new_analysis_timeline, R.string.fig_analysis_pill_timeline, R.drawable.ic_fig_new_analysis_timeline),
        StandardAnalysisComponent("conflicts", R.string.fig_new_analysis_conflict, R.string.fig_analysis_pill_conflicts, R.drawable.ic_fig_new_analysis_conflict),
        StandardAnalysisComponent("speaker_insights", R.string.fig_new_analysis_speaker, R.string.fig_new_analysis_speaker, R.drawable.ic_fig_new_analysis_speaker),
        StandardAnalysisComponent("faq", R.string.fig_new_analysis_faq, R.string.fig_new_analysis_faq, R.drawable.ic_fig_new_analysis_faq),
    )
    /**
     * Computed once when the object initializes, in the same order as standardComponents.
     */
    val standardKeys = standardComponents.map { it.key }

    /**
     * Linear scan that returns the first match. An unknown key, such as "summary", gives null
     * rather than a fallback resource.
     */
    fun labelResForKey(key: String): Int? = standardComponents.firstOrNull { it.key == key }?.labelRes
    /**
     * Same lookup for the compact label. For "decisions" it returns the same string as the full
     * label.
     */
    fun pillLabelResForKey(key: String): Int? = standardComponents.firstOrNull { it.key == key }?.pillLabelRes
}
