package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/**
 * [java.util.Comparator] ordering a [CardFileInfoEntity] by `createdAt` descending (newest
 * first).
 */
class CreatedAtDescendingComparator : Comparator<CardFileInfoEntity> {
    /**
     * Arguments are swapped so larger createdAt values sort first; equal timestamps compare as
     * zero, leaving order to the sort's stability.
     */
    override fun compare(left: CardFileInfoEntity, right: CardFileInfoEntity): Int =
        right.createdAt.compareTo(left.createdAt)
}
