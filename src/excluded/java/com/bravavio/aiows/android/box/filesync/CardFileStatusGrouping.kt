/*
 * Adapts an iterable of card file entities to a Kotlin Grouping keyed by status, so stdlib
 * operations such as eachCount can tally entities per status.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

import kotlin.collections.Grouping

private class CardFileStatusGrouping(
    private val thisGroupingBy: Iterable<CardFileInfoEntity>
) : Grouping<CardFileInfoEntity, CardFileInfoEntity.Status?> {
    override fun sourceIterator(): Iterator<CardFileInfoEntity> {
        return thisGroupingBy.iterator()
    }

    /**
     * Entities whose status is null fall into a single null-keyed group.
     */
    override fun keyOf(element: CardFileInfoEntity): CardFileInfoEntity.Status? {
        return element.status
    }
}
