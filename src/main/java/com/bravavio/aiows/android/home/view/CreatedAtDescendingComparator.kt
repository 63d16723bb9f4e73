/*
 * Sorts card file entries newest first by createdAt.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

class CreatedAtDescendingComparator :
    Comparator<CardFileInfoEntity> {
    /**
     * b is compared against a, so the entry with the larger createdAt gives a negative result and
     * comes first.
     */
    override fun compare(
        a: CardFileInfoEntity,
        b: CardFileInfoEntity,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
