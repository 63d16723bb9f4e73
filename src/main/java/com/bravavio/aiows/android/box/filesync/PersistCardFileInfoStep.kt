/*
 * Delegates to persistCardFileInfo and returns the entity it yields.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal suspend fun FileSyncService.persistCardFileInfoStep(
    cardFileInfoEntity: CardFileInfoEntity
): CardFileInfoEntity = persistCardFileInfo(cardFileInfoEntity)
