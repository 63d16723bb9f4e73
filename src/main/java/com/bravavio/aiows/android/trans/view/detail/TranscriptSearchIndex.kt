/*
 * Runs the shared text search over segment bodies and copies each match's item index and offsets
 * into a TranscriptSearchHit, keeping the result order.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.common.utils.TextFindIndex

/** [TextFindIndex.search] 的详情页类型化门面。 */
object TranscriptSearchIndex {
    fun search(bodies: List<String>, rawQuery: String): List<TranscriptSearchHit> =
        TextFindIndex.search(bodies, rawQuery)
            .map { TranscriptSearchHit(it.itemIndex, it.start, it.end) }
}
