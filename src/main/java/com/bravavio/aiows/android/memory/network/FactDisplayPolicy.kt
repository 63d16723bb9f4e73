package com.bravavio.aiows.android.memory.network

import com.bravavio.aiows.android.memory.network.bean.FactBean

/**
 * Client folding policy:
 * complete meeting = expand decisions, risks, action items, and attributed facts.
 */
object FactDisplayPolicy {
    enum class Scope {
        /** Complete meeting; the folding policy applies. */
        COMPLETE_MEETING,

        /** Global page; facts are shown unfiltered. */
        GLOBAL_PAGE,

        /** Incomplete or filtered view; facts are shown unfiltered. */
        INCOMPLETE_OR_FILTERED,
    }

    private val expandedRoles = setOf("decision_log", "risk_flag", "action_item")

    /**
     * For a complete meeting, keeps attributed facts and facts with an expanded semantic role;
     * falls back to all facts when none match.
     */
    fun defaultExpanded(facts: List<FactBean>, scope: Scope): List<FactBean> =
        if (scope != Scope.COMPLETE_MEETING) {
            // Scopes other than a complete meeting get the list as passed.
            facts
        } else {
            // A fact stays expanded if it names a person or has one of the expanded roles.
            val expanded = facts.filter { !it.person.isNullOrBlank() || it.semanticRole in expandedRoles }
            // Never returns an empty list for a non-empty input. If nothing qualifies, every fact
            // is shown.
            expanded.ifEmpty { facts }
        }
}
