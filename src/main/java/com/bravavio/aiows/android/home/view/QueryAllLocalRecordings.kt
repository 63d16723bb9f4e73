package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.data.CardRepository

/**
 * Every persisted local recording row. Delegates to [CardRepository.queryAllCardFileInfo].
 */
internal suspend fun HomeFragment.queryAllLocalRecordings(
    repository: CardRepository,
): List<CardFileInfoEntity> = repository.queryAllCardFileInfo()
