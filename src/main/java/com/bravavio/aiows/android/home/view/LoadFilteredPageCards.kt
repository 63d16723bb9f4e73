/*
 * Suspends while the repository queries every card file info row for this page.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal suspend fun HomeFragment.loadFilteredPageCards(): List<CardFileInfoEntity> =
    cardRepository.queryAllCardFileInfo()
