/*
 * Pairs a merged CardFileInfoEntity with a list of removed row ids.
 */
package com.bravavio.aiows.android.db.dao

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

data class LocalBoxLedgerCoalesced(
    val merged: CardFileInfoEntity,
    val removedIds: List<Long>,
)
