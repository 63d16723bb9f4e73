/*
 * Suspends while the repository queries every card file info row.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal suspend fun HomeFragment.loadLocalCards(): List<CardFileInfoEntity> =
    cardRepository.queryAllCardFileInfo()
