/*
 * Resolves the export content for one card by passing the controller's activity as the context,
 * the card and the live transcript segments to ExportContentResolver, which alone decides how
 * those segments are used.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.trans.export.ExportContent
import com.bravavio.aiows.android.trans.export.ExportContentResolver
import com.bravavio.aiows.android.trans.export.ExportTranscriptSegment

internal class ExportOriginalContentLoader(
    private val controller: DetailExportController,
    private val card: CardVo,
    private val liveSegments: List<ExportTranscriptSegment>,
) {
    suspend fun load(): ExportContent = ExportContentResolver.resolve(
        context = controller.activity,
        card = card,
        liveSegments = liveSegments,
    )
}
