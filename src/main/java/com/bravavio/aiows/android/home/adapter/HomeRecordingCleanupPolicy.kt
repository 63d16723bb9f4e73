/*
 * Decides whether a local recording row qualifies: it must be saved (id above 0), have no cardId
 * yet, and have status 2 or 5.
 */
package com.bravavio.aiows.android.home.adapter

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal object HomeRecordingCleanupPolicy {
    fun localOffered(row: CardFileInfoEntity?): Boolean =
        row != null &&
            row.id > 0 &&
            row.cardId.isNullOrBlank() &&
            row.status in setOf(2, 5)
}
