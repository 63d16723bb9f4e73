/*
 * Reports status 8 for an offline bind failure with creditOn and timeoutSkipAudio both passed as
 * false.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal fun FileSyncService.reportOfflineBindFailure(
    cardVo: CardVo,
    cardFileInfoEntity: CardFileInfoEntity
) {
    onFileTransStatus(
        cardVo,
        cardFileInfoEntity,
        8,
        creditOn = false,
        timeoutSkipAudio = false
    )
}
