/*
 * Converts day-view records into home card tasks, orders records for a filter query, and maps
 * returned card tasks back onto records by card id. Conversion keeps only records carrying a
 * source card or a local-only file.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import java.time.ZoneId

object Mr20CardActions {
    fun card(source: CardVo): HomeCardTask.Card = HomeCardTask.Card(
        title = source.title,
        desc = source.payload.info.digest.orEmpty(),
        type = 4,
        cardVo = source,
        cardFileInfoEntity = null,
    )

    /**
     * A record's source card takes precedence over its file, and a file that is not local-only
     * yields no card.
     */
    fun cards(rows: List<Mr20RecordUi>): List<HomeCardTask.Card> = rows.mapNotNull { record ->
        when {
            record.sourceCard != null -> card(record.sourceCard)
            record.sourceFile?.isLocalOnly == true -> HomeCardTask.Card(
                title = record.title,
                desc = record.description,
                type = 4,
                cardVo = null,
                cardFileInfoEntity = record.sourceFile,
            )
            else -> null
        }
    }

    fun sorted(rows: List<Mr20RecordUi>, query: CardFilterQuery): List<Mr20RecordUi> {
        val knownTime = rows.filter { it.timeKnown || it.uploadTimeKnown }
        val unknownTime = rows.filterNot { it.timeKnown || it.uploadTimeKnown }
        // With MEETING_TIME, a record lacking a recorded time sorts by its import time, and any
        // other sort key uses import time. Descending order reverses only this known-time group.
        val cards = knownTime.sortedBy {
            when (query.sortBy) {
                CardFilterQuery.SortBy.MEETING_TIME -> if (it.timeKnown) it.recordedAt else it.importedAt
                else -> it.importedAt
            }
        }
        // Records without any known time always go last, ordered by id
        return if (query.order == CardFilterQuery.Order.DESC) cards.reversed() + unknownTime.sortedBy { it.id }
        else cards + unknownTime.sortedBy { it.id }
    }

    fun apply(original: Map<String, Mr20RecordUi>, cards: List<HomeCardTask>): List<Mr20RecordUi> {
        return cards.filterIsInstance<HomeCardTask.Card>().mapNotNull { task ->
            val card = task.cardVo ?: return@mapNotNull null
            // An existing record is kept but gets a refreshed title, which falls back to the
            // payload title when the card title is null. An unknown id becomes a new record in the
            // system time zone.
            original[card.card_id]?.copy(title = card.title ?: card.payload.info.title.orEmpty(), sourceCard = card)
                ?: Mr20DayRepository.record(card, ZoneId.systemDefault(), false)
        }
    }
}
