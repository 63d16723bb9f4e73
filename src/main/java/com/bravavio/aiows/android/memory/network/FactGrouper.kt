/*
 * Groups facts in first-seen order. Facts that share a non-blank meeting cardId and a non-blank
 * person fall into one FactGroup, while any other fact gets a key of its own.
 */
package com.bravavio.aiows.android.memory.network

import com.bravavio.aiows.android.memory.network.bean.FactBean
import com.bravavio.aiows.android.memory.network.bean.FactGroup

object FactGrouper {
    fun group(facts: List<FactBean>): List<FactGroup> {
        if (facts.isEmpty()) return emptyList()
        val groups = linkedMapOf<String, MutableList<FactBean>>()
        for (fact in facts) {
            val cardId = fact.sourceMeeting?.cardId?.takeIf { it.isNotBlank() }
            val person = fact.person?.takeIf { it.isNotBlank() }
            // For example, two facts with cardId "c1" and person "Ann" share the key "g|c1|Ann",
            // while a fact with a blank person gets "single|<factId>|<identity hash>".
            val key = if (cardId != null && person != null) {
                "g|$cardId|$person"
            } else {
                "single|${fact.factId.orEmpty()}|${System.identityHashCode(fact)}"
            }
            groups.getOrPut(key) { mutableListOf() }.add(fact)
        }
        return groups.values.map { group ->
            val first = group.first()
            // The meeting and person labels come from the group's first fact; latestOccurredAt is
            // the largest non-null occurredAt, or null when no fact has one.
            FactGroup(
                meetingCardId = first.sourceMeeting?.cardId,
                meetingTitle = first.sourceMeeting?.title.orEmpty(),
                personName = first.person.orEmpty(),
                facts = group,
                latestOccurredAt = group.mapNotNull { it.occurredAt }.maxOrNull(),
            )
        }
    }
}
