/*
 * Delivers one record for a card by handing it, with the runtime, to the cache's apply and
 * returning that result.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.CardVo

internal class Mr20TimeCorrectionDelivery(private val cache: Mr20TimeCorrectionCache) {
    suspend operator fun invoke(
        record: Mr20TimeCorrectionRecord,
        vo: CardVo,
        runtime: Mr20TimeCorrectionRuntime
    ): Boolean = cache.apply(record, vo, runtime)
}
