/*
 * Polls one card's state through the service: each run checks the service's per-card polling flag
 * and asks getCard for the display state. It then either stops polling for that card or reposts
 * itself on the service handler 30 s later.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/**
 * 卡片轮询任务：调 getCard 查询卡状态。
 *
 *  - 2 / 4 / 5 = 停止该卡的轮询
 *  - 其它      = 30s 后再查一次
 */
internal class CardPollingRunnable(
    private val service: FileSyncService,
    private val card: CardVo,
    private val cardFileInfoEntity: CardFileInfoEntity,
    private val diagnosticContext: TransferLogContext,
) : Runnable {

    override fun run() {
        // 该卡的轮询已停止时不再继续
        if (service.cardPollingStatus[card.card_id] != true) {
            return
        }

        service.getCard(card, cardFileInfoEntity, diagnosticContext) { displayState ->
            val needStop = displayState == 2 || displayState == 4 || displayState == 5
            if (needStop) {
                // 停止该卡的轮询
                service.stopGetCardPeriodic(card.card_id)
            } else {
                // Reposting this same instance keeps the loop going until the flag is cleared or a
                // stop state arrives.
                service.handler.postDelayed(this, 30000L)
            }
        }
    }
}
